/*
 * Wraps a layout whose root is itself a single MaterialButton, so there are no child views to look
 * up. Either inflate overload ends in bind, which only checks the root for null and casts it, and
 * getRoot then hands back that same button.
 */
package com.zalroria.newnote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.zalroria.newnote.R;

public final class ActionUnlockCategoriesBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  private ActionUnlockCategoriesBinding(@NonNull MaterialButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionUnlockCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionUnlockCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.action_unlock_categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionUnlockCategoriesBinding bind(@NonNull View rootView) {
    // A null root fails here with the message "rootView" before the cast; a root of any other view
    // type fails at the cast with a ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActionUnlockCategoriesBinding((MaterialButton) rootView);
  }
}
