/*
 * Tests NoteEditorActivity through an ActivityController, so a test can drive its lifecycle as
 * well as its views. The first test covers new notes. The first line becomes the title and the
 * rest the body, cancel saves nothing, and leaving without saving keeps a draft. The next editor
 * offers to restore or discard that draft. The second edits an existing note and exercises the
 * separator button, copy to clipboard and the checked toggle.
 */
package com.zalroria.newnote

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = NotesStore(context)

    /**
     * Returns the controller after setup, so callers can either take the activity or later pause,
     * stop and destroy it.
     */
    private fun editor(noteId: Long = 0, category: String = ""): ActivityController<NoteEditorActivity> =
        Robolectric.buildActivity(
            NoteEditorActivity::class.java,
            Intent(context, NoteEditorActivity::class.java)
                .putExtra(NoteEditorActivity.EXTRA_NOTE_ID, noteId)
                .putExtra(NoteEditorActivity.EXTRA_CATEGORY, category)
        ).setup()

    private val NoteEditorActivity.text get() = findViewById<EditText>(R.id.note_text)

    @Test
    fun newNoteSavesFirstLineAsTitleCancelDropsItAndDraftsComeBack() {
        store.addCategory("Errands")
        val activity = editor(category = "Errands").get()
        assertEquals("Errands", activity.findViewById<Spinner>(R.id.note_category).selectedItem)
        activity.text.setText("Shopping\nmilk\neggs")
        activity.findViewById<android.view.View>(R.id.save_note_button).performClick()
        // Save finishes the editor for a plain note without any wait.
        assertTrue(activity.isFinishing)
        val saved = store.getNotes().single()
        // "Shopping\nmilk\neggs" splits at the first newline: the title is Shopping and the body
        // is milk and eggs on two lines. The category comes from the extra.
        assertEquals(listOf("Shopping", "milk\neggs", "Errands"), listOf(saved.title, saved.body, saved.category))

        val cancelled = editor().get()
        cancelled.text.setText("Never mind")
        cancelled.findViewById<android.view.View>(R.id.cancel_note_button).performClick()
        // Still one note: cancel dropped the typed text.
        assertEquals(1, store.getNotes().size)

        // Leaving without saving keeps a draft, offered on the next start.
        val leaving = editor()
        leaving.get().text.setText("Half a thought")
        // Closing through the lifecycle without saving is what keeps the draft.
        leaving.pause().stop().destroy()
        val restored = editor().get()
        assertEquals(string(R.string.restore_note_draft_title), latestDialog().title())
        latestDialog().click()
        assertEquals("Half a thought", restored.text.text.toString())
        val discarding = editor()
        // Declining the restore and closing again must remove the draft under the key new. The
        // next editor then shows no restore dialog and saves nothing.
        latestDialog().click(DialogInterface.BUTTON_NEGATIVE)
        discarding.pause().stop().destroy()
        assertNull(context.getSharedPreferences("note_editor_drafts", Context.MODE_PRIVATE).getString("new", null))
        editor()
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        assertEquals(1, store.getNotes().size)
    }

    @Test
    fun editChangesTheSameNoteWithCheckedCopyAndSeparator() {
        val note = NoteRecord(title = "Plan", body = "step one").also(store::save)
        val activity = editor(note.id).get()
        assertEquals("Plan\nstep one", activity.text.text.toString())

        val separator = activity.findViewById<MaterialButton>(R.id.insert_separator_button)
        // Moves the cursor to the end and starts a new line so the separator goes on a line of its
        // own.
        activity.text.setSelection(activity.text.length())
        activity.text.append("\n")
        separator.performClick()
        // The separator is 39 underscores on the new line.
        assertTrue(activity.text.text.endsWith("\n" + "_".repeat(39)))
        // On a separator line the same button deletes it.
        separator.performClick()
        // Deleting it also drops the newline typed before it, which restores the original text
        // exactly.
        assertEquals("Plan\nstep one", activity.text.text.toString())

        activity.findViewById<android.view.View>(R.id.copy_note_button).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Plan\nstep one", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(toastShown(R.string.note_copied))

        activity.findViewById<MaterialButton>(R.id.note_checked_button).performClick()
        activity.text.setText("Plan\nstep one\nstep two")
        activity.findViewById<android.view.View>(R.id.save_note_button).performClick()
        val saved = store.getNotes().single()
        assertEquals(note.id, saved.id)
        // The id is kept, so saving updates the note in place, and the first line is still taken
        // as the title.
        assertEquals("step one\nstep two", saved.body)
        assertTrue(saved.isChecked)
    }
}
