/*
 * Binds the main screen layout, whose root is a LinearLayout, to typed fields for its toolbar,
 * filter spinner, buttons, status text, swipe-refresh container and notes container. inflate
 * builds the tree and defers to bind; bind looks up twelve children by id in name order and reuses
 * the root itself for pageRoot. Construction happens only when all twelve lookups succeed;
 * otherwise a NullPointerException names the first missing id.
 */
package com.zalroria.newnote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalroria.newnote.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final Button categoriesButton;

  @NonNull
  public final Spinner categoryFilter;

  @NonNull
  public final Button emptyTrashButton;

  @NonNull
  public final FloatingActionButton newNoteButton;

  @NonNull
  public final LinearLayout notesContainer;

  /**
   * pageRoot and the private rootView refer to the same object, so code using binding.pageRoot and
   * getRoot() works on one view.
   */
  @NonNull
  public final LinearLayout pageRoot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final Button syncButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button trashBackButton;

  @NonNull
  public final Button trashButton;

  /**
   * Parameter order must match the call at the end of bind, since several neighbouring parameters
   * share a type (five Buttons and four LinearLayouts), and a swap would compile but wire the
   * wrong views.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomActions,
      @NonNull Button categoriesButton, @NonNull Spinner categoryFilter,
      @NonNull Button emptyTrashButton, @NonNull FloatingActionButton newNoteButton,
      @NonNull LinearLayout notesContainer, @NonNull LinearLayout pageRoot,
      @NonNull TextView statusText, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull Button syncButton, @NonNull Toolbar toolbar, @NonNull Button trashBackButton,
      @NonNull Button trashButton) {
    this.rootView = rootView;
    this.bottomActions = bottomActions;
    this.categoriesButton = categoriesButton;
    this.categoryFilter = categoryFilter;
    this.emptyTrashButton = emptyTrashButton;
    this.newNoteButton = newNoteButton;
    this.notesContainer = notesContainer;
    this.pageRoot = pageRoot;
    this.statusText = statusText;
    this.swipeRefresh = swipeRefresh;
    this.syncButton = syncButton;
    this.toolbar = toolbar;
    this.trashBackButton = trashBackButton;
    this.trashButton = trashButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Forwards with no parent and no attach, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater fit layout params to that
    // parent; the addView below does the attaching, and a null parent there would throw.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    // The labelled block is a single exit for failures: each break leaves id on the lookup that
    // failed, for example with sync_button absent the error names R.id.sync_button and toolbar,
    // trash_back_button and trash_button are not searched.
    missingId: {
      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.categories_button;
      Button categoriesButton = ViewBindings.findChildViewById(rootView, id);
      if (categoriesButton == null) {
        break missingId;
      }

      id = R.id.category_filter;
      Spinner categoryFilter = ViewBindings.findChildViewById(rootView, id);
      if (categoryFilter == null) {
        break missingId;
      }

      id = R.id.empty_trash_button;
      Button emptyTrashButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyTrashButton == null) {
        break missingId;
      }

      id = R.id.new_note_button;
      FloatingActionButton newNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (newNoteButton == null) {
        break missingId;
      }

      id = R.id.notes_container;
      LinearLayout notesContainer = ViewBindings.findChildViewById(rootView, id);
      if (notesContainer == null) {
        break missingId;
      }

      // No lookup is made for pageRoot because it is the root view itself, so id is not changed
      // here; the cast runs before status_text is searched, so a non-LinearLayout root fails with
      // a ClassCastException at this point rather than at the constructor call.
      LinearLayout pageRoot = (LinearLayout) rootView;

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.sync_button;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trash_back_button;
      Button trashBackButton = ViewBindings.findChildViewById(rootView, id);
      if (trashBackButton == null) {
        break missingId;
      }

      id = R.id.trash_button;
      Button trashButton = ViewBindings.findChildViewById(rootView, id);
      if (trashButton == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, bottomActions, categoriesButton,
          categoryFilter, emptyTrashButton, newNoteButton, notesContainer, pageRoot, statusText,
          swipeRefresh, syncButton, toolbar, trashBackButton, trashButton);
    }
    // Reached only through a break, so id always names a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
