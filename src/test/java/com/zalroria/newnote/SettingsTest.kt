/*
 * Tests SettingsActivity's SettingsFragment under Robolectric: the encryption key options behind
 * the PIN, sharing a key by QR code, clipboard and file, JSON export and import through a folder
 * provider, the theme and language preferences, and the legacy path picker. openSettings builds
 * the activity before each test and keeps its controller so lifecycle changes can be driven later.
 * System pickers are played by pick, which answers the last started-for-result request through the
 * activity result registry, so each test taps the preference first and picks afterwards. Rekeys
 * run off the main thread, so tests wait for the batch summary message rather than asserting right
 * after the click.
 */
package com.zalroria.newnote

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Supplies the key files and export folders; they are deleted after each test.
     */
    @get:Rule
    val temporary = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val store = NotesStore(context)
    private lateinit var controller: ActivityController<SettingsActivity>
    private lateinit var activity: SettingsActivity
    private lateinit var fragment: SettingsFragment

    @Before
    fun openSettings() {
        withoutBiometricHardware()
        // The controller is stored so later steps can recreate or destroy this same activity.
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { controller = it }.get()
        // Looks the fragment up by its container id. The cast fails if another fragment sits
        // there.
        fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_other_settings) as SettingsFragment
    }

    private fun tap(key: String) {
        fragment.findPreference<Preference>(key)!!.performClick()
        // Runs the queued main-looper work, so any dialog opened by the click exists before
        // latestDialog reads it.
        idle()
    }

    /** Opens the encryption key options after the PIN and picks one. */
    private fun keyOption(option: Int) {
        tap("offline_encryption_keys")
        // The key options sit behind the PIN, so enterPin must come before choosing an option.
        enterPin()
        latestDialog().choose(string(option))
    }

    private fun waitForMessage(text: String) = waitUntil { latestDialog().message() == text }

    /** Plays the system picker: answers the activity the fragment started with this result. */
    private fun pick(result: Intent?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        // A null result stands for a cancelled picker: RESULT_CANCELED with no data. Anything else
        // is RESULT_OK with the given intent.
        activity.activityResultRegistry.dispatchResult(request.requestCode, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        idle()
    }

    private fun lockedNote(): NoteRecord {
        // The category is locked but not encrypted, so its only note is stored as plain text until
        // a rekey runs.
        store.setCategorySecurity("Safe", locked = true, encrypted = false)
        return NoteRecord(title = "Safe note", body = "inside", category = "Safe").also(store::save)
    }

    private fun decrypts(note: NoteRecord, key: ByteArray): Boolean =
        runCatching { EncryptedNoteCrypto.decrypt(store.getNoteById(note.id)!!.title, key) == "Safe note\ninside" }.getOrDefault(false)

    @Test
    fun passwordOrGeneratedKeyRekeysLockedCategoriesAndAnEmptyOneTurnsEncryptionOff() {
        val note = lockedNote()
        keyOption(R.string.encryption_guide)
        assertEquals(string(R.string.encryption_guide_message), latestDialog().message())

        keyOption(R.string.encryption_use_password)
        // A 33-character password is rejected with a toast, and no rekey starts.
        latestDialog().submit("x".repeat(33))
        assertTrue(toastShown(R.string.encryption_password_invalid))

        keyOption(R.string.encryption_use_password)
        latestDialog().submit("first pass")
        // Waits for the summary formatted with the counts 1, 0, 0 for the single note in Safe. The
        // note then decrypts under the key derived from the password, and the category is marked
        // encrypted.
        waitForMessage(string(R.string.encryption_batch_summary, 1, 0, 0))
        assertTrue(decrypts(note, EncryptedNoteCrypto.passwordToKey("first pass")))
        assertTrue(store.isCategoryEncrypted("Safe"))

        keyOption(R.string.encryption_use_password)
        val dialog = latestDialog()
        // The generate button fills the password field with a new key text that carries
        // KEY_PREFIX.
        dialog.window!!.decorView.all(Button::class.java).single { it.text == string(R.string.encryption_generate_key) }.performClick()
        val generated = dialog.fields().single().text.toString()
        assertTrue(generated.startsWith(EncryptedNoteCrypto.KEY_PREFIX))
        dialog.click()
        // Because a key is already in use, replacing it needs a second confirmation.
        assertEquals(string(R.string.encryption_key_confirm_replace), latestDialog().message())
        latestDialog().click()
        waitForMessage(string(R.string.encryption_batch_summary, 1, 0, 0))
        assertTrue(decrypts(note, EncryptedNoteCrypto.decodeKey(generated)))
        // After the rekey only the generated key opens the note; the earlier password key no
        // longer does.
        assertFalse(decrypts(note, EncryptedNoteCrypto.passwordToKey("first pass")))

        keyOption(R.string.encryption_use_password)
        // An empty password turns encryption off after a confirmation: the title is stored in
        // plain text again, the master key is removed and the category is no longer encrypted.
        latestDialog().submit("")
        assertEquals(string(R.string.encryption_disable_confirmation), latestDialog().message())
        latestDialog().click()
        waitForMessage(string(R.string.encryption_batch_summary, 1, 0, 0))
        assertEquals("Safe note", store.getNoteById(note.id)!!.title)
        assertNull(EncryptedNoteCrypto.loadMasterKey(context))
        assertFalse(store.isCategoryEncrypted("Safe"))

        // Closed while the rekey runs, the screen takes its progress dialog with it.
        keyOption(R.string.encryption_use_password)
        // Sets the text and clicks the positive button directly instead of using submit, so that
        // only the click runs and the looper can be stepped one task at a time.
        latestDialog().fields().single().setText("second pass")
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the button's click alone, so the worker's result stays queued.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val progress = latestDialog()
        // Destroying the screen dismisses the progress dialog. The rekey still completes, so the
        // test polls until the new key opens the note and a master key is saved.
        controller.pause().stop().destroy()
        assertFalse(progress.isShowing)
        waitUntil { decrypts(note, EncryptedNoteCrypto.passwordToKey("second pass")) && EncryptedNoteCrypto.loadMasterKey(context) != null }
    }

    @Test
    fun shareKeyAsQrCodeTextCopyAndFileThenImportAKeyFile() {
        val note = lockedNote()
        val key = EncryptedNoteCrypto.generateKey()
        val keyText = EncryptedNoteCrypto.encodeKeyFile(key)
        // The saved master key is the one the share dialog shows.
        EncryptedNoteCrypto.saveMasterKey(context, key)
        keyOption(R.string.encryption_share_key)
        val share = latestDialog()
        // The QR image is the ImageView whose content description matches the share option's
        // string.
        val bitmap = (share.window!!.decorView.all(ImageView::class.java).single { it.contentDescription == string(R.string.encryption_share_key) }.drawable as BitmapDrawable).bitmap
        // Copies the bitmap into an ARGB int array, which is the input RGBLuminanceSource takes.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // A generated image, not a photo: read as a pure barcode.
        val decoded = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)
        ).text
        assertEquals(keyText, decoded)
        // The QR code and the text field both carry the exact key file text.
        assertEquals(keyText, share.fields().single().text.toString())
        share.window!!.decorView.all(Button::class.java).single { it.text == string(R.string.encryption_copy_key) }.performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(keyText, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(toastShown(R.string.encryption_key_copied))
        share.window!!.decorView.all(Button::class.java).single { it.text == string(R.string.encryption_export_key) }.performClick()
        val exported = temporary.newFile("encrypt.key")
        // Answers the export picker with a file URI; the key text must be written into that file.
        pick(Intent().setData(Uri.fromFile(exported)))
        assertEquals(keyText, exported.readText())
        assertTrue(toastShown(R.string.encryption_key_exported))

        val bad = temporary.newFile("bad.key").apply { writeText("not a key") }
        keyOption(R.string.encryption_use_password)
        // The neutral button of the password dialog starts importing a key file.
        latestDialog().click(DialogInterface.BUTTON_NEUTRAL)
        pick(Intent().setData(Uri.fromFile(bad)))
        // A file that is not valid key text only produces the invalid-key toast.
        assertTrue(toastShown(R.string.encryption_key_invalid))

        val other = EncryptedNoteCrypto.generateKey()
        val good = temporary.newFile("other.key").apply { writeText(EncryptedNoteCrypto.encodeKeyFile(other)) }
        keyOption(R.string.encryption_use_password)
        latestDialog().click(DialogInterface.BUTTON_NEUTRAL)
        pick(Intent().setData(Uri.fromFile(good)))
        // For a valid file, the replace confirmation is accepted, and the rekey then uses the
        // imported key.
        latestDialog().click()
        waitForMessage(string(R.string.encryption_batch_summary, 1, 0, 0))
        assertTrue(decrypts(note, other))
    }

    @Test
    fun exportAsksForThePinWritesJsonIntoTheChosenFolderAndImportReadsItBack() {
        lockedNote()
        // One note in the locked Safe category and one loose note, so the export should hold two
        // notes.
        NoteRecord(title = "Loose", body = "end").also(store::save)
        tap("export_notes_json")
        enterPin()
        val folder = temporary.newFolder("exports")
        // share exposes the temporary folder as a document tree URI. The read and write grant
        // flags go with the picked result.
        val tree = FolderDocumentsProvider.share(folder)
        pick(Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        assertTrue(toastShown(R.string.export_notes_success))
        val file = folder.listFiles()!!.single()
        // The name must be Notes-, then eight digits, a dash, six digits and .json.
        assertTrue(file.name.matches(Regex("Notes-\\d{8}-\\d{6}\\.json")))
        val json = JSONObject(file.readText())
        assertEquals("zalroria-notes", json.getString("format"))
        assertTrue(json.getJSONArray("categories").getJSONObject(0).getBoolean("locked"))
        assertEquals(2, json.getJSONArray("notes").length())

        // Import into a fresh store: a file of another format changes nothing.
        context.deleteDatabase("notes.db")
        val other = temporary.newFile("other.json").apply { writeText("""{"format":"something-else","notes":[{"title":"x"}]}""") }
        tap("import_notes_json")
        pick(Intent().setData(Uri.fromFile(other)))
        assertTrue(toastShown(R.string.import_notes_failed))
        // A file with another format value is rejected, and the store stays empty.
        assertTrue(NotesStore(context).getAllIncludingTrash().isEmpty())
        tap("import_notes_json")
        pick(Intent().setData(Uri.fromFile(file)))
        assertTrue(toastShown(R.string.import_notes_success))
        // A new NotesStore instance reads what the import wrote, including the lock on Safe.
        val imported = NotesStore(context)
        assertEquals(setOf("Safe note", "Loose"), imported.getNotes().map { it.title }.toSet())
        assertTrue(imported.isCategoryLocked("Safe"))

        // Recreated while the picker is open, the screen has lost the prepared text: no empty file, no success.
        tap("export_notes_json")
        enterPin()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request is answered on the recreated activity's registry with the old request code.
        // The folder still holds only the first export, and the failure toast shows.
        controller.recreate()
        controller.get().activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(tree))
        idle()
        assertEquals(1, folder.listFiles()!!.size)
        assertTrue(toastShown(R.string.export_notes_failed))
    }

    @Test
    fun themeSwitchAndLanguageChoice() {
        tap("force_white_theme")
        // Each tap toggles the preference, switching the default night mode between MODE_NIGHT_NO
        // and MODE_NIGHT_FOLLOW_SYSTEM.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        tap("force_white_theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        assertTrue(AppPreferences.isEnglish(context))
        tap("app_language")
        latestDialog().choose("Tiếng Việt")
        // After the language is picked, activities built from then on use the translated toolbar
        // titles, as the next two assertions check.
        assertFalse(AppPreferences.isEnglish(context))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Cài đặt", settings.findViewById<Toolbar>(R.id.settings_toolbar).title)
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        assertEquals("Trợ giúp", help.findViewById<Toolbar>(R.id.help_toolbar).title)
    }

    @Test
    fun legacyPathPickerBrowsesFoldersAndPicksAFolderOrAWantedFile() {
        // isSupported reports false in this test environment, yet the picker activity can still be
        // driven directly.
        assertFalse(com.zalroria.legacypathpicker.LegacyPathPicker.isSupported())
        // The storage permissions are granted so the picker can list the external storage folder.
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        @Suppress("DEPRECATION")
        val storage = android.os.Environment.getExternalStorageDirectory()
        File(storage, "Backups/old").mkdirs()
        File(storage, "Backups/notes.json").writeText("{}")
        // photo.png does not have the wanted extension and must be filtered out of the file mode
        // list.
        File(storage, "Backups/photo.png").writeText("")
        val picker = com.zalroria.legacypathpicker.LegacyPathPicker
        fun open(intent: Intent) = Robolectric.buildActivity(com.zalroria.legacypathpicker.LegacyPathPickerActivity::class.java, intent).setup().get()
        fun com.zalroria.legacypathpicker.LegacyPathPickerActivity.entries() =
            findViewById<android.widget.ListView>(com.zalroria.legacypathpicker.R.id.lpp_entries)
        fun com.zalroria.legacypathpicker.LegacyPathPickerActivity.tapEntry(name: String) {
            val list = entries()
            // Adapter items are display names, with folders ending in a slash. first throws if the
            // name is not listed.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(null, position, 0)
        }

        val folders = open(picker.folderIntent(context))
        folders.tapEntry("Backups/")
        // Folder mode lists only subfolders, so both files under Backups are hidden.
        assertEquals(listOf("old/"), (0 until folders.entries().adapter.count).map { folders.entries().adapter.getItem(it) })
        folders.tapEntry("old/")
        folders.findViewById<Button>(com.zalroria.legacypathpicker.R.id.lpp_up).performClick()
        // Going up from old returns to Backups, and select returns that folder's absolute path.
        folders.findViewById<Button>(com.zalroria.legacypathpicker.R.id.lpp_select).performClick()
        assertEquals(File(storage, "Backups").absolutePath, picker.selectedPath(shadowOf(folders).resultIntent))

        val files = open(picker.fileIntent(context, extensions = arrayOf("json")))
        files.tapEntry("Backups/")
        // File mode lists folders first, then only files with a wanted extension; the png file is
        // left out.
        assertEquals(listOf("old/", "notes.json"), (0 until files.entries().adapter.count).map { files.entries().adapter.getItem(it) })
        files.tapEntry("notes.json")
        assertEquals(File(storage, "Backups/notes.json").absolutePath, picker.selectedPath(shadowOf(files).resultIntent))
        // A null result intent gives a null path.
        assertNull(picker.selectedPath(null))
    }
}
