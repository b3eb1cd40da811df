/*
 * Binds the help screen layout to typed fields for seven TextViews, three LinearLayouts and a
 * toolbar. inflate creates the view tree and hands it to bind, which looks each child up by id in
 * a fixed order and constructs the binding only after all eleven are found. A missing view stops
 * the lookups at that point and surfaces as a NullPointerException carrying the resource name, so
 * callers never receive a partly filled binding.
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

public final class ActivityHelpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field here is assigned once by the constructor from views that bind has already
   * null-checked, so a built binding never holds null in any of them.
   */
  @NonNull
  public final TextView helpEmail;

  @NonNull
  public final TextView helpFacebookGroup;

  @NonNull
  public final LinearLayout helpFacebookGroupRow;

  @NonNull
  public final TextView helpFollowPage;

  @NonNull
  public final LinearLayout helpFollowPageRow;

  @NonNull
  public final TextView helpMessenger;

  @NonNull
  public final TextView helpReddit;

  @NonNull
  public final LinearLayout helpRedditRow;

  @NonNull
  public final TextView helpStatus;

  @NonNull
  public final TextView helpTelegram;

  @NonNull
  public final Toolbar helpToolbar;

  private ActivityHelpBinding(@NonNull LinearLayout rootView, @NonNull TextView helpEmail,
      @NonNull TextView helpFacebookGroup, @NonNull LinearLayout helpFacebookGroupRow,
      @NonNull TextView helpFollowPage, @NonNull LinearLayout helpFollowPageRow,
      @NonNull TextView helpMessenger, @NonNull TextView helpReddit,
      @NonNull LinearLayout helpRedditRow, @NonNull TextView helpStatus,
      @NonNull TextView helpTelegram, @NonNull Toolbar helpToolbar) {
    this.rootView = rootView;
    this.helpEmail = helpEmail;
    this.helpFacebookGroup = helpFacebookGroup;
    this.helpFacebookGroupRow = helpFacebookGroupRow;
    this.helpFollowPage = helpFollowPage;
    this.helpFollowPageRow = helpFollowPageRow;
    this.helpMessenger = helpMessenger;
    this.helpReddit = helpReddit;
    this.helpRedditRow = helpRedditRow;
    this.helpStatus = helpStatus;
    this.helpTelegram = helpTelegram;
    this.helpToolbar = helpToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a parent and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_help, parent, false);
    // attachToParent with a null parent throws a NullPointerException here, because the view is
    // added by hand rather than by the inflater.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHelpBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    // Lookups run in id-name order, so when several views are missing only the first in that order
    // is reported; with help_reddit absent, for instance, the break happens with id equal to
    // R.id.help_reddit and the last four ids are never searched.
    missingId: {
      id = R.id.help_email;
      TextView helpEmail = ViewBindings.findChildViewById(rootView, id);
      if (helpEmail == null) {
        break missingId;
      }

      id = R.id.help_facebook_group;
      TextView helpFacebookGroup = ViewBindings.findChildViewById(rootView, id);
      if (helpFacebookGroup == null) {
        break missingId;
      }

      id = R.id.help_facebook_group_row;
      LinearLayout helpFacebookGroupRow = ViewBindings.findChildViewById(rootView, id);
      if (helpFacebookGroupRow == null) {
        break missingId;
      }

      id = R.id.help_follow_page;
      TextView helpFollowPage = ViewBindings.findChildViewById(rootView, id);
      if (helpFollowPage == null) {
        break missingId;
      }

      id = R.id.help_follow_page_row;
      LinearLayout helpFollowPageRow = ViewBindings.findChildViewById(rootView, id);
      if (helpFollowPageRow == null) {
        break missingId;
      }

      id = R.id.help_messenger;
      TextView helpMessenger = ViewBindings.findChildViewById(rootView, id);
      if (helpMessenger == null) {
        break missingId;
      }

      id = R.id.help_reddit;
      TextView helpReddit = ViewBindings.findChildViewById(rootView, id);
      if (helpReddit == null) {
        break missingId;
      }

      id = R.id.help_reddit_row;
      LinearLayout helpRedditRow = ViewBindings.findChildViewById(rootView, id);
      if (helpRedditRow == null) {
        break missingId;
      }

      id = R.id.help_status;
      TextView helpStatus = ViewBindings.findChildViewById(rootView, id);
      if (helpStatus == null) {
        break missingId;
      }

      id = R.id.help_telegram;
      TextView helpTelegram = ViewBindings.findChildViewById(rootView, id);
      if (helpTelegram == null) {
        break missingId;
      }

      id = R.id.help_toolbar;
      Toolbar helpToolbar = ViewBindings.findChildViewById(rootView, id);
      if (helpToolbar == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type fails here with a
      // ClassCastException after all lookups succeed.
      return new ActivityHelpBinding((LinearLayout) rootView, helpEmail, helpFacebookGroup,
          helpFacebookGroupRow, helpFollowPage, helpFollowPageRow, helpMessenger, helpReddit,
          helpRedditRow, helpStatus, helpTelegram, helpToolbar);
    }
    // getResourceName yields the full package:type/entry form of the id, which is what the message
    // shows.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
