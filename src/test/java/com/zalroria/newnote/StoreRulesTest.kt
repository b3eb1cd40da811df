/*
 * Checks three things: the NotesStore upgrade from older database versions, how category lock
 * records are stamped and deleted, and the all-or-nothing batches of NoteEncryptionOperations.
 * oldDatabase writes notes.db with raw tables and a chosen version before any NotesStore opens it,
 * so the store's upgrade runs on first use. Every test begins on Robolectric's fresh application
 * database.
 */
package com.zalroria.newnote

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writing db.version makes the store treat the file as that schema version when it first opens
     * it.
     */
    private fun oldDatabase(version: Int, vararg statements: String) {
        // The databases folder may not exist yet, so it is created first.
        val file = context.getDatabasePath("notes.db").also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            statements.forEach(db::execSQL)
            db.version = version
        }
    }

    @Test
    fun upgradesFromVersionOneKeepingNotesAndLocks() {
        oldDatabase(
            1,
            "CREATE TABLE Notes (Id INTEGER PRIMARY KEY AUTOINCREMENT, Uid TEXT NOT NULL UNIQUE, Title TEXT NOT NULL, Body TEXT NOT NULL, Category TEXT NOT NULL DEFAULT '', IsDeleted INTEGER NOT NULL DEFAULT 0, CreatedAt INTEGER NOT NULL, UpdatedAt INTEGER NOT NULL)",
            "CREATE TABLE Categories (Name TEXT PRIMARY KEY COLLATE NOCASE)",
            "INSERT INTO Notes(Uid,Title,Body,Category,CreatedAt,UpdatedAt) VALUES('u1','Old','kept','Home',5,5)",
            "INSERT INTO Categories(Name) VALUES('Home')",
        )
        val store = NotesStore(context)
        val note = store.getNotes().single()
        assertEquals(listOf("Old", "kept", "Home"), listOf(note.title, note.body, note.category))
        // The version 1 schema has no checked state; after the upgrade the note reads as
        // unchecked.
        assertFalse(note.isChecked)
        assertFalse(store.isCategoryLocked("Home") || store.isCategoryEncrypted("Home"))
        store.setCategorySecurity("Home", locked = true, encrypted = false)
        assertTrue(store.getCategoryLocks().single().locked)
    }

    @Test
    fun versionTwoLocksMigrateWithTheOldestStampAndAnExistingColumnIsNotAddedTwice() {
        oldDatabase(
            2,
            "CREATE TABLE Notes (Id INTEGER PRIMARY KEY AUTOINCREMENT, Uid TEXT NOT NULL UNIQUE, Title TEXT NOT NULL, Body TEXT NOT NULL, Category TEXT NOT NULL DEFAULT '', IsDeleted INTEGER NOT NULL DEFAULT 0, CreatedAt INTEGER NOT NULL, UpdatedAt INTEGER NOT NULL)",
            // A schema that already carries IsEncrypted must not break the version 6 step.
            "CREATE TABLE Categories (Name TEXT PRIMARY KEY COLLATE NOCASE, IsLocked INTEGER NOT NULL DEFAULT 0, isencrypted INTEGER NOT NULL DEFAULT 0)",
            "INSERT INTO Categories(Name,IsLocked) VALUES('Diary',1)",
        )
        val store = NotesStore(context)
        // The migrated lock gets the stamp 1, and only Diary is reported as locked.
        assertEquals(listOf(CategoryLockRecord("Diary", locked = true, updated = 1)), store.getCategoryLocks())
        assertEquals(listOf("Diary"), store.getLockedCategories())
    }

    @Test
    fun lockRecordsOrderByStampAndDeletionTrashesTheCategoryNotes() {
        val store = NotesStore(context)
        // A stamp 60 seconds ahead stands in for a record written by a device whose clock runs
        // fast.
        val future = System.currentTimeMillis() + 60_000
        store.saveCategoryLock(CategoryLockRecord("Work", locked = false, updated = future))
        // A change is always stamped after the stored record, even one from a clock ahead of ours.
        store.setCategoryLocked("work", true)
        // The lowercase name matches the Work record; the new stamp is one more than the stored
        // one, not the current time.
        assertEquals(future + 1, store.getCategoryLocks().single().updated)
        assertTrue(store.isCategoryLocked("WORK"))

        val live = NoteRecord(title = "a", category = "Work").also(store::save)
        val trashed = NoteRecord(title = "b", category = "Work", deleted = true).also(store::save)
        // Deleting the category moves the live note to the trash and clears the category of both
        // notes. The lock record becomes an unlocked tombstone stamped future + 2.
        store.deleteCategory("Work")
        assertEquals(emptyList<String>(), store.getCategories())
        val record = store.getCategoryLocks().single()
        assertTrue(record.deleted && !record.locked && record.updated == future + 2)
        listOf(live, trashed).map { store.getNoteById(it.id)!! }.forEach {
            assertTrue(it.deleted)
            assertEquals("", it.category)
        }

        // Adding it again revives it unlocked with a newer stamp.
        store.addCategory("Work")
        // Re-adding the category clears the tombstone, and the stamp moves on to future + 3.
        assertEquals(CategoryLockRecord("Work", locked = false, updated = future + 3), store.getCategoryLocks().single())
        assertEquals(listOf("Work"), store.getCategories())
    }

    @Test
    fun rekeyIsAllOrNothingAndAWrongKeyFailsInsteadOfCountingAsEncrypted() {
        val store = NotesStore(context)
        val oldKey = EncryptedNoteCrypto.passwordToKey("old")
        EncryptedNoteCrypto.saveMasterKey(context, oldKey)
        store.setCategorySecurity("Safe", locked = true, encrypted = true)
        val good = NoteRecord(title = EncryptedNoteCrypto.encrypt("good\nnote", oldKey), category = "Safe").also(store::save)
        val stranger = NoteRecord(title = EncryptedNoteCrypto.encrypt("other", EncryptedNoteCrypto.generateKey()), category = "Safe").also(store::save)
        val plain = NoteRecord(title = "plain", category = "Safe").also(store::save)

        val newKey = EncryptedNoteCrypto.passwordToKey("new")
        // The note of an unknown key makes the whole rekey fail. With 3 processed, 1 failed and 0
        // succeeded, nothing is written: the good note keeps its old ciphertext and the plain note
        // stays plain.
        val summary = NoteEncryptionOperations.rekeyLockedCategories(context, store, setOf("Safe"), newKey, AtomicBoolean(false)) { _, _ -> }
        assertEquals(listOf(3, 1, 0), listOf(summary.processed, summary.failed, summary.succeeded))
        assertEquals(good.title, store.getNoteById(good.id)!!.title)
        assertEquals("plain", store.getNoteById(plain.id)!!.title)

        // Encrypting again: the note of another key fails, the one of this key is skipped.
        val encrypt = NoteEncryptionOperations.encryptCategory(store, "Safe", oldKey, AtomicBoolean(false)) { _, _ -> }
        // Under oldKey, the plain note is encrypted, the stranger fails and the good note is
        // skipped as already encrypted.
        assertEquals(listOf(1, 1, 1), listOf(encrypt.succeeded, encrypt.failed, encrypt.skipped))
        val decrypt = NoteEncryptionOperations.decryptCategory(context, store, "Safe", AtomicBoolean(false)) { _, _ -> }
        // Decrypting opens the good note and the newly encrypted plain note, while the stranger
        // fails and keeps its prefix.
        assertEquals(listOf(2, 1), listOf(decrypt.succeeded, decrypt.failed))
        assertTrue(store.getNoteById(stranger.id)!!.title.startsWith(EncryptedNoteCrypto.PREFIX))
        // The decrypted text is split at the newline into title and body.
        assertEquals("good" to "note", store.getNoteById(good.id)!!.let { it.title to it.body })

        // A cancelled batch writes nothing.
        val cancelled = NoteEncryptionOperations.encryptCategory(store, "Safe", oldKey, AtomicBoolean(true)) { _, _ -> }
        assertTrue(cancelled.cancelled)
        assertEquals("plain", store.getNoteById(plain.id)!!.title)
    }
}
