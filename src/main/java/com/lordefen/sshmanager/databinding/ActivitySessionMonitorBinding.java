/*
 * Binds the activity_session_monitor layout, whose root must be a LinearLayout, to seven typed
 * view fields. The inflate methods inflate the layout and then hand the root to bind. Bind looks
 * up each view by ID and builds an instance only if every view is present; otherwise it throws,
 * naming the first missing ID. Instances are only created this way, and their fields are final.
 */
package com.lordefen.sshmanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lordefen.sshmanager.R;

public final class ActivitySessionMonitorBinding implements ViewBinding {
  /**
   * bind casts the supplied root to LinearLayout, so a layout with a different root type fails
   * with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final MaterialButton btnTestWatcher;

  @NonNull
  public final RecyclerView rvSessions;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvHostname;

  @NonNull
  public final TextView tvTestResult;

  /**
   * Typed as plain View, so any view class carrying this ID binds, and callers get only View
   * methods without a cast.
   */
  @NonNull
  public final View viewConnectionDot;

  private ActivitySessionMonitorBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull MaterialButton btnTestWatcher, @NonNull RecyclerView rvSessions,
      @NonNull TextView tvEmpty, @NonNull TextView tvHostname, @NonNull TextView tvTestResult,
      @NonNull View viewConnectionDot) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnTestWatcher = btnTestWatcher;
    this.rvSessions = rvSessions;
    this.tvEmpty = tvEmpty;
    this.tvHostname = tvHostname;
    this.tvTestResult = tvTestResult;
    this.viewConnectionDot = viewConnectionDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySessionMonitorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySessionMonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching stays off so the inflater returns the layout root itself rather than the parent.
    // Passing the parent still lets the root take layout params suited to that container.
    View root = inflater.inflate(R.layout.activity_session_monitor, parent, false);
    // parent must be non-null here, because addView is called on it whenever attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySessionMonitorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Lookups run in field order, and id is updated before each one, so a break leaves id naming
      // the view that was not found.
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnTestWatcher;
      MaterialButton btnTestWatcher = ViewBindings.findChildViewById(rootView, id);
      if (btnTestWatcher == null) {
        break missingId;
      }

      id = R.id.rvSessions;
      RecyclerView rvSessions = ViewBindings.findChildViewById(rootView, id);
      if (rvSessions == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvHostname;
      TextView tvHostname = ViewBindings.findChildViewById(rootView, id);
      if (tvHostname == null) {
        break missingId;
      }

      id = R.id.tvTestResult;
      TextView tvTestResult = ViewBindings.findChildViewById(rootView, id);
      if (tvTestResult == null) {
        break missingId;
      }

      id = R.id.viewConnectionDot;
      View viewConnectionDot = ViewBindings.findChildViewById(rootView, id);
      if (viewConnectionDot == null) {
        break missingId;
      }

      // Reached only after all seven lookups returned a view.
      return new ActivitySessionMonitorBinding((LinearLayout) rootView, btnBack, btnTestWatcher,
          rvSessions, tvEmpty, tvHostname, tvTestResult, viewConnectionDot);
    }
    // id still holds the ID from the failed lookup, so the exception message names that view
    // rather than the last one in the list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
