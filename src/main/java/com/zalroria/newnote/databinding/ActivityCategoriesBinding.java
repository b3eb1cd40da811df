/*
 * Turns the categories screen layout into typed references for its toolbar, add button and
 * category list. The one-argument inflate forwards to the three-argument one, which inflates
 * without attaching, optionally adds the result to the parent, and passes it to bind. bind finds
 * each child by id and builds the instance only when all three are present; otherwise it throws,
 * naming the first missing id.
 */
package com.zalroria.newnote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.newnote.R;

public final class ActivityCategoriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addCategoryButton;

  @NonNull
  public final Toolbar categoriesToolbar;

  @NonNull
  public final LinearLayout categoryList;

  private ActivityCategoriesBinding(@NonNull LinearLayout rootView,
      @NonNull Button addCategoryButton, @NonNull Toolbar categoriesToolbar,
      @NonNull LinearLayout categoryList) {
    this.rootView = rootView;
    this.addCategoryButton = addCategoryButton;
    this.categoriesToolbar = categoriesToolbar;
    this.categoryList = categoryList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while attachToRoot is false still lets the parent supply layout params
    // for the root, and the addView below keeps them; parent must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCategoriesBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    // Each failed lookup breaks out of this block with id still set to that lookup; for example,
    // if categories_toolbar is absent the message names that id and category_list is never
    // searched.
    missingId: {
      id = R.id.add_category_button;
      Button addCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (addCategoryButton == null) {
        break missingId;
      }

      id = R.id.categories_toolbar;
      Toolbar categoriesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (categoriesToolbar == null) {
        break missingId;
      }

      id = R.id.category_list;
      LinearLayout categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      return new ActivityCategoriesBinding((LinearLayout) rootView, addCategoryButton,
          categoriesToolbar, categoryList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
