/*
 * Runs the screen for writing a new note or editing a stored one: the first line of the text
 * becomes the title and the rest becomes the body. Notes whose title or body holds an encrypted
 * payload, or whose category is marked encrypted, are decrypted and encrypted on background
 * threads with a category key kept in activeEncryptionKey, and saving waits until that key is
 * loaded. Plain notes get a draft in shared preferences every 15 seconds and on pause, and that
 * draft can be offered back on the next fresh open; encrypted notes never write drafts. The
 * isApplyingDraft flag marks text and spinner changes made by the code so that they do not set
 * draftDirty. Each worker thread hands its result to the UI thread and checks activityDisposed
 * before it touches any view, and key arrays are filled with zeros once they are no longer needed.
 */
package com.zalroria.newnote

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.google.android.material.button.MaterialButton

import org.bouncycastle.crypto.InvalidCipherTextException
import org.json.JSONObject

class NoteEditorActivity : SecureActivity() {
    private lateinit var store: NotesStore
    private lateinit var editor: EditText
    private lateinit var category: Spinner
    private var note: NoteRecord? = null
    /**
     * Local check state. It is copied into the record on save and into drafts, and toggling it
     * marks the draft dirty.
     */
    private var isChecked = false
    /**
     * The last spinner position seen. onItemSelected compares against it, so the callback fired by
     * setSelection during setup does not count as a user edit.
     */
    private var lastCategoryPosition = 0
    /**
     * When true, saving goes through the encryption path and drafts are skipped. It is set for
     * already-encrypted notes and for notes in, or moved into, an encrypted category.
     */
    private var encryptOnSave = false
    private var isEncryptedNote = false
    // Key của note mã hóa, chỉ giữ trong bộ nhớ.
    private var activeEncryptionKey: ByteArray? = null
    private var isApplyingDraft = false
    private var draftDirty = false
    /**
     * Set only by persistNote. It stops onPause and the timer from writing a draft again after the
     * note has been stored and its draft cleared.
     */
    private var saved = false
    private var encryptionProgress: ProgressDialog? = null
    /**
     * Written on the UI thread in onDestroy and read inside posted callbacks. It lets work that
     * finishes after the window is gone bail out.
     */
    @Volatile
    private var activityDisposed = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so drafts are written every DRAFT_INTERVAL_MS until onDestroy
     * removes the callback.
     */
    private val draftSaver = object : Runnable {
        override fun run() {
            saveDraftIfNeeded()
            handler.postDelayed(this, DRAFT_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns true, creation stops before any view or store exists. The later
        // methods that can still run, such as onPause, must therefore cope with uninitialised
        // lateinit fields.
        if (routeToBiometricLockIfNeeded()) return
        setContentView(R.layout.activity_note_editor)
        store = NotesStore(this)
        // An id of 0 or less means a new note. An id the store cannot resolve also leaves note
        // null.
        note = intent.getLongExtra(EXTRA_NOTE_ID, 0L)
            .takeIf { it > 0L }
            ?.let(store::getNoteById)
        isChecked = note?.isChecked ?: false

        val toolbar = findViewById<Toolbar>(R.id.note_toolbar)
        toolbar.title = getString(if (note == null) R.string.new_note else R.string.edit_note)
        toolbar.setNavigationIcon(R.drawable.outline_back)
        toolbar.setNavigationContentDescription(R.string.back)
        toolbar.setNavigationOnClickListener { finish() }
        editor = findViewById(R.id.note_text)
        category = findViewById(R.id.note_category)

        val noCategory = getString(R.string.no_category)
        val categories = mutableListOf(noCategory)
        categories.addAll(store.getCategories())
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, categories)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        category.adapter = adapter
        val selectedCategory = note?.category?.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra(EXTRA_CATEGORY).orEmpty()
        // A category missing from the list, including the empty string, falls back to position 0,
        // the "no category" entry.
        val initialPosition = categories.indexOf(selectedCategory).takeIf { it >= 0 } ?: 0
        category.setSelection(initialPosition)
        lastCategoryPosition = initialPosition

        // The delete menu item is added only for stored encrypted notes, since their body stays
        // disabled until decryption succeeds.
        val encryptedPayload = note?.let(::encryptedPayload)
        if (encryptedPayload != null && note != null) {
            toolbar.menu.add(0, MENU_DELETE_ENCRYPTED, 0, getString(R.string.delete))
                .setIcon(R.drawable.outline_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            toolbar.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    MENU_DELETE_ENCRYPTED -> {
                        confirmEncryptedNoteDelete()
                        true
                    }
                    else -> false
                }
            }
        }
        when {
            encryptedPayload != null -> {
                isEncryptedNote = true
                encryptOnSave = true
                clearDraft()
                setEncryptedControlsEnabled(false)
                // The placeholder text is set inside the isApplyingDraft bracket so that the
                // watcher does not mark it as an edit.
                isApplyingDraft = true
                editor.setText(R.string.encrypted_loading)
                editor.isEnabled = false
                isApplyingDraft = false
            }
            else -> {
                // A stored plain note is shown as title, a newline, then body, which is exactly
                // how saveNote splits it back.
                editor.setText(note?.run { NotesStore.normalizeNewLines("$title\n$body") }.orEmpty())
                encryptOnSave = selectedCategory.isNotBlank() &&
                    store.isCategoryEncrypted(selectedCategory)
            }
        }
        editor.setSelection(0)
        editor.scrollTo(0, 0)

        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!isApplyingDraft) draftDirty = true
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        category.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position is recorded even while a draft is being applied, so a later real
                // change is still compared against the restored value.
                if (!isApplyingDraft && position != lastCategoryPosition) draftDirty = true
                lastCategoryPosition = position
                // A plain note moved into an encrypted category here is encrypted on save too.
                if (!encryptOnSave && store.isCategoryEncrypted(parent?.getItemAtPosition(position).toString())) {
                    encryptOnSave = true
                    prepareCategoryEncryption()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        findViewById<Button>(R.id.cancel_note_button).setOnClickListener {
            clearDraft()
            finish()
        }
        findViewById<Button>(R.id.save_note_button).setOnClickListener { saveNote() }
        findViewById<MaterialButton>(R.id.insert_separator_button).setOnClickListener {
            insertSeparatorAtCursor()
        }
        // Runs before every draw and switches the separator button between insert and delete,
        // depending on whether the cursor sits on a separator line. Values are written only when
        // they change, so the listener does not keep invalidating the button.
        editor.viewTreeObserver.addOnPreDrawListener {
            val hasSeparator = separatorRange() != null
            val button = findViewById<MaterialButton>(R.id.insert_separator_button)
            val text = if (hasSeparator) "×−" else "−"
            if (button.text.toString() != text) button.text = text
            val description = getString(
                if (hasSeparator) R.string.delete_separator else R.string.insert_separator
            )
            if (button.contentDescription != description) button.contentDescription = description
            true
        }
        findViewById<Button>(R.id.copy_note_button).setOnClickListener {
            copyNoteText()
        }
        val checked = findViewById<MaterialButton>(R.id.note_checked_button)
        // A new note has no check state worth showing, so the toggle appears only when editing.
        checked.visibility = if (note == null) View.GONE else View.VISIBLE
        setCheckedState(checked)
        checked.setOnClickListener {
            isChecked = !isChecked
            draftDirty = true
            setCheckedState(checked)
        }

        when {
            // Decryption takes priority over loading a category key. Drafts are offered only on a
            // fresh start, not after recreation, and never for notes that will be encrypted.
            encryptedPayload != null -> decryptForEditing(encryptedPayload)
            encryptOnSave -> prepareCategoryEncryption()
            savedInstanceState == null -> offerDraftRestore()
        }
        handler.postDelayed(draftSaver, DRAFT_INTERVAL_MS)
    }

    override fun onPause() {
        // Skipped during configuration changes and after a successful save, which has already
        // cleared the draft.
        if (!isChangingConfigurations && !saved) saveDraftIfNeeded()
        super.onPause()
    }

    override fun onDestroy() {
        activityDisposed = true
        // Xóa key ghi nhớ khỏi RAM khi editor đóng.
        activeEncryptionKey?.fill(0)
        handler.removeCallbacks(draftSaver)
        // A save still encrypting loses its dialog with the window; the worker's later dismiss is a
        // no-op.
        encryptionProgress?.dismiss()
        super.onDestroy()
    }

    private fun saveNote() {
        // Encrypted saves are ignored until a key has been loaded by decryptForEditing or
        // prepareCategoryEncryption.
        if ((isEncryptedNote || encryptOnSave) && activeEncryptionKey == null) return
        val text = NotesStore.normalizeNewLines(editor.text.toString())
        if (!isEncryptedNote && !encryptOnSave) {
            // Splits at the first newline. "Title\nBody\nMore" becomes title "Title" and body
            // "Body\nMore", while text without a newline becomes the whole title with an empty
            // body.
            val separator = text.indexOf('\n')
            val item = note ?: NoteRecord()
            item.title = if (separator < 0) text else text.substring(0, separator)
            item.body = if (separator < 0) "" else text.substring(separator + 1)
            persistNote(item)
            return
        }

        // The worker gets its own copy and wipes it, so activeEncryptionKey stays usable for a
        // retry and is wiped separately in onDestroy.
        val key = activeEncryptionKey!!.copyOf()
        setEncryptedControlsEnabled(false)
        val progress = ProgressDialog(this).apply {
            setMessage(getString(R.string.encryption_preparing))
            setCancelable(false)
            show()
        }.also { encryptionProgress = it }

        Thread {
            val encrypted = try {
                EncryptedNoteCrypto.encrypt(text, key)
            } catch (_: Exception) {
                null
            } finally {
                key.fill(0)
            }

            runOnUiThread {
                progress.dismiss()
                // The dialog is dismissed first, then the result is dropped if the editor is
                // already gone.
                if (activityDisposed || isFinishing) return@runOnUiThread
                if (encrypted == null) {
                    // On a failed encryption the controls come back so that the user can try
                    // saving again, and nothing is stored.
                    setEncryptedControlsEnabled(true)
                    Toast.makeText(this, R.string.encrypted_auth_failed, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // The ciphertext is stored in the title with an empty body, which is the layout
                // encryptedPayload looks for when the note is reopened.
                val item = note ?: NoteRecord()
                item.title = encrypted
                item.body = ""
                persistNote(item)
            }
        }.start()
    }

    private fun persistNote(item: NoteRecord) {
        // The "no category" label is stored as an empty category rather than as its display text.
        item.category = category.selectedItem?.toString().takeIf { selected ->
            selected != null && selected != getString(R.string.no_category)
        } ?: ""
        item.isChecked = isChecked
        store.save(item)
        // Every save requests a sync, then clears the draft and returns RESULT_OK to the caller.
        AutoSync.request(this)
        saved = true
        clearDraft()
        setResult(RESULT_OK)
        finish()
    }

    /**
     * The title is checked before the body, and the first field that starts with the encrypted
     * prefix is returned.
     */
    private fun encryptedPayload(item: NoteRecord): String? =
        listOf(item.title, item.body).firstOrNull { it.startsWith("ZALRORIA-ENC-") }

    /**
     * Toggles the editing controls together. The category spinner stays locked whenever the note
     * is or will be encrypted, even when enabled is true.
     */
    private fun setEncryptedControlsEnabled(enabled: Boolean) {
        editor.isEnabled = enabled
        // Note đã mã hóa không đổi được category.
        category.isEnabled = enabled && !isEncryptedNote && !encryptOnSave
        findViewById<Button>(R.id.save_note_button).isEnabled = enabled
        findViewById<MaterialButton>(R.id.insert_separator_button).isEnabled = enabled
        findViewById<Button>(R.id.copy_note_button).isEnabled = enabled
        findViewById<MaterialButton>(R.id.note_checked_button).isEnabled = enabled
    }

    /**
     * Unsupported formats show a message and leave the controls disabled. Invalid payloads are
     * reported as an authentication failure without starting a thread.
     */
    private fun decryptForEditing(payload: String) {
        val inspection = EncryptedNoteCrypto.inspect(payload)
        if (inspection.format == EncryptedNoteCrypto.Format.UNSUPPORTED) {
            editor.setText(R.string.encrypted_unsupported)
            return
        }
        if (inspection.format == EncryptedNoteCrypto.Format.INVALID) {
            showEncryptedStatus(R.string.encrypted_auth_failed)
            return
        }

        Thread {
            // second: 0 = decrypted, 1 = no key for the category, 2 = no key fits or other error
            val result = try {
                val keys = EncryptedNoteCrypto.loadCategoryKeys(
                    this, note?.category.orEmpty()
                )
                if (keys.isEmpty()) {
                    null to 1
                } else {
                    var selected: ByteArray? = null
                    var plain: String? = null
                    // Tries each stored key for the category in order and keeps the first one that
                    // authenticates. Keys that throw InvalidCipherTextException are skipped.
                    for (key in keys) {
                        try {
                            plain = EncryptedNoteCrypto.decrypt(payload, key)
                            selected = key
                            break
                        } catch (_: InvalidCipherTextException) {
                        }
                    }
                    // Identity comparison keeps the chosen array intact while wiping every other
                    // loaded key.
                    for (key in keys) if (key !== selected) key.fill(0)
                    if (selected == null) null to 2 else {
                        activeEncryptionKey = selected
                        plain to 0
                    }
                }
            } catch (_: InvalidCipherTextException) {
                null to 2
            } catch (_: Exception) {
                null to 2
            }

            runOnUiThread {
                // If the editor closed while decrypting, the key taken for it is wiped and
                // dropped.
                if (activityDisposed || isFinishing) {
                    activeEncryptionKey?.fill(0)
                    activeEncryptionKey = null
                    return@runOnUiThread
                }
                when (result.second) {
                    0 -> {
                        // Decrypted text is applied as a programmatic change, so it does not count
                        // as an edit or trigger a draft.
                        isApplyingDraft = true
                        editor.setText(result.first.orEmpty())
                        editor.setSelection(0)
                        editor.scrollTo(0, 0)
                        isApplyingDraft = false
                        setEncryptedControlsEnabled(true)
                    }
                    1 -> showEncryptedStatus(R.string.encrypted_key_missing)
                    else -> showEncryptedStatus(R.string.encrypted_auth_failed)
                }
            }
        }.start()
    }

    /**
     * The spinner and save button stay disabled while the key loads, so the category cannot change
     * under the key that is being fetched.
     */
    private fun prepareCategoryEncryption() {
        category.isEnabled = false
        findViewById<Button>(R.id.save_note_button).isEnabled = false
        val selectedCategory = category.selectedItem?.toString().takeIf { value ->
            value != null && value != getString(R.string.no_category)
        }.orEmpty()
        Thread {
            val key = try {
                EncryptedNoteCrypto.loadCategoryKey(this, selectedCategory)
            } catch (_: Exception) {
                null
            }
            runOnUiThread {
                if (activityDisposed || isFinishing) {
                    key?.fill(0)
                    return@runOnUiThread
                }
                // Without a key, the editor and copy button are disabled and save stays off, so
                // the plain text is never stored in an encrypted category.
                if (key == null) {
                    showEncryptedStatus(R.string.encrypted_key_missing)
                    editor.isEnabled = false
                    findViewById<Button>(R.id.copy_note_button).isEnabled = false
                    Toast.makeText(this, R.string.encrypted_key_missing, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                activeEncryptionKey = key
                findViewById<Button>(R.id.save_note_button).isEnabled = true
            }
        }.start()
    }

    /**
     * Drafts are keyed per stored note as "edit_<id>", while all new notes share one "new" slot.
     */
    private fun draftKey(): String =
        note?.id?.takeIf { it > 0L }?.let { "edit_$it" } ?: "new"

    private fun showEncryptedStatus(message: Int) {
        isApplyingDraft = true
        editor.setText(message)
        isApplyingDraft = false
    }

    private fun saveDraftIfNeeded() {
        // The isInitialized check covers an onPause that follows the early return in onCreate.
        if (!draftDirty || saved || !::editor.isInitialized || isEncryptedNote || encryptOnSave) return
        val draft = JSONObject().apply {
            put("text", NotesStore.normalizeNewLines(editor.text.toString()))
            put("category", category.selectedItem?.toString().orEmpty())
            put("checked", isChecked)
            put("timestamp", System.currentTimeMillis())
        }
        getSharedPreferences(DRAFT_PREFS, MODE_PRIVATE)
            .edit().putString(draftKey(), draft.toString()).apply()
    }

    private fun offerDraftRestore() {
        val raw = getSharedPreferences(DRAFT_PREFS, MODE_PRIVATE).getString(draftKey(), null)
            ?: return
        val draft = try {
            JSONObject(raw)
        } catch (_: Exception) {
            clearDraft()
            return
        }
        // A draft no newer than the stored note's updatedAt is stale and is discarded without
        // asking. A draft with no timestamp counts as 0.
        val timestamp = draft.optLong("timestamp", 0L)
        if (note != null && timestamp <= note!!.updatedAt) {
            clearDraft()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.restore_note_draft_title)
            .setMessage(R.string.restore_note_draft_message)
            .setPositiveButton(R.string.restore) { _, _ ->
                isApplyingDraft = true
                editor.setText(draft.optString("text"))
                editor.setSelection(0)
                editor.scrollTo(0, 0)
                // The category is looked up by its label in the spinner's current entries, and a
                // label that no longer exists falls back to "no category".
                val categories = (0 until category.adapter.count)
                    .map { category.adapter.getItem(it).toString() }
                val position = categories.indexOf(draft.optString("category")).takeIf { it >= 0 } ?: 0
                category.setSelection(position)
                lastCategoryPosition = position
                isChecked = draft.optBoolean("checked", isChecked)
                setCheckedState(findViewById(R.id.note_checked_button))
                isApplyingDraft = false
                // The restored state is marked dirty so that the next timer tick or pause writes
                // it back.
                draftDirty = true
            }
            .setNegativeButton(R.string.discard) { _, _ -> clearDraft() }
            .show()
    }

    /**
     * Also resets draftDirty, so nothing is rewritten until the next real edit.
     */
    private fun clearDraft() {
        getSharedPreferences(DRAFT_PREFS, MODE_PRIVATE).edit().remove(draftKey()).apply()
        draftDirty = false
    }

    private fun copyNoteText() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Notes", editor.text.toString()))
        Toast.makeText(this, R.string.note_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Acts as a toggle: if the cursor is on a separator line, that line is removed, otherwise a
     * separator replaces the current selection.
     */
    private fun insertSeparatorAtCursor() {
        separatorRange()?.let { range ->
            editor.text?.delete(range.first, range.second)
            editor.setSelection(range.first.coerceAtMost(editor.length()))
            return
        }
        // Selection values of -1 are clamped, and end is never allowed below start.
        val start = editor.selectionStart.coerceAtLeast(0)
        val end = editor.selectionEnd.coerceAtLeast(start)
        editor.text?.replace(start, end, "_______________________________________")
        // The offset must equal the length of the inserted underscore run, so that the cursor
        // lands right after it.
        editor.setSelection(start + 39)
    }

    private fun separatorRange(): Pair<Int, Int>? {
        val text = editor.text?.toString() ?: return null
        val cursor = editor.selectionStart.coerceIn(0, text.length)
        // A selection spanning characters never counts as sitting on a separator.
        if (editor.selectionEnd != editor.selectionStart) return null
        val start = if (cursor == 0) 0 else text.lastIndexOf('\n', cursor - 1) + 1
        val newline = text.indexOf('\n', cursor).let { if (it < 0) text.length else it }
        val line = text.substring(start, newline).trimEnd('\r')
        // A separator is a line of at least three underscores, ignoring a trailing carriage
        // return.
        if (line.length < 3 || line.any { it != '_' }) return null

        var removeStart = start
        var removeEnd = newline
        // Removes the line together with its newline. For "a\n___\nb" with the cursor at 3, start
        // is 2 and newline is 5, so the range is 2 to 6 and "___\n" is deleted.
        if (removeEnd < text.length) {
            removeEnd += 1
        } else if (removeStart > 0 && removeStart - 1 > 0 && text[removeStart - 2] == '\r') {
            removeStart -= 2
        } else if (removeStart > 0) {
            removeStart -= 1
        }
        return removeStart to removeEnd
    }

    private fun confirmEncryptedNoteDelete() {
        val item = note ?: return
        // A note already in the trash is deleted for good, and any other note is moved to the
        // trash. Both paths sync, clear the draft and close with RESULT_OK.
        val title = if (item.deleted) R.string.delete_forever else R.string.move_to_trash
        val message = if (item.deleted) {
            R.string.delete_forever_question
        } else {
            R.string.delete_encrypted_note_question
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(title) { _, _ ->
                if (item.deleted) store.deleteForever(item.id)
                else store.moveToTrash(item.id)
                AutoSync.request(this)
                clearDraft()
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun setCheckedState(button: MaterialButton) {
        // The symbol and accessibility text both follow isChecked, and the description names the
        // action a tap will perform.
        button.text = if (isChecked) "✔" else "×"
        button.contentDescription = getString(
            if (isChecked) R.string.mark_note_unchecked else R.string.mark_note_checked
        )
    }

    companion object {
        /**
         * How often, in milliseconds, draftSaver writes a draft while the editor is open.
         */
        private const val DRAFT_INTERVAL_MS = 15000L
        private const val DRAFT_PREFS = "note_editor_drafts"
        const val EXTRA_CATEGORY = "note_category"
        const val EXTRA_NOTE_ID = "note_id"
        private const val MENU_DELETE_ENCRYPTED = 1007
    }
}
