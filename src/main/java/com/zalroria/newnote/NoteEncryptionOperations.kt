/*
 * Runs bulk encryption, decryption and re-keying over the notes in a NotesStore, for one category
 * or for every note. Each public entry point goes through withOperation, which uses a shared lock
 * and the active-category state to turn away an overlapping run; the matching Core function then
 * does the work. Category encrypt and decrypt save each note as they go. Rekey and decryptAll
 * instead collect NotePayloadUpdate entries and write them with a single updatePayloadsAtomically
 * call, but only when nothing failed and no cancel was seen. Loaded key arrays are zero-filled in
 * finally blocks when a run ends.
 */
package com.zalroria.newnote

import android.content.Context
import org.bouncycastle.crypto.InvalidCipherTextException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Multi-note encryption routines over NotesStore.
 */
object NoteEncryptionOperations {
    /**
     * Guards activeCategories and activeGlobalOperation; it is held only while they are checked or
     * changed, never while an operation's block runs.
     */
    private val operationLock = Any()
    /**
     * Lower-cased names of categories that a running category operation has claimed.
     */
    private val activeCategories = mutableSetOf<String>()
    /**
     * True while a global run claims the store; while it is set, every other request is refused.
     */
    private var activeGlobalOperation = false

    private fun withOperation(
        categories: Set<String>,
        global: Boolean,
        block: () -> NoteEncryptionSummary
    ): NoteEncryptionSummary {
        // Names are lower-cased with Locale.ROOT, so "Work" and "WORK" claim the same slot.
        val normalized = categories.map { it.lowercase(Locale.ROOT) }.toSet()
        synchronized(operationLock) {
            // A global request is refused while any category is claimed, and a category request is
            // refused if one of its names is claimed. For example, with {"work"} active,
            // encryptCategory("Work") normalizes to {"work"} and gets a summary with failed = 1.
            if (activeGlobalOperation ||
                (global && activeCategories.isNotEmpty()) ||
                (!global && normalized.any { activeCategories.contains(it) })) {
                // An overlapping operation is running; report a single failure instead of running.
                return NoteEncryptionSummary(0, 0, 0, 1, 0)
            }
            // The claim is recorded before the lock is released, so the block can run unlocked
            // without a second overlapping run slipping in.
            if (global) activeGlobalOperation = true else activeCategories.addAll(normalized)
        }
        try {
            return block()
        } finally {
            // Done in finally so a thrown block still releases its claim; otherwise the category
            // would stay refused.
            synchronized(operationLock) {
                if (global) activeGlobalOperation = false else activeCategories.removeAll(normalized)
            }
        }
    }

    fun encryptCategory(
        store: NotesStore,
        category: String,
        key: ByteArray,
        cancelled: AtomicBoolean,
        progress: (Int, Int) -> Unit
    ): NoteEncryptionSummary = withOperation(setOf(category), false) {
        encryptCategoryCore(store, category, key, cancelled, progress)
    }

    internal fun encryptCategoryCore(
        store: NotesStore,
        category: String,
        key: ByteArray,
        cancelled: AtomicBoolean,
        progress: (Int, Int) -> Unit
    ): NoteEncryptionSummary {
        // Matching ignores case and includes trashed notes.
        val notes = store.getAllIncludingTrash().filter { it.category.equals(category, true) }
        var processed = 0
        var changed = 0
        var failed = 0
        var alreadyEncrypted = 0
        notes.forEach { note ->
            if (cancelled.get()) return@forEach
            try {
                val existing = note.encryptedPayload()
                if (existing != null) {
                    if (EncryptedNoteCrypto.inspect(existing).format
                        == EncryptedNoteCrypto.Format.SUPPORTED) {
                        // For an already encrypted note, decryption with the supplied key serves
                        // only as a check. A wrong key throws and is counted as failed rather than
                        // alreadyEncrypted.
                        decryptWithKeys(existing, listOf(key))
                        alreadyEncrypted++
                    } else failed++
                } else {
                    // Title and body are joined with a newline so decryption can split them again
                    // at the first newline.
                    val payload = NotesStore.normalizeNewLines("${note.title}\n${note.body}")
                    val encrypted = EncryptedNoteCrypto.encrypt(payload, key)
                    // A cancel seen here leaves the note unsaved and uncounted, even though its
                    // ciphertext was already produced.
                    if (cancelled.get()) return@forEach
                    note.title = encrypted
                    note.body = ""
                    store.save(note)
                    changed++
                }
            } catch (_: Exception) {
                failed++
            }
            processed++
            progress(processed, notes.size)
        }
        return NoteEncryptionSummary(processed, notes.size, changed, failed, alreadyEncrypted, cancelled.get())
    }

    fun decryptCategory(
        context: Context,
        store: NotesStore,
        category: String,
        cancelled: AtomicBoolean,
        progress: (Int, Int) -> Unit
    ): NoteEncryptionSummary = withOperation(setOf(category), false) {
        decryptCategoryCore(context, store, category, cancelled, progress)
    }

    internal fun decryptCategoryCore(
        context: Context,
        store: NotesStore,
        category: String,
        cancelled: AtomicBoolean,
        progress: (Int, Int) -> Unit
    ): NoteEncryptionSummary {
        val notes = store.getAllIncludingTrash().filter { it.category.equals(category, true) }
        // A category can have several keys; decryptWithKeys tries them in list order.
        val keys = EncryptedNoteCrypto.loadCategoryKeys(context, category)
        var processed = 0
        var changed = 0
        var failed = 0
        var notEncrypted = 0
        try {
            notes.forEach { note ->
                if (cancelled.get()) return@forEach
                val payload = note.encryptedPayload()
                if (payload == null) {
                    notEncrypted++
                } else {
                    try {
                        val decrypted = decryptWithKeys(payload, keys)
                        if (cancelled.get()) return@forEach
                        // Splits at the first newline. For example, "Shop\nmilk\neggs" gives title
                        // "Shop" and body "milk\neggs", and text with no newline becomes the title
                        // with an empty body.
                        val splitAt = decrypted.indexOf('\n')
                        note.title = if (splitAt < 0) decrypted else decrypted.substring(0, splitAt)
                        note.body = if (splitAt < 0) "" else decrypted.substring(splitAt + 1)
                        store.save(note)
                        changed++
                    } catch (_: Exception) {
                        failed++
                    }
                }
                processed++
                progress(processed, notes.size)
            }
        } finally {
            // Key arrays are zeroed even when the loop throws.
            keys.forEach { it.fill(0) }
        }
        return NoteEncryptionSummary(processed, notes.size, changed, failed, notEncrypted, cancelled.get())
    }

    fun rekeyLockedCategories(
        context: Context,
        store: NotesStore,
        categories: Set<String>,
        newKey: ByteArray,
        cancelled: AtomicBoolean,
        preserveTimestamps: Boolean = false,
        progress: (Int, Int) -> Unit
    ): NoteEncryptionSummary = withOperation(emptySet(), true) {
        // The run claims the whole store with an empty category set, because it also touches
        // encrypted notes outside the given categories.
        rekeyLockedCategoriesCore(context, store, categories, newKey, cancelled, preserveTimestamps, progress)
    }

    internal fun rekeyLockedCategoriesCore(
        context: Context,
        store: NotesStore,
        categories: Set<String>,
        newKey: ByteArray,
        cancelled: AtomicBoolean,
        preserveTimestamps: Boolean,
        progress: (Int, Int) -> Unit
    ): NoteEncryptionSummary {
        // Takes every note in the target categories, plaintext or not, plus any encrypted note in
        // any category.
        val notes = store.getAllIncludingTrash().filter { note ->
            categories.any { it.equals(note.category, true) } || note.encryptedPayload() != null
        }
        val updates = ArrayList<NotePayloadUpdate>()
        var processed = 0
        var failed = 0
        // Keys are loaded once per category, ignoring case; the first spelling seen is the one
        // passed to loadCategoryKeys.
        val keysByCategory = notes.map { it.category }.distinctBy { it.lowercase(Locale.ROOT) }
            .associate { category ->
                category.lowercase(Locale.ROOT) to EncryptedNoteCrypto.loadCategoryKeys(context, category)
            }
        val allKeys = keysByCategory.values.flatten()
        try {
            notes.forEach { note ->
                if (cancelled.get()) return@forEach
                try {
                    val payload = note.encryptedPayload()
                    val keys = keysByCategory[note.category.lowercase(Locale.ROOT)].orEmpty()
                    val plain = if (payload == null) {
                        NotesStore.normalizeNewLines("${note.title}\n${note.body}")
                    } else decryptWithKeys(payload, keys)
                    // The new ciphertext goes in the title and the body is emptied, the same
                    // layout encryptCategoryCore writes.
                    updates.add(NotePayloadUpdate(
                        note.id,
                        EncryptedNoteCrypto.encrypt(plain, newKey),
                        ""
                    ))
                } catch (_: Exception) {
                    failed++
                }
                processed++
                progress(processed, notes.size)
            }
            // All or nothing: the store is written only if every note succeeded and no cancel was
            // seen. Each target category is passed with true, where decryptAllCore passes false.
            if (!cancelled.get() && failed == 0)
                store.updatePayloadsAtomically(
                    updates,
                    categories.associateWith { true },
                    preserveTimestamps
                )
        } catch (_: Exception) {
            // A failure in the atomic write counts as one extra failure.
            failed++
        } finally {
            allKeys.forEach { it.fill(0) }
        }
        return NoteEncryptionSummary(
            processed,
            notes.size,
            if (cancelled.get() || failed > 0) 0 else updates.size,
            failed,
            0,
            cancelled.get()
        )
    }

    fun decryptAll(
        context: Context,
        store: NotesStore,
        cancelled: AtomicBoolean,
        progress: (Int, Int) -> Unit
    ): NoteEncryptionSummary = withOperation(emptySet(), true) {
        decryptAllCore(context, store, cancelled, progress)
    }

    internal fun decryptAllCore(
        context: Context,
        store: NotesStore,
        cancelled: AtomicBoolean,
        progress: (Int, Int) -> Unit
    ): NoteEncryptionSummary {
        val notes = store.getAllIncludingTrash().filter { it.encryptedPayload() != null }
        val updates = ArrayList<NotePayloadUpdate>()
        // Keys are loaded lazily on the first note of each category, then cached under its
        // lower-cased name.
        val keysByCategory = mutableMapOf<String, List<ByteArray>>()
        var processed = 0
        var failed = 0
        try {
            notes.forEach { note ->
                if (cancelled.get()) return@forEach
                try {
                    // Cannot be null, because the notes were filtered on encryptedPayload() !=
                    // null.
                    val payload = note.encryptedPayload()!!
                    val keys = keysByCategory.getOrPut(note.category.lowercase(Locale.ROOT)) {
                        EncryptedNoteCrypto.loadCategoryKeys(context, note.category)
                    }
                    val decrypted = decryptWithKeys(payload, keys)
                    val splitAt = decrypted.indexOf('\n')
                    updates.add(NotePayloadUpdate(
                        note.id,
                        if (splitAt < 0) decrypted else decrypted.substring(0, splitAt),
                        if (splitAt < 0) "" else decrypted.substring(splitAt + 1)
                    ))
                } catch (_: Exception) {
                    failed++
                }
                processed++
                progress(processed, notes.size)
            }
            if (!cancelled.get() && failed == 0) {
                // Once every payload decrypts, each category the store reports as encrypted is
                // mapped to false in the same atomic write.
                val removals = store.getCategories().filter { store.isCategoryEncrypted(it) }
                    .associateWith { false }
                store.updatePayloadsAtomically(updates, removals)
            }
        } catch (_: Exception) {
            failed++
        } finally {
            // Zeroes only the keys that were actually loaded into the cache.
            keysByCategory.values.flatten().forEach { it.fill(0) }
        }
        return NoteEncryptionSummary(
            processed,
            notes.size,
            if (cancelled.get() || failed > 0) 0 else updates.size,
            failed,
            0,
            cancelled.get()
        )
    }

    private fun decryptWithKeys(payload: String, keys: List<ByteArray>): String {
        // Rejects an unsupported format before trying any key, with an IllegalArgumentException
        // from require.
        require(EncryptedNoteCrypto.inspect(payload).format == EncryptedNoteCrypto.Format.SUPPORTED) {
            "Encrypted payload format is unsupported or invalid."
        }
        var last: InvalidCipherTextException? = null
        // Returns the first successful decryption. For example, with keys [old, new] and a payload
        // made with new, old throws InvalidCipherTextException and new returns the text. Other
        // exception types propagate at once.
        for (key in keys) {
            try { return EncryptedNoteCrypto.decrypt(payload, key) }
            catch (e: InvalidCipherTextException) { last = e }
        }
        // Rethrows the last key failure; with an empty key list it throws IllegalStateException
        // instead.
        throw last ?: IllegalStateException("No encryption key is available.")
    }

    private fun NoteRecord.encryptedPayload(): String? =
        listOf(title, body).firstOrNull { it.startsWith("ZALRORIA-ENC-") }
}
