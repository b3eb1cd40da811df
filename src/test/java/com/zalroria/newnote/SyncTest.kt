/*
 * Drives sync end to end under Robolectric through MainActivity's sync button and status line, the
 * settings dialog, the note editor and the auto-sync switch in SettingsActivity. Each test seeds a
 * NotesStore or the shared preferences and presses buttons. It then pumps the main looper with
 * waitUntil until the status text or a dialog shows the expected result, and checks the notes held
 * by DavTestServer. One test adds a second install that shares the master key and syncs by calling
 * DavSyncService directly. That way edits, trash, permanent deletion and category locks are
 * checked in both directions.
 */
package com.zalroria.newnote

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs against the real DAV server (sh stubs/dav/dav.sh start). */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dav = DavTestServer()
    private val store = NotesStore(context)

    /**
     * Writes the sync account into the "notes_sync" preferences with commit, which stores
     * synchronously, so an activity created or a sync started next reads it; the defaults give a
     * working account, and tests pass a bad URL or password to provoke failures.
     */
    private fun account(url: String = dav.url, password: String = DavTestServer.PASSWORD) =
        context.getSharedPreferences("notes_sync", Context.MODE_PRIVATE).edit()
            .putString("dav_url", url).putString("dav_email", DavTestServer.EMAIL).putString("dav_password", password).commit()

    /**
     * Creates MainActivity and takes it through setup (create, start, resume, visible), so its
     * views and click listeners are live.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.status() = findViewById<TextView>(R.id.status_text).text.toString()

    /**
     * Clicks sync and pumps the main looper until the status line equals expected; waitUntil
     * throws after 20 seconds, so a wrong message fails the test instead of hanging.
     */
    private fun MainActivity.sync(expected: String) {
        findViewById<View>(R.id.sync_button).performClick()
        waitUntil { status() == expected }
    }

    /**
     * Reads the note list: each child of notes_container is taken as a LinearLayout whose first
     * child is the title TextView, and a row of another shape fails the cast.
     */
    private fun MainActivity.titles(): List<String> {
        val container = findViewById<LinearLayout>(R.id.notes_container)
        return (0 until container.childCount).map { ((container.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString() }
    }

    @Test
    fun syncButtonAsksForTheSettingsFirstWithTheAccountEmail() {
        // The email stored by the account sign-in should prefill the sync settings: the dialog is
        // expected to show the default server URL, that email and an empty password.
        context.getSharedPreferences(OAuthService.PREFERENCES, Context.MODE_PRIVATE).edit().putString(OAuthService.KEY_EMAIL, DavTestServer.EMAIL).commit()
        NoteRecord(title = "First").also(store::save)
        val main = main()
        main.findViewById<View>(R.id.sync_button).performClick()
        val settings = latestDialog()
        assertEquals(string(R.string.sync_settings), settings.title())
        assertEquals(listOf("https://sync.example/dav/notes/", DavTestServer.EMAIL, ""), settings.fields().map { it.text.toString() })
        // Fills URL, email and password in the dialog's field order and presses the positive
        // button; the three values must then be saved under the dav_ keys.
        settings.submit(dav.url, DavTestServer.EMAIL, DavTestServer.PASSWORD)
        val saved = context.getSharedPreferences("notes_sync", Context.MODE_PRIVATE)
        assertEquals(listOf(dav.url, DavTestServer.EMAIL, DavTestServer.PASSWORD), listOf("dav_url", "dav_email", "dav_password").map { saved.getString(it, null) })
        main.sync(string(R.string.sync_complete))
        assertTrue(dav.notes().single().contains("SUMMARY:First"))
    }

    @Test
    fun twoInstallsExchangeNotesEditsTrashDeletionsAndLocks() {
        // The first install gets a master key and an encrypted, locked Vault category before any
        // sync, so Beta's text is expected to leave encrypted.
        val key = EncryptedNoteCrypto.generateKey()
        EncryptedNoteCrypto.saveMasterKey(context, key)
        store.setCategorySecurity("Vault", locked = true, encrypted = true)
        val alpha = NoteRecord(title = "Alpha", body = "first").also(store::save)
        val beta = NoteRecord(title = "Beta", body = "secret", category = "Vault").also(store::save)
        val gamma = NoteRecord(title = "Gamma").also(store::save)
        // Gamma goes to the trash before the first sync, so the server is expected to hold all
        // three notes, the trashed one included.
        store.moveToTrash(gamma.id)
        account()
        val main = main()
        main.sync(string(R.string.sync_complete))
        assertEquals(3, dav.notes().size)
        // The note of the encrypted category travels encrypted.
        assertTrue(dav.notes().none { it.contains("Beta") || it.contains("secret") })

        // The second install has its own NotesStore and the same master key, and syncs by calling
        // DavSyncService directly rather than through an activity.
        val other = OtherDevice(context, "b")
        EncryptedNoteCrypto.saveMasterKey(other, key)
        val otherStore = NotesStore(other)
        DavSyncService.sync(other, otherStore, dav.url, DavTestServer.EMAIL, DavTestServer.PASSWORD)
        // Beta arrives still encrypted: its title field decrypts with the shared key to the title
        // and body joined by a newline.
        assertEquals("Beta\nsecret", EncryptedNoteCrypto.decrypt(otherStore.findByUid(beta.uid)!!.title, key))
        assertTrue(otherStore.findByUid(gamma.uid)!!.deleted)
        assertTrue(otherStore.isCategoryLocked("Vault"))

        // The new body holds a backslash, a semicolon and a comma, the characters iCalendar
        // escapes in text values, so this checks that they survive the round trip unchanged.
        otherStore.save(otherStore.findByUid(alpha.uid)!!.apply { body = "changed on b in C:\\new;dir,x" })
        // Gamma is deleted permanently on the second install and is expected to reach the first
        // install as a permanent deletion, not stay in its trash.
        otherStore.deleteForever(otherStore.findByUid(gamma.uid)!!.id)
        val delta = NoteRecord(title = "Delta").also(otherStore::save)
        otherStore.setCategorySecurity("Work", locked = true, encrypted = false)
        DavSyncService.sync(other, otherStore, dav.url, DavTestServer.EMAIL, DavTestServer.PASSWORD)

        // The first install syncs through its button again, and its list is expected to show the
        // new note and the edited one.
        main.sync(string(R.string.sync_complete))
        assertEquals("changed on b in C:\\new;dir,x", store.findByUid(alpha.uid)!!.body)
        assertTrue(store.findByUid(gamma.uid)!!.permanentlyDeleted)
        assertTrue(store.isCategoryLocked("Work"))
        assertTrue(main.titles().containsAll(listOf("Delta", "Alpha")))
        assertEquals("Delta", store.findByUid(delta.uid)!!.title)
    }

    @Test
    fun syncReportsFailuresCancelsAndShowsAServerEncryptedWithAnotherKey() {
        NoteRecord(title = "One").also(store::save)
        // An http URL is expected to be refused with the HTTPS message; then a wrong password
        // reaches the server, and the 401 answer to the PROPFIND is shown.
        account(url = dav.url.replace("https:", "http:"))
        val main = main()
        main.sync(string(R.string.sync_failed, "Enter a valid HTTPS DAV URL."))
        account(password = "wrong")
        main.sync(string(R.string.sync_failed, "PROPFIND failed: HTTP 401 Unauthorized"))

        account()
        val button = main.findViewById<View>(R.id.sync_button)
        // A second click while the sync runs is a cancel: the status reads cancelling at once and
        // cancelled once the background work stops.
        button.performClick()
        button.performClick()
        assertEquals(string(R.string.sync_cancelling), main.status())
        waitUntil { main.status() == string(R.string.sync_cancelled) }

        // A server note encrypted with a freshly generated key that this install does not hold
        // should stop the sync with the encryption-changed dialog and a failed status, and the
        // note must not be imported.
        dav.putNote("foreign", EncryptedNoteCrypto.encrypt("Foreign", EncryptedNoteCrypto.generateKey()), "", System.currentTimeMillis())
        button.performClick()
        waitUntil { dialogShows(string(R.string.sync_server_encryption_changed)) }
        assertTrue(main.status().startsWith(string(R.string.sync_failed, "")))
        assertTrue(store.findByUid("foreign") == null)
    }

    @Test
    fun autoSyncRunsAfterSavingOnlyWhenSwitchedOnAndTheMainScreenRefreshes() {
        account()
        val main = main()
        // Saves one note through a freshly created editor with an empty intent, as a user would
        // after typing.
        fun save(text: String) {
            val editor = Robolectric.buildActivity(NoteEditorActivity::class.java, Intent(context, NoteEditorActivity::class.java)).setup().get()
            editor.findViewById<EditText>(R.id.note_text).setText(text)
            editor.findViewById<View>(R.id.save_note_button).performClick()
        }
        // Auto sync starts switched off, so half a second after a save the server must still be
        // empty.
        save("Quiet")
        Thread.sleep(500)
        assertTrue(dav.notes().isEmpty())

        // Clicking the preference flips the auto_sync_enabled switch on.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        (settings.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment)
            .findPreference<Preference>("auto_sync_enabled")!!.performClick()
        // The server note is put first, so the auto sync that follows saving Loud should pull it
        // into the main list; the server then holds Quiet, Loud and the server note.
        dav.putNote("from-server", "From the server", "", System.currentTimeMillis())
        save("Loud")
        waitUntil { main.titles().contains("From the server") }
        assertEquals(3, dav.notes().size)

        // With a foreign-key note on the server, the auto sync after saving Third is expected to
        // show the dialog and not finish, so Third is not both listed and uploaded.
        dav.putNote("foreign", EncryptedNoteCrypto.encrypt("Foreign", EncryptedNoteCrypto.generateKey()), "", System.currentTimeMillis())
        save("Third")
        waitUntil { dialogShows(string(R.string.sync_server_encryption_changed)) }
        assertFalse(main.titles().contains("Third") && dav.notes().any { it.contains("Third") })
    }
}
