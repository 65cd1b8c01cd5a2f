/*
 * Looks up and holds the views of the activity_main layout, whose root must be a ScrollView, so an
 * activity can reach them as typed fields instead of calling findViewById. Callers either inflate
 * the layout through one of the inflate methods or pass an already inflated root to bind. Both
 * paths end in bind, which looks up all fourteen views by ID in a fixed order. It throws on the
 * first one it cannot find, so an instance only ever exists with every field set. The fields are
 * final and never reassigned after construction.
 */
package com.lordefen.sshmanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lordefen.sshmanager.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's top view, exposed only through getRoot; bind casts whatever root it receives to
   * ScrollView, so a layout with another root type fails there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnUnlockPassword;

  @NonNull
  public final TextInputEditText etHost;

  @NonNull
  public final TextInputEditText etKeyPath;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPort;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final TextInputEditText etWatcherPort;

  @NonNull
  public final TextInputLayout layoutKeyPath;

  @NonNull
  public final TextInputLayout layoutPassword;

  @NonNull
  public final FrameLayout passwordContainer;

  @NonNull
  public final SwitchMaterial switchAuthType;

  @NonNull
  public final TextView tvSettings;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind, and only after every lookup has returned a non-null
   * view.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnConnect,
      @NonNull MaterialButton btnUnlockPassword, @NonNull TextInputEditText etHost,
      @NonNull TextInputEditText etKeyPath, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etPort, @NonNull TextInputEditText etUsername,
      @NonNull TextInputEditText etWatcherPort, @NonNull TextInputLayout layoutKeyPath,
      @NonNull TextInputLayout layoutPassword, @NonNull FrameLayout passwordContainer,
      @NonNull SwitchMaterial switchAuthType, @NonNull TextView tvSettings,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnUnlockPassword = btnUnlockPassword;
    this.etHost = etHost;
    this.etKeyPath = etKeyPath;
    this.etPassword = etPassword;
    this.etPort = etPort;
    this.etUsername = etUsername;
    this.etWatcherPort = etWatcherPort;
    this.layoutKeyPath = layoutKeyPath;
    this.layoutPassword = layoutPassword;
    this.passwordContainer = passwordContainer;
    this.switchAuthType = switchAuthType;
    this.tvSettings = tvSettings;
    this.tvStatus = tvStatus;
  }

  /**
   * Narrows the View return type of ViewBinding to ScrollView, so callers can use ScrollView
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params taken from a
   * container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the parent's type, but
    // attaching is left off. With attaching on, LayoutInflater returns the parent instead of the
    // inflated root, and bind would then cast and search the wrong view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each lookup, so when a lookup breaks out it still holds the ID that
      // failed. The lookups stop at the first missing view, and the views after it are never
      // searched for.
      id = R.id.btnConnect;
      // findChildViewById is generic, so its result is cast to the declared type on assignment; a
      // view with this ID but a different class fails with a ClassCastException rather than a
      // break.
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnUnlockPassword;
      MaterialButton btnUnlockPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlockPassword == null) {
        break missingId;
      }

      id = R.id.etHost;
      TextInputEditText etHost = ViewBindings.findChildViewById(rootView, id);
      if (etHost == null) {
        break missingId;
      }

      id = R.id.etKeyPath;
      TextInputEditText etKeyPath = ViewBindings.findChildViewById(rootView, id);
      if (etKeyPath == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPort;
      TextInputEditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.etWatcherPort;
      TextInputEditText etWatcherPort = ViewBindings.findChildViewById(rootView, id);
      if (etWatcherPort == null) {
        break missingId;
      }

      id = R.id.layoutKeyPath;
      TextInputLayout layoutKeyPath = ViewBindings.findChildViewById(rootView, id);
      if (layoutKeyPath == null) {
        break missingId;
      }

      id = R.id.layoutPassword;
      TextInputLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.passwordContainer;
      FrameLayout passwordContainer = ViewBindings.findChildViewById(rootView, id);
      if (passwordContainer == null) {
        break missingId;
      }

      id = R.id.switchAuthType;
      SwitchMaterial switchAuthType = ViewBindings.findChildViewById(rootView, id);
      if (switchAuthType == null) {
        break missingId;
      }

      id = R.id.tvSettings;
      TextView tvSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvSettings == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups found a view.
      return new ActivityMainBinding((ScrollView) rootView, btnConnect, btnUnlockPassword, etHost,
          etKeyPath, etPassword, etPort, etUsername, etWatcherPort, layoutKeyPath, layoutPassword,
          passwordContainer, switchAuthType, tvSettings, tvStatus);
    }
    // This is reached only through a break. The numeric ID is turned into its resource name, for
    // example "com.lordefen.sshmanager:id/etPort", so the message shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never get a partly bound object and need no
    // null check on the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
