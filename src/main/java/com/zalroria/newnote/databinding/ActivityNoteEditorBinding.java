/*
 * Binds the note editor layout to typed fields: an EditText, a category Spinner, a toolbar, three
 * Buttons and two MaterialButtons. inflate delegates to bind, which resolves all eight children by
 * id before the private constructor runs, and throws naming the first id that resolved to null.
 * The fields are final, so a binding keeps pointing at the views it was built from.
 */
package com.zalroria.newnote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalroria.newnote.R;

public final class ActivityNoteEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelNoteButton;

  @NonNull
  public final Button copyNoteButton;

  @NonNull
  public final MaterialButton insertSeparatorButton;

  @NonNull
  public final Spinner noteCategory;

  @NonNull
  public final MaterialButton noteCheckedButton;

  /**
   * The field type drives the cast of findChildViewById's generic result at assignment, so a view
   * of another class under note_text would fail with a ClassCastException inside bind.
   */
  @NonNull
  public final EditText noteText;

  @NonNull
  public final Toolbar noteToolbar;

  @NonNull
  public final Button saveNoteButton;

  private ActivityNoteEditorBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelNoteButton, @NonNull Button copyNoteButton,
      @NonNull MaterialButton insertSeparatorButton, @NonNull Spinner noteCategory,
      @NonNull MaterialButton noteCheckedButton, @NonNull EditText noteText,
      @NonNull Toolbar noteToolbar, @NonNull Button saveNoteButton) {
    this.rootView = rootView;
    this.cancelNoteButton = cancelNoteButton;
    this.copyNoteButton = copyNoteButton;
    this.insertSeparatorButton = insertSeparatorButton;
    this.noteCategory = noteCategory;
    this.noteCheckedButton = noteCheckedButton;
    this.noteText = noteText;
    this.noteToolbar = noteToolbar;
    this.saveNoteButton = saveNoteButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNoteEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent, so the root is neither attached nor
    // given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNoteEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_note_editor, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNoteEditorBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    // Lookups follow id-name order, so if both note_text and save_note_button are missing, id
    // stops at R.id.note_text and only that one is reported.
    missingId: {
      id = R.id.cancel_note_button;
      Button cancelNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelNoteButton == null) {
        break missingId;
      }

      id = R.id.copy_note_button;
      Button copyNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (copyNoteButton == null) {
        break missingId;
      }

      id = R.id.insert_separator_button;
      MaterialButton insertSeparatorButton = ViewBindings.findChildViewById(rootView, id);
      if (insertSeparatorButton == null) {
        break missingId;
      }

      id = R.id.note_category;
      Spinner noteCategory = ViewBindings.findChildViewById(rootView, id);
      if (noteCategory == null) {
        break missingId;
      }

      id = R.id.note_checked_button;
      MaterialButton noteCheckedButton = ViewBindings.findChildViewById(rootView, id);
      if (noteCheckedButton == null) {
        break missingId;
      }

      id = R.id.note_text;
      EditText noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = R.id.note_toolbar;
      Toolbar noteToolbar = ViewBindings.findChildViewById(rootView, id);
      if (noteToolbar == null) {
        break missingId;
      }

      id = R.id.save_note_button;
      Button saveNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (saveNoteButton == null) {
        break missingId;
      }

      // Arguments go in the same order as the constructor parameters; three Buttons and two
      // MaterialButtons sit among them, so a reordering of same-typed arguments would still
      // compile.
      return new ActivityNoteEditorBinding((LinearLayout) rootView, cancelNoteButton,
          copyNoteButton, insertSeparatorButton, noteCategory, noteCheckedButton, noteText,
          noteToolbar, saveNoteButton);
    }
    // getResourceName turns the numeric id back into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
