/*
 * Binds the information screen layout to typed fields for six TextViews, one child LinearLayout
 * and a toolbar. Callers either inflate, which builds the tree from R.layout.activity_information
 * and passes it straight to bind, or call bind on a tree they already hold. bind searches for the
 * eight children in a fixed order and only then runs the private constructor, so every instance
 * holds all eight views or none is created.
 */
package com.zalroria.newnote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.newnote.R;

public final class ActivityInformationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * These fields are final and set only by the constructor, so the views they point to stay the
   * same for the life of the binding even if the tree is later changed.
   */
  @NonNull
  public final TextView informationBuildDate;

  @NonNull
  public final LinearLayout informationContent;

  @NonNull
  public final TextView informationDevelopedBy;

  @NonNull
  public final Toolbar informationToolbar;

  @NonNull
  public final TextView informationUpdateLink;

  @NonNull
  public final TextView informationUpdateStatus;

  @NonNull
  public final TextView informationVersion;

  @NonNull
  public final TextView informationWebsite;

  private ActivityInformationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView informationBuildDate, @NonNull LinearLayout informationContent,
      @NonNull TextView informationDevelopedBy, @NonNull Toolbar informationToolbar,
      @NonNull TextView informationUpdateLink, @NonNull TextView informationUpdateStatus,
      @NonNull TextView informationVersion, @NonNull TextView informationWebsite) {
    this.rootView = rootView;
    this.informationBuildDate = informationBuildDate;
    this.informationContent = informationContent;
    this.informationDevelopedBy = informationDevelopedBy;
    this.informationToolbar = informationToolbar;
    this.informationUpdateLink = informationUpdateLink;
    this.informationUpdateStatus = informationUpdateStatus;
    this.informationVersion = informationVersion;
    this.informationWebsite = informationWebsite;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInformationBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached and no parent layout params are applied, so the root still has to be
    // placed by the caller, for example with setContentView or addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed in but attachToRoot is false, so the inflater only uses it for layout
    // params; attaching is done by the following addView, so the parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInformationBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    // The first null lookup breaks out here with id naming that view; if information_update_link
    // is missing, the message names it and update_status, version and website are skipped.
    missingId: {
      id = R.id.information_build_date;
      TextView informationBuildDate = ViewBindings.findChildViewById(rootView, id);
      if (informationBuildDate == null) {
        break missingId;
      }

      id = R.id.information_content;
      LinearLayout informationContent = ViewBindings.findChildViewById(rootView, id);
      if (informationContent == null) {
        break missingId;
      }

      id = R.id.information_developed_by;
      TextView informationDevelopedBy = ViewBindings.findChildViewById(rootView, id);
      if (informationDevelopedBy == null) {
        break missingId;
      }

      id = R.id.information_toolbar;
      Toolbar informationToolbar = ViewBindings.findChildViewById(rootView, id);
      if (informationToolbar == null) {
        break missingId;
      }

      id = R.id.information_update_link;
      TextView informationUpdateLink = ViewBindings.findChildViewById(rootView, id);
      if (informationUpdateLink == null) {
        break missingId;
      }

      id = R.id.information_update_status;
      TextView informationUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (informationUpdateStatus == null) {
        break missingId;
      }

      id = R.id.information_version;
      TextView informationVersion = ViewBindings.findChildViewById(rootView, id);
      if (informationVersion == null) {
        break missingId;
      }

      id = R.id.information_website;
      TextView informationWebsite = ViewBindings.findChildViewById(rootView, id);
      if (informationWebsite == null) {
        break missingId;
      }

      // The LinearLayout cast on the root happens only after all eight lookups pass, so a wrong
      // root type shows as a ClassCastException rather than a missing-view error.
      return new ActivityInformationBinding((LinearLayout) rootView, informationBuildDate,
          informationContent, informationDevelopedBy, informationToolbar, informationUpdateLink,
          informationUpdateStatus, informationVersion, informationWebsite);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
