/*
 * Drives MainActivity under Robolectric against a NotesStore on the test application's database,
 * so notes are seeded before the screen starts and read back from the cards in the notes
 * container. The tests cover newest-first order, category filtering, and the placeholder titles
 * shown for encrypted, untitled and locked notes. They also walk the trash flow (restore, delete
 * forever, empty) and the PIN unlock of locked categories. Every card is read as a LinearLayout
 * whose first child is the title TextView, so the helpers depend on that layout.
 */
package com.zalroria.newnote

import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Uses the same app database as the activity, so notes saved here show on a screen started
     * afterwards.
     */
    private val store = NotesStore(RuntimeEnvironment.getApplication())

    @Before
    fun noBiometrics() = withoutBiometricHardware()

    /**
     * The note is saved before it is returned. The 2 ms sleep gives each note its own time stamp,
     * so the newest-first order the assertions expect is deterministic.
     */
    private fun note(title: String, body: String = "", category: String = ""): NoteRecord =
        NoteRecord(title = title, body = body, category = category).also { store.save(it); Thread.sleep(2) }

    /**
     * Lazy, so notes can be seeded before the activity is built. The controller is kept so the
     * same activity can later be paused and resumed.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }

    private fun start(): MainActivity = controller.setup().get()

    /**
     * Every child of notes_container is cast to LinearLayout; any other view type there throws
     * ClassCastException.
     */
    private fun MainActivity.cards(): List<LinearLayout> {
        val container = findViewById<LinearLayout>(R.id.notes_container)
        return (0 until container.childCount).map { container.getChildAt(it) as LinearLayout }
    }

    private fun LinearLayout.title() = (getChildAt(0) as TextView).text.toString()

    @Test
    fun listsNotesNewestFirstFiltersByCategoryAndOpensTheEditor() {
        note("Milk", "two litres", "Shopping")
        note("", "no title here", "Work")
        // The stored title is ciphertext. Its card must show the encrypted_note placeholder and no
        // text starting with the encrypted prefix.
        note(EncryptedNoteCrypto.encrypt("Secret\nbody", EncryptedNoteCrypto.generateKey()), category = "Work")
        val activity = start()
        // Saved in the order Milk, untitled, encrypted, so they are shown reversed. The empty
        // title is shown as the untitled string.
        assertEquals(listOf(string(R.string.encrypted_note), string(R.string.untitled), "Milk"), activity.cards().map { it.title() })
        assertTrue(activity.cards().none { card -> card.all(TextView::class.java).any { it.text.startsWith("ZALRORIA-ENC-") } })

        val filter = activity.findViewById<Spinner>(R.id.category_filter)
        // Position 0 of the spinner is the all-categories entry, followed by Shopping and Work;
        // selecting 1 picks Shopping.
        assertEquals(listOf(string(R.string.all_categories), "Shopping", "Work"), (0 until filter.count).map { filter.getItemAtPosition(it) })
        filter.setSelection(1)
        // Lets the spinner's selection callback run before the cards are read again.
        idle()
        assertEquals(listOf("Milk"), activity.cards().map { it.title() })

        activity.findViewById<android.view.View>(R.id.new_note_button).performClick()
        val newNote = shadowOf(activity).nextStartedActivity
        assertEquals(NoteEditorActivity::class.java.name, newNote.component!!.className)
        // The new-note intent carries the current filter as the default category for the editor.
        assertEquals("Shopping", newNote.getStringExtra(NoteEditorActivity.EXTRA_CATEGORY))

        activity.cards()[0].performClick()
        val edit = shadowOf(activity).nextStartedActivity
        // Under the Shopping filter, card 0 is Milk, and the editor intent carries its stored id.
        assertEquals(store.getNotes(category = "Shopping")[0].id, edit.getLongExtra(NoteEditorActivity.EXTRA_NOTE_ID, 0))

        // A note saved elsewhere shows when the screen comes back.
        note("Bread", category = "Shopping")
        // Pausing and resuming reloads the list, and Bread, saved last, comes first under the
        // still-active Shopping filter.
        controller.pause().resume()
        assertEquals(listOf("Bread", "Milk"), activity.cards().map { it.title() })
        activity.findViewById<android.view.View>(R.id.categories_button).performClick()
        assertEquals(CategoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun trashRestoreDeleteForeverAndEmpty() {
        // The first note is kept so its id can be compared once it has been restored from the
        // trash.
        val first = note("First")
        note("Second")
        note("Third")
        val activity = start()
        fun longPressTrash(title: String) {
            activity.cards().first { it.title() == title }.performLongClick()
            latestDialog().choose(string(R.string.move_to_trash))
        }
        longPressTrash("First")
        longPressTrash("Second")
        longPressTrash("Third")
        val status = activity.findViewById<TextView>(R.id.status_text)
        assertEquals(string(R.string.notes_empty), status.text.toString())

        activity.findViewById<android.view.View>(R.id.trash_button).performClick()
        // In trash mode the bottom actions are hidden and the empty-trash button is shown, and the
        // cards list the three trashed notes.
        assertEquals(android.view.View.GONE, activity.findViewById<android.view.View>(R.id.bottom_actions).visibility)
        assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.empty_trash_button).visibility)
        assertEquals(3, activity.cards().size)
        activity.cards().first { it.title() == "First" }.performClick()
        latestDialog().choose(string(R.string.restore))
        activity.cards().first { it.title() == "Second" }.performClick()
        latestDialog().choose(string(R.string.delete_forever))
        // Delete forever only asks for confirmation first; the note is gone only after the
        // positive click.
        assertEquals(string(R.string.delete_forever_question), latestDialog().message())
        latestDialog().click()
        assertEquals(listOf("Third"), activity.cards().map { it.title() })

        activity.findViewById<android.view.View>(R.id.empty_trash_button).performClick()
        assertEquals(string(R.string.empty_trash_warning), latestDialog().message())
        latestDialog().click()
        assertEquals(string(R.string.trash_empty), status.text.toString())
        // Deleted forever: tombstones stay for sync, but no longer show anywhere.
        assertEquals(2, store.getAllIncludingTrash(true).count { it.permanentlyDeleted })

        activity.findViewById<android.view.View>(R.id.trash_back_button).performClick()
        // Leaving the trash shows the main list again, which holds only the restored note.
        assertEquals(listOf("First"), activity.cards().map { it.title() })
        assertEquals(first.id, store.getNotes()[0].id)
    }

    @Test
    fun lockedCategoryNotesStayHiddenUntilUnlocked() {
        note("Diary entry", "private", "Diary")
        note("Groceries")
        store.setCategorySecurity("Diary", locked = true, encrypted = false)
        val activity = start()
        // Groceries was saved later and so comes first. The Diary note keeps its place in the
        // order but shows the locked placeholder instead of its title.
        assertEquals(listOf("Groceries", string(R.string.locked_note)), activity.cards().map { it.title() })
        val locked = activity.cards().first { it.title() == string(R.string.locked_note) }
        // A single child means the locked card shows the placeholder title only, with no body or
        // category text.
        assertEquals(1, locked.childCount)

        // The unlock action is a MaterialButton inside the toolbar, found by its text.
        val action = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).all(MaterialButton::class.java)
            .first { it.text == string(R.string.unlock_locked_categories) }
        assertTrue(action.isShown)
        // Tapping the locked card asks for the unlock too; a wrong PIN does not unlock.
        locked.performClick()
        // Once the accepted PIN is entered, the note shows and the same button switches to the
        // relock label.
        enterPin("1234")
        assertTrue(activity.cards().any { it.title() == "Diary entry" })
        assertEquals(string(R.string.lock_unlocked_categories), action.text.toString())

        // The first press hides the note again; the second press asks for the PIN anew.
        action.performClick()
        assertFalse(activity.cards().any { it.title() == "Diary entry" })
        action.performClick()
        latestDialog().submit("9999")
        // The wrong PIN puts the error on the dialog's first field, and the notes stay hidden.
        assertEquals(string(R.string.security_pin_invalid), latestDialog().fields()[0].error.toString())
        assertFalse(activity.cards().any { it.title() == "Diary entry" })
        enterPin("1234")
        assertTrue(activity.cards().any { it.title() == "Diary entry" })
    }
}
