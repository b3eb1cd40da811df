/*
 * Binds the settings screen layout to its toolbar and the FragmentContainerView that hosts a
 * fragment; the binding holds only view references and does not touch the fragment itself. inflate
 * builds the tree and passes it to bind, which needs both children present and otherwise throws,
 * naming the missing id.
 */
package com.zalroria.newnote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.newnote.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentOtherSettings;

  @NonNull
  public final Toolbar settingsToolbar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView fragmentOtherSettings, @NonNull Toolbar settingsToolbar) {
    this.rootView = rootView;
    this.fragmentOtherSettings = fragmentOtherSettings;
    this.settingsToolbar = settingsToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent with attachToParent true fails at the addView below; a non-null parent only
    // shapes layout params here because attachToRoot is false.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    // fragment_other_settings is searched first, so if both children are missing the error names
    // it and settings_toolbar is never looked up.
    missingId: {
      id = R.id.fragment_other_settings;
      FragmentContainerView fragmentOtherSettings = ViewBindings.findChildViewById(rootView, id);
      if (fragmentOtherSettings == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      // The root cast to LinearLayout runs only after both lookups succeed.
      return new ActivitySettingsBinding((LinearLayout) rootView, fragmentOtherSettings,
          settingsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
