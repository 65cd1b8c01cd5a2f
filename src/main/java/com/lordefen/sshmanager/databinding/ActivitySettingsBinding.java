/*
 * Gives typed access to the eleven child views of the settings screen through final fields, so
 * callers never look up ids themselves. inflate builds the tree from R.layout.activity_settings
 * and passes its root to bind. bind resolves every required id under that root and then either
 * calls the private constructor or throws an exception naming the first id it could not find.
 * Because an instance exists only after all lookups succeed, every public field is non-null for
 * the binding's whole life.
 */
package com.lordefen.sshmanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.lordefen.sshmanager.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot with the narrower
   * ScrollView type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnTestConnection;

  @NonNull
  public final TextInputEditText etApiKey;

  @NonNull
  public final TextInputEditText etOpenAiKey;

  @NonNull
  public final Slider sliderIdleTimeout;

  @NonNull
  public final Spinner spinnerLanguage;

  @NonNull
  public final SwitchMaterial switchAutoRespond;

  @NonNull
  public final SwitchMaterial switchIdleNotify;

  @NonNull
  public final SwitchMaterial switchVoiceInput;

  @NonNull
  public final TextView tvIdleTimeout;

  @NonNull
  public final TextView tvTestResult;

  /**
   * Called only from bind, after each argument has been found and typed for its id; it stores the
   * references and checks nothing.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnTestConnection, @NonNull TextInputEditText etApiKey,
      @NonNull TextInputEditText etOpenAiKey, @NonNull Slider sliderIdleTimeout,
      @NonNull Spinner spinnerLanguage, @NonNull SwitchMaterial switchAutoRespond,
      @NonNull SwitchMaterial switchIdleNotify, @NonNull SwitchMaterial switchVoiceInput,
      @NonNull TextView tvIdleTimeout, @NonNull TextView tvTestResult) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnTestConnection = btnTestConnection;
    this.etApiKey = etApiKey;
    this.etOpenAiKey = etOpenAiKey;
    this.sliderIdleTimeout = sliderIdleTimeout;
    this.spinnerLanguage = spinnerLanguage;
    this.switchAutoRespond = switchAutoRespond;
    this.switchIdleNotify = switchIdleNotify;
    this.switchVoiceInput = switchVoiceInput;
    this.tvIdleTimeout = tvIdleTimeout;
    this.tvTestResult = tvTestResult;
  }

  /**
   * Covariant override of ViewBinding.getRoot, so callers get the ScrollView without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout_* attributes on the layout's root element have no
   * ViewGroup to turn them into LayoutParams.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because with attachment LayoutInflater returns
    // the parent rather than the inflated root, and bind needs the root; a non-null parent still
    // supplies LayoutParams for it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // addView is called directly on parent, so attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so a break leaves it holding the id that failed and the
    // code after the block can report it. Lookups run in this fixed order, so only the first
    // missing view is named: if both btnBack and tvTestResult are absent, the message names
    // btnBack.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById searches below rootView and its result takes the declared type, so a
      // view of another class under this id makes the implicit cast throw ClassCastException.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnTestConnection;
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.etApiKey;
      TextInputEditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.etOpenAiKey;
      TextInputEditText etOpenAiKey = ViewBindings.findChildViewById(rootView, id);
      if (etOpenAiKey == null) {
        break missingId;
      }

      id = R.id.sliderIdleTimeout;
      Slider sliderIdleTimeout = ViewBindings.findChildViewById(rootView, id);
      if (sliderIdleTimeout == null) {
        break missingId;
      }

      id = R.id.spinnerLanguage;
      Spinner spinnerLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLanguage == null) {
        break missingId;
      }

      id = R.id.switchAutoRespond;
      SwitchMaterial switchAutoRespond = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoRespond == null) {
        break missingId;
      }

      id = R.id.switchIdleNotify;
      SwitchMaterial switchIdleNotify = ViewBindings.findChildViewById(rootView, id);
      if (switchIdleNotify == null) {
        break missingId;
      }

      id = R.id.switchVoiceInput;
      SwitchMaterial switchVoiceInput = ViewBindings.findChildViewById(rootView, id);
      if (switchVoiceInput == null) {
        break missingId;
      }

      id = R.id.tvIdleTimeout;
      TextView tvIdleTimeout = ViewBindings.findChildViewById(rootView, id);
      if (tvIdleTimeout == null) {
        break missingId;
      }

      id = R.id.tvTestResult;
      TextView tvTestResult = ViewBindings.findChildViewById(rootView, id);
      if (tvTestResult == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned a view; the cast requires the layout root to
      // be a ScrollView.
      return new ActivitySettingsBinding((ScrollView) rootView, btnBack, btnTestConnection,
          etApiKey, etOpenAiKey, sliderIdleTimeout, spinnerLanguage, switchAutoRespond,
          switchIdleNotify, switchVoiceInput, tvIdleTimeout, tvTestResult);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // shows a readable view name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
