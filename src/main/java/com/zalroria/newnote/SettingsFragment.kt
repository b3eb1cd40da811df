/*
 * Builds the app's settings screen and runs the actions behind its entries: language choice,
 * offline note encryption keys, JSON export and import of notes, the biometric lock switch, and
 * reapplying night mode when force_white_theme changes. Every file chooser is an Activity Result
 * launcher created with the fragment. A click handler first stores what the result will need in
 * exportJson or pendingEncryptionKeyFile, then launches a chooser, and the result callback writes
 * or reads the file. Each chooser has a LegacyPathPicker route, used when isSupported() is true,
 * and a Storage Access Framework route otherwise. Key changes and key removal run on a plain
 * worker thread behind a cancellable ProgressDialog and report back on the UI thread.
 */
package com.zalroria.newnote

import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.documentfile.provider.DocumentFile
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.zalroria.legacypathpicker.LegacyPathPicker
import huynguyen.hlibs.android.dialog.LanguageSelectorDialog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

/**
 * Settings screen that also listens for shared preference changes; the listener is attached only
 * between onResume and onPause, so onSharedPreferenceChanged does not see changes made while the
 * screen is paused.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private companion object {
        /**
         * Preference keys looked up with findPreference in R.xml.settings_preferences;
         * enableBiometricLock also writes KEY_BIOMETRIC_LOCK straight into shared preferences, so
         * that key is a stored value name too.
         */
        const val KEY_LANGUAGE = "app_language"
        const val KEY_ENCRYPTION_SETUP = "offline_encryption_keys"
        const val KEY_EXPORT = "export_notes_json"
        const val KEY_IMPORT = "import_notes_json"
        const val KEY_BIOMETRIC_LOCK = "biometric_lock_enabled"
        const val KEY_FORCE_WHITE_THEME = "force_white_theme"
    }

    /**
     * JSON text built by createExport and consumed when pickExportFolder returns; it lives only in
     * memory, so it is null if the process was recreated while the picker was open.
     */
    private var exportJson: String? = null
    /**
     * Encoded key text shown by showShareKey and written by the two key-export launchers; every
     * close, cancel and export result sets it back to null, which also stops further exports
     * through launchEncryptionKeyExport.
     */
    private var pendingEncryptionKeyFile: String? = null
    /**
     * Most recent rotation or removal progress dialog, kept so onDestroy can dismiss it.
     */
    private var encryptionProgress: ProgressDialog? = null

    /**
     * Launchers are property initializers so they are registered before the fragment is created,
     * as the Activity Result API requires. This one receives the chosen export folder: the legacy
     * route gets a filesystem path and writes a File, the other route gets a document tree Uri.
     */
    private val pickExportFolder = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                val data = result.data ?: return@registerForActivityResult
                if (LegacyPathPicker.isSupported()) {
                    // A missing path or a null exportJson ends the callback silently, without a
                    // toast.
                    val path = LegacyPathPicker.selectedPath(data) ?: return@registerForActivityResult
                    val file = File(path, exportFileName())
                    file.writeText(exportJson ?: return@registerForActivityResult, Charsets.UTF_8)
                    toast(R.string.export_notes_success)
                } else {
                    val treeUri = data.data ?: return@registerForActivityResult
                    // takePersistableUriPermission accepts only the read and write grant bits, so
                    // every other intent flag is masked off before the call.
                    val flags = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    requireContext().contentResolver.takePersistableUriPermission(treeUri, flags)
                    val folder = DocumentFile.fromTreeUri(requireContext(), treeUri)
                    // An export lost with a recreated process fails here instead of leaving an
                    // empty file.
                    exportJson ?: error("No export prepared")
                    // Any error call or exception in this block lands in the catch below and shows
                    // the export failure toast.
                    val file = folder?.createFile("application/json", exportFileName()) ?: error("Cannot create JSON file")
                    // writeExport catches its own failures and shows its own success or failure
                    // toast.
                    writeExport(file.uri)
                }
            } catch (_: Exception) { toast(R.string.export_notes_failed) }
        }
    }

    /**
     * Legacy import route: the chosen file is read whole as UTF-8 and handed to importJson.
     */
    private val pickImportFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val path = LegacyPathPicker.selectedPath(result.data) ?: return@registerForActivityResult
            try { importJson(File(path).readText(Charsets.UTF_8)) } catch (_: Exception) { toast(R.string.import_notes_failed) }
        }
    }

    /**
     * Storage Access Framework import route; a null Uri means the user backed out, and nothing
     * happens.
     */
    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) readImport(uri)
    }

    /**
     * Legacy route for reading a key file; read or decode failures show the invalid-key toast.
     */
    private val importEncryptionKeyLegacy = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val path = LegacyPathPicker.selectedPath(result.data) ?: return@registerForActivityResult
            try { importEncryptionKey(File(path).readText(Charsets.UTF_8)) } catch (_: Exception) {
                toast(R.string.encryption_key_invalid)
            }
        }
    }
    /**
     * Document route for reading a key file; a null stream is turned into an exception, so it also
     * ends in the invalid-key toast.
     */
    private val importEncryptionKeyDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            try {
                val contents = requireContext().contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    ?: throw IllegalArgumentException("Cannot read key")
                importEncryptionKey(contents)
            } catch (_: Exception) { toast(R.string.encryption_key_invalid) }
        }
    }

    /**
     * Legacy key export writes pendingEncryptionKeyFile as encrypt.key into the chosen folder; the
     * pending text is cleared on success, failure and cancel alike, so it is not held after the
     * picker closes.
     */
    private val exportEncryptionKeyLegacy = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val path = LegacyPathPicker.selectedPath(result.data) ?: return@registerForActivityResult
            try {
                val contents = pendingEncryptionKeyFile
                if (contents != null) {
                    File(path, "encrypt.key").writeText(contents, Charsets.UTF_8)
                    toast(R.string.encryption_key_exported)
                }
            } catch (_: Exception) { toast(R.string.encryption_key_export_failed) }
            finally { pendingEncryptionKeyFile = null }
        } else pendingEncryptionKeyFile = null
    }
    /**
     * Document key export writes into the file the user created; a null Uri means cancel, and the
     * finally block clears the pending text in every case.
     */
    private val exportEncryptionKeyDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        try {
            if (uri != null) {
                val contents = pendingEncryptionKeyFile
                if (contents != null) {
                    requireContext().contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use { it.write(contents) }
                        ?: error("Cannot write key")
                    toast(R.string.encryption_key_exported)
                }
            }
        } catch (_: Exception) { toast(R.string.encryption_key_export_failed) }
        finally { pendingEncryptionKeyFile = null }
    }

    /**
     * The file name and mode are set before setPreferencesFromResource, so the inflated
     * preferences use the lunar_preferences file, the same file that startKeyRotation reads
     * directly.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "lunar_preferences"
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)
        findPreference<Preference>(KEY_LANGUAGE)?.setOnPreferenceClickListener {
            LanguageSelectorDialog.show(requireActivity().supportFragmentManager)
            true
        }
        // Encryption setup opens only after category authentication. A loadable pending master key
        // goes straight to startKeyRotation with alreadyPending set, so it is not saved again and
        // is kept if that run fails; a load error counts as no pending key.
        findPreference<Preference>(KEY_ENCRYPTION_SETUP)?.setOnPreferenceClickListener {
            BiometricAuth.authenticateCategory(
                requireActivity(),
                R.string.offline_encryption_title,
                onSuccess = {
                    val pending = try { EncryptedNoteCrypto.loadPendingMasterKey(requireContext()) } catch (_: Exception) { null }
                    if (pending != null) startKeyRotation(pending, R.string.encryption_key_imported, alreadyPending = true)
                    else showEncryptionKeyOptions()
                },
                onError = { message -> if (isAdded) Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show() },
            )
            true
        }
        findPreference<Preference>(KEY_EXPORT)?.setOnPreferenceClickListener {
            exportNotes()
            true
        }
        findPreference<Preference>(KEY_IMPORT)?.setOnPreferenceClickListener {
            // The legacy picker is limited to json files; the document picker accepts JSON and
            // plain text MIME types.
            if (LegacyPathPicker.isSupported()) pickImportFile.launch(LegacyPathPicker.fileIntent(requireContext(), extensions = arrayOf("json")))
            else openDocument.launch(arrayOf("application/json", "text/json", "text/plain"))
            true
        }
        // Turning the lock off is accepted at once. Turning it on returns false, which leaves the
        // switch unchanged; enableBiometricLock stores the value and checks the switch only after
        // authentication succeeds.
        findPreference<SwitchPreferenceCompat>(KEY_BIOMETRIC_LOCK)?.setOnPreferenceChangeListener { preference, newValue ->
            if (newValue != true) true else {
                enableBiometricLock(preference as SwitchPreferenceCompat)
                false
            }
        }
    }

    /**
     * Item positions map to actions in order: 0 shows the guide, 1 takes a password or pasted key,
     * and 2 shares the current key.
     */
    private fun showEncryptionKeyOptions() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.encryption_key_choices)
            .setItems(arrayOf(
                getString(R.string.encryption_guide),
                getString(R.string.encryption_use_password),
                getString(R.string.encryption_share_key),
            )) { _, which ->
                when (which) {
                    0 -> showEncryptionGuide()
                    1 -> promptEncryptionPassword()
                    2 -> shareCurrentEncryptionKey()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showEncryptionGuide() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.encryption_guide_title)
            .setMessage(R.string.encryption_guide_message)
            .setPositiveButton(R.string.close, null)
            .show()
    }

    /**
     * Runs continueAction directly when no master key can be loaded, including when loading
     * throws; otherwise it asks before the existing key is replaced.
     */
    private fun confirmKeyReplacement(continueAction: () -> Unit) {
        val existing = try { EncryptedNoteCrypto.loadMasterKey(requireContext()) } catch (_: Exception) { null }
        if (existing == null) continueAction() else AlertDialog.Builder(requireContext())
            .setMessage(R.string.encryption_key_confirm_replace)
            .setPositiveButton(R.string.continue_label) { _, _ -> continueAction() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The dialog accepts a password, pasted key-file text, or nothing. An empty value asks to turn
     * encryption off and leads to decryptAllThenDeleteKey. Text starting with the key-file prefix
     * is decoded as a key, and anything else is turned into a key by passwordToKey.
     */
    private fun promptEncryptionPassword() {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.encryption_password_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are dp converted to pixels by dp().
            setPadding(dp(16), dp(8), dp(16), 0)
            addView(TextView(context).apply { setText(R.string.encryption_text_key_help) })
            addView(input)
            addView(android.widget.Button(context).apply {
                setText(R.string.encryption_generate_key)
                setOnClickListener {
                    // The raw generated key is wiped once its encoded text is in the field; the
                    // field text itself stays until the dialog saves or imports.
                    val key = EncryptedNoteCrypto.generateKey()
                    try { input.setText(EncryptedNoteCrypto.encodeKeyFile(key)) } finally { key.fill(0) }
                }
            })
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.encryption_use_password)
            .setView(androidx.core.widget.NestedScrollView(requireContext()).apply { addView(content) })
            .setPositiveButton(R.string.save) { _, _ ->
                val value = input.text.toString()
                if (value.isEmpty()) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.encryption_disable_title)
                        .setMessage(R.string.encryption_disable_confirmation)
                        .setPositiveButton(R.string.encryption_disable_confirm) { _, _ -> decryptAllThenDeleteKey() }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                } else {
                    try {
                        val key = if (value.startsWith("ZALRORIA-KEY-V1:BASE64:"))
                            EncryptedNoteCrypto.decodeKey(value)
                        else EncryptedNoteCrypto.passwordToKey(value)
                        // An invalid key text or password surfaces as IllegalArgumentException and
                        // shows the invalid-password toast; other exception types are not caught
                        // here.
                        confirmKeyReplacement { storeEncryptionKey(key, R.string.encryption_password_key_saved) }
                    } catch (_: IllegalArgumentException) {
                        toast(R.string.encryption_password_invalid)
                    }
                }
                // The field is cleared after each save, so the typed secret does not stay in the
                // view.
                input.text?.clear()
            }
            .setNeutralButton(R.string.encryption_import_key) { _, _ -> input.text?.clear(); beginEncryptionKeyImport() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Starts a fresh rotation: the key is not yet stored, so startKeyRotation saves it as the
     * pending key first.
     */
    private fun storeEncryptionKey(key: ByteArray, savedMessage: Int = R.string.encryption_key_imported) {
        startKeyRotation(key, savedMessage, alreadyPending = false)
    }

    /**
     * Re-encrypts locked categories with key on a worker thread. The key is promoted to master
     * only when no note failed and the user did not cancel. It is first saved as pending unless
     * alreadyPending, so an interrupted run leaves it for the next setup click. The caller's key
     * array is zeroed at the end, so callers must not use it afterwards.
     */
    private fun startKeyRotation(key: ByteArray, savedMessage: Int, alreadyPending: Boolean) {
        val activity = requireActivity()
        val appContext = activity.applicationContext
        val store = NotesStore(appContext)
        // The locked set is read once and reused after the worker finishes, so categories locked
        // during the run are not relocked at the end.
        val lockedCategories = store.getLockedCategories().toSet()
        // Each locked category is locked through App before any note is touched.
        lockedCategories.forEach { (activity.application as App).lockCategory(it) }
        // Set by the dialog's cancel button and read by rekeyLockedCategories on the worker
        // thread.
        val cancelled = java.util.concurrent.atomic.AtomicBoolean(false)
        val progress = ProgressDialog(requireContext()).apply {
            setTitle(R.string.offline_encryption_title)
            setMessage(getString(R.string.encryption_preparing))
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // Back presses and outside taps cannot dismiss the dialog; only its cancel button
            // stops the run.
            setCancelable(false)
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ -> cancelled.set(true) }
            show()
        }.also { encryptionProgress = it }
        Thread {
            var summary = NoteEncryptionSummary(0, 0, 0, 0, 0)
            var committed = false
            try {
                var rekeyed = false
                try {
                    if (!alreadyPending) EncryptedNoteCrypto.savePendingMasterKey(appContext, key)
                    // The sync_key_mismatch flag from the same preference file is passed through
                    // as allowMismatched.
                    val allowMismatched = appContext.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)
                        .getBoolean("sync_key_mismatch", false)
                    summary = NoteEncryptionOperations.rekeyLockedCategories(appContext, store, lockedCategories, key, cancelled, allowMismatched) { done, total ->
                        activity.runOnUiThread {
                            if (isAdded && !activity.isFinishing) progress.setMessage(getString(R.string.encryption_progress, done, total))
                        }
                    }
                    // Example: 10 notes with 9 succeeded and 1 failed gives rekeyed false. A
                    // freshly saved pending key is deleted, and the summary shows the
                    // migration-failed dialog.
                    rekeyed = !summary.cancelled && summary.failed == 0
                    if (rekeyed) {
                        EncryptedNoteCrypto.promotePendingMasterKey(appContext)
                        committed = true
                    } else if (!alreadyPending) {
                        // Only a key saved by this run is deleted; a resumed pending key survives
                        // a failed run, so the next setup click retries it.
                        EncryptedNoteCrypto.deletePendingMasterKey(appContext)
                    }
                } catch (_: Exception) {
                    // A failure without any failed note still has to be reported as failed.
                    if (!alreadyPending && !rekeyed) EncryptedNoteCrypto.deletePendingMasterKey(appContext)
                    if (summary.failed == 0) summary = summary.copy(failed = 1)
                }
            } finally {
                // Runs even when an exception escapes, so the raw key bytes are always zeroed
                // before the result is posted.
                key.fill(0)
            }
            // The result is delivered on the UI thread; the dialog is dismissed first, and nothing
            // else is shown if the fragment is gone.
            activity.runOnUiThread {
                progress.dismiss()
                if (!isAdded || activity.isFinishing) return@runOnUiThread
                if (committed) {
                    // After a commit, the same categories are locked again through App.
                    lockedCategories.forEach { (activity.application as App).lockCategory(it) }
                    toast(savedMessage)
                }
                showEncryptionSummary(summary, committed)
            }
        }.start()
    }

    /**
     * Picks one title and message: a cancelled run wins, a committed run shows the succeeded,
     * failed and skipped counts, and anything else is reported as a key migration failure.
     */
    private fun showEncryptionSummary(summary: NoteEncryptionSummary, committed: Boolean) {
        val message = when {
            summary.cancelled -> getString(R.string.encryption_batch_cancelled)
            committed -> getString(R.string.encryption_batch_summary, summary.succeeded, summary.failed, summary.skipped)
            else -> getString(R.string.encryption_key_migration_failed)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(when { summary.cancelled -> R.string.encryption_operation_cancelled; committed -> R.string.encryption_operation_complete; else -> R.string.encryption_key_migration_failed })
            .setMessage(message)
            .setPositiveButton(R.string.close, null)
            .show()
    }

    /**
     * Asks for confirmation before starting decryptAllThenDeleteKey.
     */
    private fun confirmDeleteEncryptionKey() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.encryption_delete_key)
            .setMessage(R.string.encryption_delete_key_confirmation)
            .setPositiveButton(R.string.encryption_delete_key) { _, _ -> decryptAllThenDeleteKey() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Decrypts every note on a worker thread and deletes all keys only when the run was neither
     * cancelled nor had failures; otherwise the keys stay in place.
     */
    private fun decryptAllThenDeleteKey() {
        val activity = requireActivity()
        val appContext = activity.applicationContext
        val store = NotesStore(appContext)
        // Locked categories are locked through App before decrypting starts.
        store.getLockedCategories().forEach { (activity.application as App).lockCategory(it) }
        val cancelled = java.util.concurrent.atomic.AtomicBoolean(false)
        val progress = ProgressDialog(requireContext()).apply {
            setTitle(R.string.encryption_delete_key)
            setMessage(getString(R.string.encryption_preparing))
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setCancelable(false)
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ -> cancelled.set(true) }
            show()
        }.also { encryptionProgress = it }
        Thread {
            val summary = NoteEncryptionOperations.decryptAll(appContext, store, cancelled) { done, total ->
                activity.runOnUiThread { if (isAdded && !activity.isFinishing) progress.setMessage(getString(R.string.encryption_progress, done, total)) }
            }
            // committed is false here in two ways. When deleteAllKeys throws, the separate
            // delete-failed dialog below is shown; cancelled or failing runs go to
            // showEncryptionSummary instead.
            val committed = if (!summary.cancelled && summary.failed == 0) {
                try {
                    EncryptedNoteCrypto.deleteAllKeys(appContext)
                    true
                } catch (_: Exception) { false }
            } else false
            activity.runOnUiThread {
                progress.dismiss()
                if (!isAdded || activity.isFinishing) return@runOnUiThread
                // After a removal, the locked categories are read again from the store and locked
                // through App.
                if (committed) store.getLockedCategories().forEach { (requireActivity().application as App).lockCategory(it) }
                if (!committed && !summary.cancelled && summary.failed == 0) AlertDialog.Builder(requireContext())
                    .setTitle(R.string.encryption_delete_key)
                    .setMessage(R.string.encryption_key_delete_failed)
                    .setPositiveButton(R.string.close, null)
                    .show()
                else showEncryptionSummary(summary, committed)
            }
        }.start()
    }

    /**
     * Loads the master key, encodes it as key-file text for sharing and zeros the raw bytes; a
     * missing or unreadable key shows the invalid-key toast.
     */
    private fun shareCurrentEncryptionKey() {
        val key = try { EncryptedNoteCrypto.loadMasterKey(requireContext()) } catch (_: Exception) { null }
        if (key == null) { toast(R.string.encryption_key_invalid); return }
        try { showShareKey(EncryptedNoteCrypto.encodeKeyFile(key)) } finally { key.fill(0) }
    }

    /**
     * Shows the key-file text as a QR code and as selectable text, with copy and export buttons.
     * The text is kept in pendingEncryptionKeyFile so a later export result can write it; Close
     * and cancel clear it.
     */
    private fun showShareKey(keyFile: String) {
        pendingEncryptionKeyFile = keyFile
        val context = requireContext()
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        container.addView(TextView(context).apply {
            text = getString(R.string.encryption_key_ready)
            setPadding(0, 0, 0, dp(8))
        })
        container.addView(android.widget.ImageView(context).apply {
            setImageBitmap(QrCodeEncoder.encode(keyFile))
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240))
            contentDescription = getString(R.string.encryption_share_key)
        })
        container.addView(EditText(context).apply {
            setText(keyFile)
            setTextIsSelectable(true)
            isSingleLine = false
            maxLines = 3
            textSize = 12f
            contentDescription = getString(R.string.encryption_share_key)
        })
        container.addView(Button(context).apply {
            text = getString(R.string.encryption_copy_key)
            setOnClickListener {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip is labelled encrypt.key and holds the full key-file text.
                clipboard.setPrimaryClip(ClipData.newPlainText("encrypt.key", keyFile))
                toast(R.string.encryption_key_copied)
            }
        })
        container.addView(Button(context).apply {
            text = getString(R.string.encryption_export_key)
            setOnClickListener { launchEncryptionKeyExport() }
        })
        AlertDialog.Builder(context)
            .setTitle(R.string.encryption_share_key)
            .setView(container)
            .setPositiveButton(R.string.close) { _, _ -> pendingEncryptionKeyFile = null }
            .setOnCancelListener { pendingEncryptionKeyFile = null }
            .show()
    }

    /**
     * Converts dp to pixels rounded to the nearest whole pixel: at density 2.75, dp(16) is 16 *
     * 2.75 + 0.5 = 44.5, truncated to 44.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Picks the key-file reader: the legacy picker filtered to .key files, or the document picker,
     * whose wildcard type lets files of any type be chosen.
     */
    private fun beginEncryptionKeyImport() {
        when {
            LegacyPathPicker.isSupported() -> importEncryptionKeyLegacy.launch(LegacyPathPicker.fileIntent(requireContext(), extensions = arrayOf("key")))
            else -> importEncryptionKeyDocument.launch(arrayOf("application/octet-stream", "text/plain", "*/*"))
        }
    }

    /**
     * Text that decodeKey rejects shows the invalid-key toast; a valid key goes through the
     * replace confirmation and then into a new rotation.
     */
    private fun importEncryptionKey(contents: String) {
        val key = try { EncryptedNoteCrypto.decodeKey(contents) } catch (_: Exception) {
            toast(R.string.encryption_key_invalid)
            return
        }
        confirmKeyReplacement { storeEncryptionKey(key) }
    }

    /**
     * Does nothing once the pending text was cleared, for example after a first export from the
     * same share dialog has finished. The legacy route asks for a folder; the document route
     * suggests encrypt.key as the name.
     */
    private fun launchEncryptionKeyExport() {
        if (pendingEncryptionKeyFile == null) return
        when {
            LegacyPathPicker.isSupported() -> exportEncryptionKeyLegacy.launch(LegacyPathPicker.folderIntent(requireContext()))
            else -> exportEncryptionKeyDocument.launch("encrypt.key")
        }
    }

    /**
     * On successful authentication the preference is written to true directly, because the change
     * listener returned false and did not store it; the switch is then checked to match.
     */
    private fun enableBiometricLock(lockSwitch: SwitchPreferenceCompat) {
        BiometricAuth.authenticate(
            requireActivity(),
            R.string.biometric_prompt_enable_title,
            onSuccess = {
                preferenceManager.sharedPreferences?.edit()?.putBoolean(KEY_BIOMETRIC_LOCK, true)?.apply()
                lockSwitch.isChecked = true
                toast(R.string.biometric_lock_enabled_message)
            },
            onError = { message -> if (isAdded) Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show() },
        )
    }

    /**
     * Without any locked category the export is built at once; an authentication error only shows
     * its message and builds nothing.
     */
    private fun exportNotes() {
        val store = NotesStore(requireContext())
        // Locked categories require authentication before exporting.
        if (store.hasLockedCategories()) BiometricAuth.authenticateCategory(
            requireActivity(),
            R.string.biometric_export_title,
            onSuccess = { createExport(store) },
            onError = { message -> if (isAdded) Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show() },
        ) else createExport(store)
    }

    /**
     * Builds the whole export in memory, trashed notes included, then opens a folder picker; the
     * JSON is written when pickExportFolder returns. Category and note keys match the ones
     * importJson reads, so an export can be imported back.
     */
    private fun createExport(store: NotesStore) {
        val categories = JSONArray()
        store.getCategories().forEach { category ->
            categories.put(JSONObject()
                .put("name", category)
                .put("locked", store.isCategoryLocked(category))
                .put("encrypted", store.isCategoryEncrypted(category)))
        }
        val notes = JSONArray()
        store.getAllIncludingTrash().forEach { note ->
            notes.put(JSONObject()
                .put("uid", note.uid)
                .put("title", note.title)
                .put("body", note.body)
                .put("category", note.category)
                .put("checked", note.isChecked)
                .put("deleted", note.deleted)
                .put("createdAt", note.createdAt)
                .put("updatedAt", note.updatedAt))
        }
        // toString(2) indents nested values by two spaces; importJson checks the format value.
        exportJson = JSONObject()
            .put("format", "zalroria-notes")
            .put("version", 1)
            .put("categories", categories)
            .put("notes", notes)
            .toString(2)
        val folderIntent = if (LegacyPathPicker.isSupported())
            LegacyPathPicker.folderIntent(requireContext())
        else
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        pickExportFolder.launch(folderIntent)
    }

    /**
     * Names the file with a local timestamp down to the second in yyyyMMdd-HHmmss form; Locale.US
     * keeps ASCII digits whatever the device language.
     */
    private fun exportFileName(): String =
        "Notes-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.json"

    private fun writeExport(uri: Uri) {
        try {
            // A null stream from openOutputStream becomes an error, so it shows the failure toast
            // instead of a false success.
            requireContext().contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use {
                it.write(exportJson.orEmpty())
            } ?: error("Cannot open destination")
            toast(R.string.export_notes_success)
        } catch (_: Exception) {
            toast(R.string.export_notes_failed)
        }
    }

    /**
     * Reads the chosen document whole as UTF-8; a null stream or a read error shows the import
     * failure toast.
     */
    private fun readImport(uri: Uri) {
        try {
            val text = requireContext().contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: throw IllegalArgumentException("Cannot read file")
            importJson(text)
        } catch (_: Exception) {
            toast(R.string.import_notes_failed)
        }
    }

    /**
     * Parses an export and writes its categories and notes into NotesStore. A missing or different
     * format value fails require, which shows the failure toast before anything is written.
     * Entries are written one by one, so a failure partway keeps the entries saved before it.
     */
    private fun importJson(text: String) {
        try {
            val root = JSONObject(text)
            require(root.optString("format") == "zalroria-notes")
            val store = NotesStore(requireContext())
            // Missing categories or notes arrays count as empty, so an export with no notes still
            // succeeds.
            val categories = root.optJSONArray("categories") ?: JSONArray()
            for (index in 0 until categories.length()) {
                val value = categories.opt(index)
                // Object entries carry lock and encryption flags and are skipped when the trimmed
                // name is blank; plain string entries are passed to addCategory unchanged.
                if (value is JSONObject) {
                    val name = value.optString("name").trim()
                    if (name.isNotEmpty()) {
                        store.setCategoryLocked(name, value.optBoolean("locked"))
                        store.setCategoryEncrypted(name, value.optBoolean("encrypted"))
                    }
                }
                else if (value is String) store.addCategory(value)
            }
            // Notes without a UID get a freshly generated one.
            val notes = root.optJSONArray("notes") ?: JSONArray()
            for (index in 0 until notes.length()) {
                // Each note entry must be an object; any other value throws and ends the import
                // with the failure toast.
                val item = notes.getJSONObject(index)
                // ifBlank also replaces a UID made only of spaces; the new UID is the UUID's 32
                // hex digits without dashes, plus a fixed suffix.
                val uid = item.optString("uid").ifBlank { UUID.randomUUID().toString().replace("-", "") + "@zalroria-notes" }
                // Missing text fields become empty strings, missing flags become false, and
                // missing timestamps become the current time.
                store.saveRemote(NoteRecord(uid = uid, title = item.optString("title"), body = item.optString("body"), category = item.optString("category"),
                    isChecked = item.optBoolean("checked"), deleted = item.optBoolean("deleted"), createdAt = item.optLong("createdAt", System.currentTimeMillis()), updatedAt = item.optLong("updatedAt", System.currentTimeMillis())))
            }
            toast(R.string.import_notes_success)
        } catch (_: Exception) {
            toast(R.string.import_notes_failed)
        }
    }

    /**
     * Uses the nullable context, so a result that arrives after the fragment has detached shows no
     * toast instead of throwing.
     */
    private fun toast(message: Int) { context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() } }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, and removed in onPause before super.onPause.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        // A batch still running loses its dialog with the window; the worker's later dismiss is a
        // no-op.
        encryptionProgress?.dismiss()
        super.onDestroy()
    }

    /**
     * Only the force-white-theme key reacts: the night mode from AppPreferences.nightMode is
     * applied app-wide through AppCompatDelegate.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == KEY_FORCE_WHITE_THEME)
            AppCompatDelegate.setDefaultNightMode(AppPreferences.nightMode(requireContext()))
    }
}
