/*
 * Gives typed access to the thirty-four views of the terminal screen through final fields: ten
 * btn* controls, eighteen key* labels, a TerminalView from the Termux view library, four tv* text
 * views and the watcherBar container. inflate builds R.layout.activity_terminal without attaching
 * it, optionally adds it to a parent, and always passes the root to bind. bind resolves the ids
 * one by one in a fixed order and either constructs the binding or throws an exception naming the
 * first id it could not find. No instance is created with a missing view, so callers can use any
 * field without null checks.
 */
package com.lordefen.sshmanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lordefen.sshmanager.R;
import com.termux.view.TerminalView;

/**
 * Instances come only from bind or inflate, because the constructor is private; all fields are set
 * once and never replaced.
 */
public final class ActivityTerminalBinding implements ViewBinding {
  /**
   * The screen's root view, a LinearLayout, returned by getRoot; it is a separate object from
   * watcherBar even though both have the same type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The ten btn* fields are declared as TextView, not as a button class, so only the TextView API
   * is available on them without a cast.
   */
  @NonNull
  public final TextView btnAutoRespond;

  @NonNull
  public final TextView btnClearNotifs;

  @NonNull
  public final TextView btnDisconnect;

  @NonNull
  public final TextView btnSettings;

  @NonNull
  public final TextView btnTmuxDetach;

  @NonNull
  public final TextView btnTmuxList;

  @NonNull
  public final TextView btnTmuxNew;

  @NonNull
  public final TextView btnTmuxNext;

  @NonNull
  public final TextView btnTmuxPrev;

  @NonNull
  public final TextView btnVoice;

  /**
   * The eighteen key* fields are all required by bind, so taking any one of them out of the layout
   * makes binding of the whole screen fail.
   */
  @NonNull
  public final TextView keyAlt;

  @NonNull
  public final TextView keyBackslash;

  @NonNull
  public final TextView keyCtrl;

  @NonNull
  public final TextView keyDash;

  @NonNull
  public final TextView keyDown;

  @NonNull
  public final TextView keyEnd;

  @NonNull
  public final TextView keyEsc;

  @NonNull
  public final TextView keyHome;

  @NonNull
  public final TextView keyLeft;

  @NonNull
  public final TextView keyPgDn;

  @NonNull
  public final TextView keyPgUp;

  @NonNull
  public final TextView keyPipe;

  @NonNull
  public final TextView keyRight;

  @NonNull
  public final TextView keySlash;

  @NonNull
  public final TextView keyTab;

  @NonNull
  public final TextView keyTilde;

  @NonNull
  public final TextView keyUnderscore;

  @NonNull
  public final TextView keyUp;

  /**
   * The only field whose type comes from outside the platform and Material libraries; bind types
   * the lookup as TerminalView, so the view under this id must be that class or a subclass.
   */
  @NonNull
  public final TerminalView terminalView;

  @NonNull
  public final TextView tvFontSize;

  @NonNull
  public final TextView tvHostInfo;

  @NonNull
  public final TextView tvWatcherBanner;

  @NonNull
  public final TextView tvWatcherStatus;

  /**
   * A LinearLayout found by id like the other children; bind requires it to exist just as strictly
   * as the text views.
   */
  @NonNull
  public final LinearLayout watcherBar;

  /**
   * The parameters follow the field order exactly. Most have the same TextView type, so the
   * argument order in bind must match this list: two swapped arguments would still compile but
   * attach listeners and text to the wrong views.
   */
  private ActivityTerminalBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAutoRespond,
      @NonNull TextView btnClearNotifs, @NonNull TextView btnDisconnect,
      @NonNull TextView btnSettings, @NonNull TextView btnTmuxDetach, @NonNull TextView btnTmuxList,
      @NonNull TextView btnTmuxNew, @NonNull TextView btnTmuxNext, @NonNull TextView btnTmuxPrev,
      @NonNull TextView btnVoice, @NonNull TextView keyAlt, @NonNull TextView keyBackslash,
      @NonNull TextView keyCtrl, @NonNull TextView keyDash, @NonNull TextView keyDown,
      @NonNull TextView keyEnd, @NonNull TextView keyEsc, @NonNull TextView keyHome,
      @NonNull TextView keyLeft, @NonNull TextView keyPgDn, @NonNull TextView keyPgUp,
      @NonNull TextView keyPipe, @NonNull TextView keyRight, @NonNull TextView keySlash,
      @NonNull TextView keyTab, @NonNull TextView keyTilde, @NonNull TextView keyUnderscore,
      @NonNull TextView keyUp, @NonNull TerminalView terminalView, @NonNull TextView tvFontSize,
      @NonNull TextView tvHostInfo, @NonNull TextView tvWatcherBanner,
      @NonNull TextView tvWatcherStatus, @NonNull LinearLayout watcherBar) {
    // Plain assignment of each reference; the constructor does no checks of its own and relies on
    // bind to have rejected missing views.
    this.rootView = rootView;
    this.btnAutoRespond = btnAutoRespond;
    this.btnClearNotifs = btnClearNotifs;
    this.btnDisconnect = btnDisconnect;
    this.btnSettings = btnSettings;
    this.btnTmuxDetach = btnTmuxDetach;
    this.btnTmuxList = btnTmuxList;
    this.btnTmuxNew = btnTmuxNew;
    this.btnTmuxNext = btnTmuxNext;
    this.btnTmuxPrev = btnTmuxPrev;
    this.btnVoice = btnVoice;
    this.keyAlt = keyAlt;
    this.keyBackslash = keyBackslash;
    this.keyCtrl = keyCtrl;
    this.keyDash = keyDash;
    this.keyDown = keyDown;
    this.keyEnd = keyEnd;
    this.keyEsc = keyEsc;
    this.keyHome = keyHome;
    this.keyLeft = keyLeft;
    this.keyPgDn = keyPgDn;
    this.keyPgUp = keyPgUp;
    this.keyPipe = keyPipe;
    this.keyRight = keyRight;
    this.keySlash = keySlash;
    this.keyTab = keyTab;
    this.keyTilde = keyTilde;
    this.keyUnderscore = keyUnderscore;
    this.keyUp = keyUp;
    this.terminalView = terminalView;
    this.tvFontSize = tvFontSize;
    this.tvHostInfo = tvHostInfo;
    this.tvWatcherBanner = tvWatcherBanner;
    this.tvWatcherStatus = tvWatcherStatus;
    this.watcherBar = watcherBar;
  }

  /**
   * Covariant override of ViewBinding.getRoot returning the LinearLayout root, so callers need no
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root element's layout_* attributes cannot be turned into
   * LayoutParams at this point.
   */
  @NonNull
  public static ActivityTerminalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTerminalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater, because with attachment it returns the parent
    // instead of this layout's root, and bind must receive the root.
    View root = inflater.inflate(R.layout.activity_terminal, parent, false);
    // addView is called directly on parent, so attachToParent true with a null parent fails here
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException if any of the thirty-four ids is missing below rootView, and
   * ClassCastException if the root or a found view has an incompatible class.
   */
  @NonNull
  public static ActivityTerminalBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so a break leaves id set to the failing view and
    // control jumps past the return to the error path. Because the checks run in sequence, only
    // the first missing view is reported: if both keyAlt and watcherBar are absent, the message
    // names keyAlt.
    missingId: {
      // findChildViewById searches rootView's descendants; the result is cast to the declared
      // local type, so every lookup below both checks that the view exists and fixes its class.
      id = R.id.btnAutoRespond;
      TextView btnAutoRespond = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoRespond == null) {
        break missingId;
      }

      id = R.id.btnClearNotifs;
      TextView btnClearNotifs = ViewBindings.findChildViewById(rootView, id);
      if (btnClearNotifs == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      TextView btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      TextView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnTmuxDetach;
      TextView btnTmuxDetach = ViewBindings.findChildViewById(rootView, id);
      if (btnTmuxDetach == null) {
        break missingId;
      }

      id = R.id.btnTmuxList;
      TextView btnTmuxList = ViewBindings.findChildViewById(rootView, id);
      if (btnTmuxList == null) {
        break missingId;
      }

      id = R.id.btnTmuxNew;
      TextView btnTmuxNew = ViewBindings.findChildViewById(rootView, id);
      if (btnTmuxNew == null) {
        break missingId;
      }

      id = R.id.btnTmuxNext;
      TextView btnTmuxNext = ViewBindings.findChildViewById(rootView, id);
      if (btnTmuxNext == null) {
        break missingId;
      }

      id = R.id.btnTmuxPrev;
      TextView btnTmuxPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnTmuxPrev == null) {
        break missingId;
      }

      id = R.id.btnVoice;
      TextView btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.keyAlt;
      TextView keyAlt = ViewBindings.findChildViewById(rootView, id);
      if (keyAlt == null) {
        break missingId;
      }

      id = R.id.keyBackslash;
      TextView keyBackslash = ViewBindings.findChildViewById(rootView, id);
      if (keyBackslash == null) {
        break missingId;
      }

      id = R.id.keyCtrl;
      TextView keyCtrl = ViewBindings.findChildViewById(rootView, id);
      if (keyCtrl == null) {
        break missingId;
      }

      id = R.id.keyDash;
      TextView keyDash = ViewBindings.findChildViewById(rootView, id);
      if (keyDash == null) {
        break missingId;
      }

      id = R.id.keyDown;
      TextView keyDown = ViewBindings.findChildViewById(rootView, id);
      if (keyDown == null) {
        break missingId;
      }

      id = R.id.keyEnd;
      TextView keyEnd = ViewBindings.findChildViewById(rootView, id);
      if (keyEnd == null) {
        break missingId;
      }

      id = R.id.keyEsc;
      TextView keyEsc = ViewBindings.findChildViewById(rootView, id);
      if (keyEsc == null) {
        break missingId;
      }

      id = R.id.keyHome;
      TextView keyHome = ViewBindings.findChildViewById(rootView, id);
      if (keyHome == null) {
        break missingId;
      }

      id = R.id.keyLeft;
      TextView keyLeft = ViewBindings.findChildViewById(rootView, id);
      if (keyLeft == null) {
        break missingId;
      }

      id = R.id.keyPgDn;
      TextView keyPgDn = ViewBindings.findChildViewById(rootView, id);
      if (keyPgDn == null) {
        break missingId;
      }

      id = R.id.keyPgUp;
      TextView keyPgUp = ViewBindings.findChildViewById(rootView, id);
      if (keyPgUp == null) {
        break missingId;
      }

      id = R.id.keyPipe;
      TextView keyPipe = ViewBindings.findChildViewById(rootView, id);
      if (keyPipe == null) {
        break missingId;
      }

      id = R.id.keyRight;
      TextView keyRight = ViewBindings.findChildViewById(rootView, id);
      if (keyRight == null) {
        break missingId;
      }

      id = R.id.keySlash;
      TextView keySlash = ViewBindings.findChildViewById(rootView, id);
      if (keySlash == null) {
        break missingId;
      }

      id = R.id.keyTab;
      TextView keyTab = ViewBindings.findChildViewById(rootView, id);
      if (keyTab == null) {
        break missingId;
      }

      id = R.id.keyTilde;
      TextView keyTilde = ViewBindings.findChildViewById(rootView, id);
      if (keyTilde == null) {
        break missingId;
      }

      id = R.id.keyUnderscore;
      TextView keyUnderscore = ViewBindings.findChildViewById(rootView, id);
      if (keyUnderscore == null) {
        break missingId;
      }

      id = R.id.keyUp;
      TextView keyUp = ViewBindings.findChildViewById(rootView, id);
      if (keyUp == null) {
        break missingId;
      }

      // Unlike the surrounding lookups, this one is typed as TerminalView, so a plain TextView
      // under this id would pass the null check but fail the implicit cast.
      id = R.id.terminalView;
      TerminalView terminalView = ViewBindings.findChildViewById(rootView, id);
      if (terminalView == null) {
        break missingId;
      }

      id = R.id.tvFontSize;
      TextView tvFontSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSize == null) {
        break missingId;
      }

      id = R.id.tvHostInfo;
      TextView tvHostInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvHostInfo == null) {
        break missingId;
      }

      id = R.id.tvWatcherBanner;
      TextView tvWatcherBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvWatcherBanner == null) {
        break missingId;
      }

      id = R.id.tvWatcherStatus;
      TextView tvWatcherStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWatcherStatus == null) {
        break missingId;
      }

      // The last check; reaching the return below means all thirty-four views were found.
      id = R.id.watcherBar;
      LinearLayout watcherBar = ViewBindings.findChildViewById(rootView, id);
      if (watcherBar == null) {
        break missingId;
      }

      // Casts rootView to LinearLayout, so the layout root must be that class; the arguments are
      // passed in constructor order.
      return new ActivityTerminalBinding((LinearLayout) rootView, btnAutoRespond, btnClearNotifs,
          btnDisconnect, btnSettings, btnTmuxDetach, btnTmuxList, btnTmuxNew, btnTmuxNext,
          btnTmuxPrev, btnVoice, keyAlt, keyBackslash, keyCtrl, keyDash, keyDown, keyEnd, keyEsc,
          keyHome, keyLeft, keyPgDn, keyPgUp, keyPipe, keyRight, keySlash, keyTab, keyTilde,
          keyUnderscore, keyUp, terminalView, tvFontSize, tvHostInfo, tvWatcherBanner,
          tvWatcherStatus, watcherBar);
    }
    // Runs only after a break, so id holds the first id that was not found; getResourceName gives
    // its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
