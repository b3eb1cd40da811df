/*
 * Exercises CategoryActivity and the note editor with categories that can be locked and, when a
 * master key is saved, encrypted. The first test creates and deletes categories and locks one
 * without a key. The second saves a master key and follows notes through encryption on lock, plain
 * text in the editor, encryption again on save, moving into the category, and decryption on
 * unlock. The third opens a note whose key is absent. Each lock switch change asks for the PIN
 * before anything happens.
 */
package com.zalroria.newnote

import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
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

@RunWith(RobolectricTestRunner::class)
class CategoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built on the same application context as the activities, so reads here see the rows the
     * screens saved.
     */
    private val store = NotesStore(context)

    @Before
    fun noBiometrics() = withoutBiometricHardware()

    private fun categories(): CategoryActivity = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()

    /**
     * Scans only the direct LinearLayout children of the category list and matches the text of
     * each one's first child, which must be a TextView. Plain TextView status lines are skipped by
     * filterIsInstance, and first throws if no row has the name.
     */
    private fun CategoryActivity.row(name: String): LinearLayout {
        val list = findViewById<LinearLayout>(R.id.category_list)
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
            .first { (it.getChildAt(0) as TextView).text == name }
    }

    /**
     * Each row must hold exactly one SwitchCompat; single throws if there are none or several.
     */
    private fun CategoryActivity.lockSwitch(name: String) = row(name).all(SwitchCompat::class.java).single()

    /**
     * With the defaults, an id of 0 and an empty category, callers get a new, uncategorised note.
     */
    private fun editor(noteId: Long = 0, category: String = ""): NoteEditorActivity = Robolectric.buildActivity(
        NoteEditorActivity::class.java,
        Intent(context, NoteEditorActivity::class.java).putExtra(NoteEditorActivity.EXTRA_NOTE_ID, noteId)
            .putExtra(NoteEditorActivity.EXTRA_CATEGORY, category)
    ).setup().get()

    @Test
    fun createDeleteAndLockWithoutAKey() {
        val activity = categories()
        activity.findViewById<android.view.View>(R.id.add_category_button).performClick()
        // A blank name is not saved. " Travel " is stored trimmed, as the list asserted below
        // shows.
        latestDialog().submit("   ")
        assertTrue(store.getCategories().isEmpty())
        activity.findViewById<android.view.View>(R.id.add_category_button).performClick()
        latestDialog().submit(" Travel ")
        activity.findViewById<android.view.View>(R.id.add_category_button).performClick()
        latestDialog().submit("Work")
        assertEquals(listOf("Travel", "Work"), store.getCategories())

        val trip = NoteRecord(title = "Tickets", category = "Travel").also(store::save)
        // The row's single MaterialButton deletes the category. Its note goes to the trash with
        // its category cleared instead of being removed.
        activity.row("Travel").all(MaterialButton::class.java).single().performClick()
        assertEquals(listOf("Work"), store.getCategories())
        val trashed = store.getNoteById(trip.id)!!
        assertTrue(trashed.deleted)
        assertEquals("", trashed.category)

        // No encryption key: locking only locks, after the PIN.
        activity.lockSwitch("Work").isChecked = true
        enterPin()
        assertTrue(store.isCategoryLocked("Work"))
        assertFalse(store.isCategoryEncrypted("Work"))
        assertTrue(toastShown(R.string.category_locked_without_encryption))
        val list = activity.findViewById<LinearLayout>(R.id.category_list)
        // Child 1 is the status line under the first row, since Work is now the only category.
        assertEquals(string(R.string.category_locked_only_status), (list.getChildAt(1) as TextView).text.toString())

        activity.lockSwitch("Work").isChecked = false
        enterPin()
        assertFalse(store.isCategoryLocked("Work"))
        assertTrue(toastShown(R.string.category_lock_disabled))
    }

    @Test
    fun lockingEncryptsNotesTheEditorDecryptsAndUnlockingDecrypts() {
        // With a master key saved, locking a category offers to encrypt its notes.
        EncryptedNoteCrypto.saveMasterKey(context, EncryptedNoteCrypto.passwordToKey("correct horse"))
        val plan = NoteRecord(title = "Plan", body = "line one\nline two", category = "Secret").also(store::save)
        NoteRecord(title = "Other", category = "Open").also(store::save)
        val activity = categories()
        activity.lockSwitch("Secret").isChecked = true
        enterPin()
        // The confirmation names the category and its note count, 1 here because the Open note is
        // elsewhere.
        assertEquals(string(R.string.confirm_encrypt_category_message, "Secret", 1), latestDialog().message())
        latestDialog().click()
        // The summary's first count matches the notes processed: 1 here, and 3 in the unlock step
        // below, with the other two counts 0 both times.
        waitUntil { latestDialog().message() == string(R.string.encryption_batch_summary, 1, 0, 0) }
        val encrypted = store.getNoteById(plan.id)!!
        assertTrue(encrypted.title.startsWith(EncryptedNoteCrypto.PREFIX))
        // Encryption puts title and body into the title field and leaves the body empty.
        // Decrypting gives both back joined by a newline, as the check on the saved edit shows.
        assertEquals("", encrypted.body)
        assertTrue(store.isCategoryLocked("Secret") && store.isCategoryEncrypted("Secret"))
        // Notes in other categories stay plain.
        assertEquals("Other", store.getNotes(category = "Open").single().title)

        // The editor shows the plain text and saves it encrypted again.
        val edit = editor(plan.id)
        // The text shows only after loading, so it is waited for. Title and body appear as one
        // text joined by a newline.
        waitUntil { edit.findViewById<EditText>(R.id.note_text).text.toString() == "Plan\nline one\nline two" }
        edit.findViewById<EditText>(R.id.note_text).setText("Plan\nline one changed")
        edit.findViewById<android.view.View>(R.id.save_note_button).performClick()
        waitUntil { edit.isFinishing }
        val resaved = store.getNoteById(plan.id)!!
        assertTrue(resaved.title.startsWith(EncryptedNoteCrypto.PREFIX))
        assertEquals("Plan\nline one changed", EncryptedNoteCrypto.decrypt(resaved.title, EncryptedNoteCrypto.loadMasterKey(context)!!))

        // A new note in the encrypted category is saved encrypted.
        val created = editor(category = "Secret")
        // The test waits for save to be enabled before typing and saving.
        waitUntil { created.findViewById<android.view.View>(R.id.save_note_button).isEnabled }
        created.findViewById<EditText>(R.id.note_text).setText("Fresh\nidea")
        created.findViewById<android.view.View>(R.id.save_note_button).performClick()
        waitUntil { created.isFinishing }
        assertTrue(store.getNotes(category = "Secret").all { it.title.startsWith(EncryptedNoteCrypto.PREFIX) })

        // Closed while a save is still encrypting, the editor takes its progress dialog with it.
        val closing = Robolectric.buildActivity(NoteEditorActivity::class.java,
            Intent(context, NoteEditorActivity::class.java).putExtra(NoteEditorActivity.EXTRA_CATEGORY, "Secret")).setup()
        // Destroying the activity right after tapping save must dismiss the progress dialog the
        // tap opened. idle then lets the remaining work run before the next step.
        waitUntil { closing.get().findViewById<android.view.View>(R.id.save_note_button).isEnabled }
        closing.get().findViewById<android.view.View>(R.id.save_note_button).performClick()
        val progress = latestDialog()
        closing.pause().stop().destroy()
        assertFalse(progress.isShowing)
        idle()

        // A plain note moved into the encrypted category by the editor's picker is saved encrypted.
        val otherId = store.getNotes(category = "Open").single().id
        val moved = editor(otherId)
        val picker = moved.findViewById<Spinner>(R.id.note_category)
        // Selects the entry equal to Secret, and idle lets the selection take effect before
        // saving.
        picker.setSelection((0 until picker.count).first { picker.getItemAtPosition(it) == "Secret" })
        idle()
        waitUntil { moved.findViewById<android.view.View>(R.id.save_note_button).isEnabled }
        moved.findViewById<android.view.View>(R.id.save_note_button).performClick()
        waitUntil { moved.isFinishing }
        val other = store.getNoteById(otherId)!!
        assertEquals(listOf("Secret", ""), listOf(other.category, other.body))
        // The moved note had an empty body, so its decrypted text is the title plus a trailing
        // newline: "Other" then an empty body line.
        assertEquals("Other\n", EncryptedNoteCrypto.decrypt(other.title, EncryptedNoteCrypto.loadMasterKey(context)!!))

        // Unlocking asks for the PIN and then a confirmation before the three notes are decrypted
        // back.
        activity.lockSwitch("Secret").isChecked = false
        enterPin()
        latestDialog().click()
        waitUntil { latestDialog().message() == string(R.string.encryption_batch_summary, 3, 0, 0) }
        assertEquals(setOf("Plan", "Fresh", "Other"), store.getNotes(category = "Secret").map { it.title }.toSet())
        // Decryption splits the text again: Fresh becomes the title and idea the body.
        assertEquals("idea", store.getNotes(category = "Secret").first { it.title == "Fresh" }.body)
        assertFalse(store.isCategoryLocked("Secret") || store.isCategoryEncrypted("Secret"))
    }

    @Test
    fun encryptedNoteWithoutItsKeyCannotBeSavedAndDeletesThroughTrash() {
        // Encrypted with a freshly generated key that is never saved, so the editor has no key for
        // it.
        val note = NoteRecord(title = EncryptedNoteCrypto.encrypt("Lost\nkey", EncryptedNoteCrypto.generateKey()), category = "Vault")
            .also(store::save)
        // Flags the category as locked and encrypted, matching the encrypted note stored in it.
        store.setCategorySecurity("Vault", locked = true, encrypted = true)
        val activity = editor(note.id)
        waitUntil { activity.findViewById<EditText>(R.id.note_text).text.toString() == string(R.string.encrypted_key_missing) }
        assertFalse(activity.findViewById<android.view.View>(R.id.save_note_button).isEnabled)

        // The toolbar delete action moves it to the trash, and from the trash deletes it forever.
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.note_toolbar).menu.performIdentifierAction(1007, 0)
        latestDialog().click()
        assertTrue(store.getNoteById(note.id)!!.deleted)
        // A fresh editor on the trashed note gives the same action a delete-forever confirmation.
        // The note is then looked up by uid and found marked permanently deleted.
        editor(note.id).findViewById<androidx.appcompat.widget.Toolbar>(R.id.note_toolbar).menu.performIdentifierAction(1007, 0)
        assertEquals(string(R.string.delete_forever_question), latestDialog().message())
        latestDialog().click()
        assertTrue(store.findByUid(note.uid)!!.permanentlyDeleted)
    }
}
