/*
 * Lists note categories, lets the user add or delete them, and turns each category's lock on or
 * off, optionally encrypting or decrypting its notes. Toggling a lock switch goes to
 * requestCategoryLock, which resets the switch and asks for biometric confirmation. It then either
 * saves the lock state directly or shows a confirmation dialog that hands off to
 * startCategoryOperation. That method runs the batch on a worker thread behind a progress dialog.
 * The fields activeCategory, cancellation and progressDialog describe the running batch, which
 * lets only one batch run at a time and lets onDestroy stop it.
 */
package com.zalroria.newnote

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import java.util.concurrent.atomic.AtomicBoolean

class CategoryActivity : SecureActivity() {
    /**
     * The spinner for the running batch, kept so onDestroy can dismiss it. It is null when no
     * batch is running.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The category whose batch is running. While it is non-null, new lock requests and new batches
     * are refused.
     */
    private var activeCategory: String? = null
    /**
     * The stop flag shared with the worker thread of the current batch. It is set by the dialog's
     * Cancel button or by onDestroy.
     */
    private var cancellation: AtomicBoolean? = null

    private lateinit var store: NotesStore
    private lateinit var categoryList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning early leaves store and categoryList uninitialized. This is allowed because
        // onDestroy only touches the nullable batch fields.
        if (routeToBiometricLockIfNeeded()) return
        setContentView(R.layout.activity_categories)
        store = NotesStore(this)
        categoryList = findViewById(R.id.category_list)
        findViewById<Toolbar>(R.id.categories_toolbar).apply {
            setNavigationIcon(R.drawable.outline_back)
            setNavigationContentDescription(R.string.back)
            setNavigationOnClickListener { finish() }
        }
        findViewById<Button>(R.id.add_category_button).setOnClickListener { createCategory() }
        renderCategories()
    }

    override fun onDestroy() {
        // Asks a running worker to stop. When it finishes, its UI callback sees isFinishing and
        // skips redrawing and the summary.
        cancellation?.set(true)
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Rebuilds every row from the store, throwing away the old switches and their listeners. Every
     * change in this activity calls it to get back to the stored state.
     */
    private fun renderCategories() {
        categoryList.removeAllViews()
        val categories = store.getCategories()
        if (categories.isEmpty()) {
            categoryList.addView(TextView(this).apply {
                text = getString(R.string.no_categories)
                setPadding(8, 20, 8, 8)
            })
            return
        }
        categories.forEach { category ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The padding goes through dp so the layout scales with screen density.
                setPadding(dp(16), dp(6), dp(6), dp(6))
                setBackgroundResource(R.drawable.card_background)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(10) }
            }
            row.addView(TextView(this).apply {
                text = category
                textSize = 18f
                setPadding(0, dp(8), 0, dp(8))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val lockSwitch = SwitchCompat(this).apply {
                text = getString(R.string.category_lock_encrypt_label)
                contentDescription = getString(R.string.category_lock_switch, category)
                // isChecked is set before the listener is attached, so drawing the stored state
                // does not start a lock request.
                isChecked = store.isCategoryLocked(category)
                setOnCheckedChangeListener { _, requestedLocked ->
                    requestCategoryLock(category, this, requestedLocked)
                }
            }
            row.addView(lockSwitch)
            row.addView(
                MaterialButton(
                    this,
                    null,
                    com.google.android.material.R.attr.materialIconButtonStyle
                ).apply {
                    setIconResource(R.drawable.outline_delete)
                    contentDescription = getString(R.string.delete_category)
                    setOnClickListener {
                        // Deletes at once, with no confirmation. It then asks AutoSync to push the
                        // change and redraws the list.
                        store.deleteCategory(category)
                        AutoSync.request(this@CategoryActivity)
                        renderCategories()
                    }
                }
            )
            categoryList.addView(row)
            // Adds a small status line under the row for a category that is locked but whose notes
            // are not encrypted.
            if (store.isCategoryLocked(category) && !store.isCategoryEncrypted(category)) {
                categoryList.addView(TextView(this).apply {
                    text = getString(R.string.category_locked_only_status)
                    textSize = 12f
                    alpha = 0.75f
                    setPadding(dp(16), 0, dp(8), dp(10))
                })
            }
        }
    }

    /**
     * Treats a switch flip as a request, not as a result. The switch goes back to the stored
     * state, and only a later renderCategories shows any change.
     */
    private fun requestCategoryLock(
        category: String,
        lockSwitch: SwitchCompat,
        requestedLocked: Boolean
    ) {
        // The listener is removed first, so setting isChecked back does not call this method
        // again.
        lockSwitch.setOnCheckedChangeListener(null)
        lockSwitch.isChecked = store.isCategoryLocked(category)
        // While a batch is running, the request is dropped and the switch stays at its stored
        // state.
        if (activeCategory != null) return
        if (requestedLocked) {
            // A failure to load the key counts the same as having no key, so locking falls back to
            // lock-only.
            val encryptionKey = try {
                EncryptedNoteCrypto.loadCategoryKey(this, category)
            } catch (_: Exception) {
                null
            }
            // With no key, a successful biometric check saves the category as locked but
            // unencrypted and marks it locked in App.
            if (encryptionKey == null) {
                BiometricAuth.authenticateCategory(
                    this,
                    R.string.category_lock_prompt,
                    {
                        store.setCategorySecurity(category, locked = true, encrypted = false)
                        (application as App).lockCategory(category)
                        Toast.makeText(
                            this,
                            R.string.category_locked_without_encryption,
                            Toast.LENGTH_LONG
                        ).show()
                        renderCategories()
                    },
                    { message ->
                        Toast.makeText(
                            this,
                            message,
                            Toast.LENGTH_LONG
                        ).show()
                        renderCategories()
                    }
                )
                return
            }
            // With a key, a successful biometric check leads to the encrypt confirmation, which
            // takes over the key. On failure the key is zero-filled here.
            BiometricAuth.authenticateCategory(
                this,
                R.string.category_lock_prompt,
                {
                    confirmCategoryEncryption(category, encryptionKey)
                },
                { message ->
                    encryptionKey.fill(0)
                    Toast.makeText(
                        this,
                        message,
                        Toast.LENGTH_LONG
                    ).show()
                    renderCategories()
                }
            )
        } else {
            // Unlocking an encrypted category needs its stored keys so the batch can decrypt. An
            // unencrypted category needs none.
            val isEncrypted = store.isCategoryEncrypted(category)
            val retryKeys = if (isEncrypted) {
                EncryptedNoteCrypto.loadCategoryKeys(this, category)
            } else {
                emptyList()
            }
            // Encrypted but with no keys found: the request stops before any prompt, because
            // nothing could be decrypted.
            if (isEncrypted && retryKeys.isEmpty()) {
                Toast.makeText(this, R.string.encrypted_key_missing, Toast.LENGTH_LONG).show()
                renderCategories()
                return
            }
            BiometricAuth.authenticateCategory(
                this,
                R.string.category_lock_prompt,
                {
                    if (isEncrypted) {
                        confirmCategoryDecryption(category, retryKeys)
                    } else {
                        // An unencrypted category is unlocked by saving a lock record with false
                        // and the current time, then unlocking it in App.
                        store.saveCategoryLock(
                            CategoryLockRecord(
                                category,
                                false,
                                System.currentTimeMillis()
                            )
                        )
                        (application as App).unlockCategory(category)
                        Toast.makeText(this, R.string.category_lock_disabled, Toast.LENGTH_SHORT).show()
                        renderCategories()
                    }
                },
                { message ->
                    retryKeys.forEach { it.fill(0) }
                    Toast.makeText(
                        this,
                        message,
                        Toast.LENGTH_LONG
                    ).show()
                    renderCategories()
                }
            )
        }
    }

    /**
     * Shows how many notes will be affected. On confirm, the category is flagged locked and
     * encrypted before the batch starts, and the worker rewrites those flags only if the batch
     * ends with no cancellation and no failures. Cancel and dismiss zero-fill the key.
     */
    private fun confirmCategoryEncryption(category: String, key: ByteArray) {
        val affectedCount = store.countNotesInCategory(category)
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_encrypt_category_title)
            .setMessage(getString(R.string.confirm_encrypt_category_message, category, affectedCount))
            .setPositiveButton(R.string.confirm_encrypt_category_action) { _, _ ->
                store.setCategorySecurity(category, locked = true, encrypted = true)
                (application as App).lockCategory(category)
                startCategoryOperation(category, encrypting = true, keyBytes = key)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                key.fill(0)
                renderCategories()
            }
            .setOnCancelListener {
                key.fill(0)
                renderCategories()
            }
            .show()
    }

    /**
     * The first key becomes keyBytes and the full list goes along as retryKeys, so the worker
     * wipes all of them. Cancel and dismiss wipe them here instead.
     */
    private fun confirmCategoryDecryption(category: String, keys: List<ByteArray>) {
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_decrypt_category_title)
            .setMessage(getString(R.string.confirm_decrypt_category_message, category))
            .setPositiveButton(R.string.confirm_decrypt_category_action) { _, _ ->
                startCategoryOperation(
                    category,
                    encrypting = false,
                    keyBytes = keys.firstOrNull(),
                    retryKeys = keys
                )
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                keys.forEach { it.fill(0) }
                renderCategories()
            }
            .setOnCancelListener {
                keys.forEach { it.fill(0) }
                renderCategories()
            }
            .show()
    }

    /**
     * Takes over keyBytes and retryKeys and zero-fills them on every path inside this method,
     * including when it refuses to start.
     */
    private fun startCategoryOperation(
        category: String,
        encrypting: Boolean,
        keyBytes: ByteArray?,
        retryKeys: List<ByteArray> = emptyList()
    ) {
        // A second batch is refused while one is running. Its keys are still wiped, because the
        // caller no longer holds them.
        if (activeCategory != null) {
            keyBytes?.fill(0)
            retryKeys.forEach { it.fill(0) }
            return
        }
        activeCategory = category
        // A fresh flag is made for each batch, so a Cancel from an earlier dialog cannot stop this
        // one.
        val signal = AtomicBoolean(false)
        cancellation = signal
        val dialog = ProgressDialog(this).apply {
            setTitle(
                getString(
                    if (encrypting) R.string.confirm_encrypt_category_title
                    else R.string.confirm_decrypt_category_title
                )
            )
            setMessage(getString(R.string.encryption_preparing))
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // Back and outside touches cannot close the spinner. Only its Cancel button can, and
            // that button only sets the flag for the worker to notice.
            setCancelable(false)
            setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ ->
                signal.set(true)
            }
            show()
        }
        progressDialog = dialog

        // The batch runs off the UI thread. Its progress callbacks and its final result are sent
        // back with runOnUiThread.
        Thread {
            val summary = if (encrypting) {
                if (keyBytes == null) {
                    // Encrypting with no key builds a fixed summary and touches no note.
                    NoteEncryptionSummary(0, 0, 0, 1, 0)
                } else {
                    NoteEncryptionOperations.encryptCategory(
                        store,
                        category,
                        keyBytes,
                        signal
                    ) { current, total ->
                        runOnUiThread {
                            // Progress updates are skipped once the activity is finishing, because
                            // the dialog may already be gone.
                            if (!isFinishing) {
                                dialog.setMessage(getString(R.string.encryption_progress, current, total))
                            }
                        }
                    }
                }
            } else {
                NoteEncryptionOperations.decryptCategory(
                    this,
                    store,
                    category,
                    signal
                ) { current, total ->
                    runOnUiThread {
                        if (!isFinishing) {
                            dialog.setMessage(getString(R.string.encryption_progress, current, total))
                        }
                    }
                }
            }
            // Wipe key material once the batch has finished
            keyBytes?.fill(0)
            // retryKeys may hold the same array as keyBytes. Zero-filling it twice does no harm.
            retryKeys.forEach { it.fill(0) }
            if (!summary.cancelled && summary.failed == 0) {
                // Store flags are written only after full success. Both flags take the value of
                // encrypting, so a successful decrypt also clears the lock.
                store.setCategorySecurity(category, encrypted = encrypting, locked = encrypting)
            }
            // The shared batch fields are always cleared here, even when finishing, so a later
            // batch is not blocked.
            runOnUiThread {
                dialog.dismiss()
                progressDialog = null
                cancellation = null
                activeCategory = null
                if (!isFinishing) {
                    // For example, failed = 2 with no cancellation leaves the App lock state
                    // unchanged and leads to a summary with a Retry button.
                    if (!summary.cancelled && summary.failed == 0) {
                        val app = application as App
                        if (encrypting) app.lockCategory(category) else app.unlockCategory(category)
                    }
                    renderCategories()
                    showBatchSummary(category, encrypting, summary)
                }
            }
        }.start()
    }

    private fun showBatchSummary(
        category: String,
        encrypting: Boolean,
        summary: NoteEncryptionSummary
    ) {
        // The title and message depend only on whether the batch was cancelled. Otherwise the
        // counts of succeeded, failed and skipped notes are shown.
        val builder = AlertDialog.Builder(this)
            .setTitle(if (summary.cancelled) R.string.encryption_operation_cancelled else R.string.encryption_operation_complete)
            .setMessage(
                if (summary.cancelled) getString(R.string.encryption_batch_cancelled)
                else getString(R.string.encryption_batch_summary, summary.succeeded, summary.failed, summary.skipped)
            )
            .setNegativeButton(R.string.close, null)
        // Retry is offered only when some notes failed and the batch was not cancelled.
        if (summary.failed > 0 && !summary.cancelled) {
            builder.setPositiveButton(R.string.encryption_retry_failed) { _, _ ->
                val key = if (encrypting) EncryptedNoteCrypto.loadCategoryKey(this, category) else null
                val keys = if (encrypting) emptyList() else EncryptedNoteCrypto.loadCategoryKeys(this, category)
                if ((encrypting && key == null) || (!encrypting && keys.isEmpty())) {
                    Toast.makeText(this, R.string.encrypted_key_missing, Toast.LENGTH_LONG).show()
                } else {
                    startCategoryOperation(category, encrypting, key, keys)
                }
            }
        }
        builder.show()
    }

    /**
     * Takes a name from a text field and trims it. A blank name is ignored. A non-blank one is
     * added, synced with AutoSync and shown.
     */
    private fun createCategory() {
        val input = EditText(this).apply { hint = getString(R.string.category_name) }
        AlertDialog.Builder(this)
            .setTitle(R.string.create_category)
            .setView(input)
            .setPositiveButton(R.string.create) { _, _ ->
                val category = input.text.toString().trim()
                if (category.isNotEmpty()) {
                    store.addCategory(category)
                    AutoSync.request(this@CategoryActivity)
                    renderCategories()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Converts dp to pixels, adding 0.5 so the result rounds to the nearest pixel. For example, 6
     * dp at density 2.75 gives 16.5 + 0.5 = 17.0, which is 17 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
