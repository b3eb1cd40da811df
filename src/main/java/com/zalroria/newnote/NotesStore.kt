/*
 * Stores notes and categories in a local SQLite database, with timestamped category lock records
 * kept beside them. Each note has an IsDeleted state of 0 (live), 1 (trashed) or 2 (content wiped
 * but row kept), and the read and trash methods filter on it. Category names compare without
 * regard to case through NOCASE columns. The Categories table holds the current names with their
 * lock and encryption flags. CategoryLocks keeps one record per name, survives category deletion,
 * and the helpers here stamp its UpdatedAt past the previous record's. Local edits go through
 * save, which stamps the current time, while saveRemote keeps the incoming timestamp and may
 * encrypt the note first.
 */
package com.zalroria.newnote

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.bouncycastle.crypto.InvalidCipherTextException

/**
 * Database version 7: fresh installs get the full schema from onCreate, and older databases are
 * migrated step by step in onUpgrade.
 */
class NotesStore(context: Context) : SQLiteOpenHelper(context, "notes.db", null, 7) {
    /**
     * Application context, used only by saveRemote to load the key of an encrypted category.
     */
    private val appContext = context.applicationContext

    /**
     * Builds the version-7 schema in one go, so none of the onUpgrade steps run on a fresh
     * install. Categories and CategoryLocks both key on Name with NOCASE, so "Work" and "work"
     * share one row in each.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE Notes (Id INTEGER PRIMARY KEY AUTOINCREMENT, Uid TEXT NOT NULL UNIQUE, Title TEXT NOT NULL, Body TEXT NOT NULL, Category TEXT NOT NULL DEFAULT '', IsChecked INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, CreatedAt INTEGER NOT NULL, UpdatedAt INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE Categories (Name TEXT PRIMARY KEY COLLATE NOCASE, IsLocked INTEGER NOT NULL DEFAULT 0, IsEncrypted INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE CategoryLocks (Name TEXT PRIMARY KEY COLLATE NOCASE, IsLocked INTEGER NOT NULL, UpdatedAt INTEGER NOT NULL, IsDeleted INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * Each step runs when the stored version is older than it, so a database at version 1 runs
     * every step in order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE Categories ADD COLUMN IsLocked INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE CategoryLocks (Name TEXT PRIMARY KEY COLLATE NOCASE, IsLocked INTEGER NOT NULL, UpdatedAt INTEGER NOT NULL)")
            // Seeds lock records from the categories already locked, with UpdatedAt 1, so any
            // stamp later produced by nextCategoryLockTime is greater.
            db.execSQL("INSERT INTO CategoryLocks SELECT Name,1,1 FROM Categories WHERE IsLocked=1")
        }
        if (oldVersion < 4) db.execSQL("ALTER TABLE Notes ADD COLUMN IsChecked INTEGER NOT NULL DEFAULT 0")
        // The column check stops the ALTER from failing when the column already exists, since
        // SQLite rejects adding a duplicate column.
        if (oldVersion < 6 && !hasColumn(db, "Categories", "IsEncrypted")) db.execSQL("ALTER TABLE Categories ADD COLUMN IsEncrypted INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 7 && !hasColumn(db, "CategoryLocks", "IsDeleted")) db.execSQL("ALTER TABLE CategoryLocks ADD COLUMN IsDeleted INTEGER NOT NULL DEFAULT 0")
    }

    private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
        val nameIndex = cursor.getColumnIndexOrThrow("name")
        while (cursor.moveToNext()) if (cursor.getString(nameIndex).equals(column, ignoreCase = true)) return true
        false
    }

    /**
     * A null or blank category returns notes of every category. deleted chooses IsDeleted 1 over
     * 0, so rows at state 2 never come back here. The category match is exact and case-sensitive,
     * unlike the NOCASE lookups elsewhere. Results are ordered newest UpdatedAt first.
     */
    fun getNotes(deleted: Boolean = false, category: String? = null): List<NoteRecord> {
        val selection = if (category.isNullOrBlank()) "IsDeleted=?" else "IsDeleted=? AND Category=?"
        val args = if (category.isNullOrBlank()) arrayOf(if (deleted) "1" else "0") else arrayOf(if (deleted) "1" else "0", category)
        return ArrayList<NoteRecord>().also { list ->
            readableDatabase.query("Notes", null, selection, args, null, null, "UpdatedAt DESC").use { c ->
                while (c.moveToNext()) list.add(
                    NoteRecord(
                        c.getLong(c.getColumnIndexOrThrow("Id")), c.getString(c.getColumnIndexOrThrow("Uid")),
                        normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Title"))), normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Body"))),
                        c.getString(c.getColumnIndexOrThrow("Category")), c.getInt(c.getColumnIndexOrThrow("IsChecked")) != 0, c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0,
                        c.getLong(c.getColumnIndexOrThrow("CreatedAt")), c.getLong(c.getColumnIndexOrThrow("UpdatedAt"))
                    )
                )
            }
        }
    }

    /**
     * Returns live and trashed notes, and wiped rows at state 2 only when includePermanent is
     * true. deleted is true for both 1 and 2, and the extra last argument marks state 2.
     */
    fun getAllIncludingTrash(includePermanent: Boolean = false): List<NoteRecord> {
        val list = mutableListOf<NoteRecord>()
        readableDatabase.query("Notes", null, if (includePermanent) null else "IsDeleted<>2", null, null, null, "UpdatedAt DESC").use { c ->
            while (c.moveToNext()) list.add(
                NoteRecord(
                    c.getLong(c.getColumnIndexOrThrow("Id")), c.getString(c.getColumnIndexOrThrow("Uid")),
                    normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Title"))), normalizeNewLines(c.getString(c.getColumnIndexOrThrow("Body"))),
                    c.getString(c.getColumnIndexOrThrow("Category")), c.getInt(c.getColumnIndexOrThrow("IsChecked")) != 0,
                    c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0,
                    c.getLong(c.getColumnIndexOrThrow("CreatedAt")), c.getLong(c.getColumnIndexOrThrow("UpdatedAt")),
                    c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 2
                )
            )
        }
        return list
    }

    fun getCategories(): List<String> = ArrayList<String>().also { list ->
        readableDatabase.rawQuery("SELECT Name FROM Categories ORDER BY Name COLLATE NOCASE", null).use { while (it.moveToNext()) list.add(it.getString(0)) }
    }

    /**
     * Uses the same ordering as getCategories, limited to locked names.
     */
    fun getLockedCategories(): List<String> = ArrayList<String>().also { list ->
        readableDatabase.rawQuery("SELECT Name FROM Categories WHERE IsLocked=1 ORDER BY Name COLLATE NOCASE", null).use { while (it.moveToNext()) list.add(it.getString(0)) }
    }

    fun hasLockedCategories(): Boolean = readableDatabase.rawQuery("SELECT 1 FROM Categories WHERE IsLocked=1 LIMIT 1", null).use { it.moveToFirst() }
    /**
     * Name lookups here ignore case, and an unknown category reads as false.
     */
    fun isCategoryLocked(value: String): Boolean = readableDatabase.rawQuery("SELECT IsLocked FROM Categories WHERE Name=? COLLATE NOCASE", arrayOf(value)).use { it.moveToFirst() && it.getInt(0) != 0 }
    fun isCategoryEncrypted(value: String): Boolean = readableDatabase.rawQuery("SELECT IsEncrypted FROM Categories WHERE Name=? COLLATE NOCASE", arrayOf(value)).use { it.moveToFirst() && it.getInt(0) != 0 }
    /**
     * addCategory runs first, so the UPDATE finds a row for an existing or newly added name.
     */
    fun setCategoryEncrypted(value: String, encrypted: Boolean) { addCategory(value); writableDatabase.execSQL("UPDATE Categories SET IsEncrypted=? WHERE Name=? COLLATE NOCASE", arrayOf(if (encrypted) 1 else 0, value)) }

    /**
     * Writes every new title and body, plus the optional category encryption flags, in one
     * transaction. If a note id no longer matches exactly one row, check throws before
     * setTransactionSuccessful. endTransaction then rolls back every update made so far.
     * preserveTimestamps leaves UpdatedAt untouched.
     */
    fun updatePayloadsAtomically(updates: List<NotePayloadUpdate>, categoryEncryptionUpdates: Map<String, Boolean> = emptyMap(), preserveTimestamps: Boolean = false) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            updates.forEach { update ->
                val values = ContentValues().apply {
                    put("Title", update.title); put("Body", update.body)
                    if (!preserveTimestamps) put("UpdatedAt", System.currentTimeMillis())
                }
                val changed = db.update("Notes", values, "Id=?", arrayOf(update.id.toString()))
                check(changed == 1) { "A note changed during the encryption operation." }
            }
            categoryEncryptionUpdates.forEach { (category, encrypted) ->
                db.execSQL("UPDATE Categories SET IsEncrypted=? WHERE Name=? COLLATE NOCASE", arrayOf(if (encrypted) 1 else 0, category))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * addCategory runs before and outside the transaction. stamp is later than the existing lock
     * record: with an old UpdatedAt of 5000 and a clock reading 4000, it becomes 5001. The flags
     * and a lock record with IsDeleted 0 are written in the same transaction.
     */
    fun setCategorySecurity(value: String, locked: Boolean, encrypted: Boolean) {
        addCategory(value)
        val stamp = maxOf(System.currentTimeMillis(), nextCategoryLockTime(value))
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("UPDATE Categories SET IsLocked=?,IsEncrypted=? WHERE Name=? COLLATE NOCASE", arrayOf(if (locked) 1 else 0, if (encrypted) 1 else 0, value))
            db.execSQL("INSERT OR REPLACE INTO CategoryLocks(Name,IsLocked,UpdatedAt,IsDeleted) VALUES(?,?,?,0)", arrayOf(value, if (locked) 1 else 0, stamp))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Stamps the new lock state after any existing record, then leaves saveCategoryLock to write
     * both tables.
     */
    fun setCategoryLocked(value: String, locked: Boolean) {
        addCategory(value)
        saveCategoryLock(CategoryLockRecord(value, locked, nextCategoryLockTime(value)))
    }

    /**
     * Returns a time strictly after the category's last lock record, or the current time if that
     * is later. With no record the base is 0, so the result is the current time.
     */
    private fun nextCategoryLockTime(name: String): Long {
        val existing = getCategoryLocks().firstOrNull { it.name.equals(name, ignoreCase = true) }
        return maxOf(System.currentTimeMillis(), (existing?.updated ?: 0L) + 1L)
    }
    fun getCategoryLocks(): List<CategoryLockRecord> = ArrayList<CategoryLockRecord>().also { list ->
        readableDatabase.rawQuery("SELECT Name,IsLocked,UpdatedAt,IsDeleted FROM CategoryLocks", null).use { while (it.moveToNext()) list.add(CategoryLockRecord(it.getString(0), it.getInt(1) != 0, it.getLong(2), it.getInt(3) != 0)) }
    }

    /**
     * Writes the record exactly as given, replacing any row with the same name in any case. Its
     * effect on categories and notes is applied in the same transaction.
     */
    fun saveCategoryLock(item: CategoryLockRecord) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("INSERT OR REPLACE INTO CategoryLocks(Name,IsLocked,UpdatedAt,IsDeleted) VALUES(?,?,?,?)", arrayOf(item.name, if (item.locked) 1 else 0, item.updated, if (item.deleted) 1 else 0))
            if (item.deleted) {
                // Notes of a deleted category go to the trash and lose their category.
                db.execSQL(
                    "UPDATE Notes SET IsDeleted=CASE WHEN IsDeleted=0 THEN 1 ELSE IsDeleted END,Category='',UpdatedAt=? WHERE Category=? COLLATE NOCASE",
                    arrayOf(item.updated, item.name)
                )
                // Name carries NOCASE collation, so this removes the category whatever the case of
                // item.name.
                db.delete("Categories", "Name=?", arrayOf(item.name))
            } else {
                // Only a lock needs the category row to exist; an unlock just updates a row if one
                // is there.
                if (item.locked) addCategory(item.name)
                db.execSQL("UPDATE Categories SET IsLocked=? WHERE Name=? COLLATE NOCASE", arrayOf(if (item.locked) 1 else 0, item.name))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Scans all notes that are not wiped, so a note at state 2 gives null.
     */
    fun getNoteById(id: Long): NoteRecord? = getAllIncludingTrash().firstOrNull { it.id == id }
    /**
     * Counts trashed notes as well as live ones.
     */
    fun countNotesInCategory(value: String): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM Notes WHERE Category=? COLLATE NOCASE", arrayOf(value)).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Names that are blank after trimming are ignored, and an existing name in any case is left as
     * it is. If the category's lock record is marked deleted, a fresh unlocked record with a later
     * stamp revives it.
     */
    fun addCategory(value: String) {
        val name = value.trim()
        if (name.isEmpty()) return
        writableDatabase.execSQL("INSERT OR IGNORE INTO Categories(Name) VALUES(?)", arrayOf(name))
        val existing = getCategoryLocks().firstOrNull { it.name.equals(name, ignoreCase = true) }
        if (existing?.deleted == true) saveCategoryLock(CategoryLockRecord(name, false, nextCategoryLockTime(name)))
    }
    /**
     * Marks the lock record deleted with a later stamp. saveCategoryLock then trashes the
     * category's notes and drops its Categories row.
     */
    fun deleteCategory(value: String) = saveCategoryLock(CategoryLockRecord(value, false, nextCategoryLockTime(value), true))
    /**
     * Includes wiped rows, so a uid still matches after deleteForever or emptyTrash.
     */
    fun findByUid(uid: String): NoteRecord? = getAllIncludingTrash(true).firstOrNull { it.uid == uid }

    /**
     * Normalizes and stamps the note in place, so the caller's object reflects what was stored. An
     * id of 0 means a new row: insertOrThrow assigns the id and throws on a duplicate Uid. Any
     * other id updates that row.
     */
    fun save(note: NoteRecord) {
        note.title = normalizeNewLines(note.title)
        note.body = normalizeNewLines(note.body)
        if (note.category.isNotBlank()) addCategory(note.category)
        note.updatedAt = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("Uid", note.uid); put("Title", note.title); put("Body", note.body); put("Category", note.category)
            put("IsChecked", if (note.isChecked) 1 else 0)
            // Permanent deletion takes priority over trash when both flags are set.
            put("IsDeleted", if (note.permanentlyDeleted) 2 else if (note.deleted) 1 else 0)
            put("CreatedAt", note.createdAt); put("UpdatedAt", note.updatedAt)
        }
        if (note.id == 0L) note.id = writableDatabase.insertOrThrow("Notes", null, values)
        else writableDatabase.update("Notes", values, "Id=?", arrayOf(note.id.toString()))
    }

    /**
     * Stores a note received from elsewhere and keeps its own UpdatedAt. With CONFLICT_REPLACE, a
     * row with the same Uid is deleted and a new one is inserted, so the local Id changes.
     */
    @Throws(InvalidCipherTextException::class)
    fun saveRemote(note: NoteRecord) {
        if (note.category.isNotBlank()) addCategory(note.category)
        // Only plain notes in an encrypted category are encrypted. If either field already starts
        // with the encrypted prefix, the note is stored as received.
        if (note.category.isNotBlank() && isCategoryEncrypted(note.category) && !note.title.startsWith("ZALRORIA-ENC-V1:BASE64:") && !note.body.startsWith("ZALRORIA-ENC-V1:BASE64:")) {
            // A missing key throws before anything is written to Notes, though addCategory above
            // has already run.
            val key = EncryptedNoteCrypto.loadCategoryKey(appContext, note.category)
                ?: error("Encryption key unavailable for the remote note category.")
            // The key bytes are zeroed in finally whether or not encryption succeeds.
            try {
                // Title and body are joined with a newline into one ciphertext stored in Title,
                // and Body is left empty.
                note.title = EncryptedNoteCrypto.encrypt(normalizeNewLines("${note.title}\n${note.body}"), key)
                note.body = ""
            } finally { key.fill(0) }
        }
        val values = ContentValues().apply {
            put("Uid", note.uid); put("Title", normalizeNewLines(note.title)); put("Body", normalizeNewLines(note.body)); put("Category", note.category)
            put("IsChecked", if (note.isChecked) 1 else 0)
            put("IsDeleted", if (note.permanentlyDeleted) 2 else if (note.deleted) 1 else 0)
            put("CreatedAt", note.createdAt); put("UpdatedAt", note.updatedAt)
        }
        writableDatabase.insertWithOnConflict("Notes", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Each trash method changes only rows in the expected state, so calling it on a note in
     * another state does nothing. UpdatedAt moves past its old value even if the clock is behind:
     * 5000 with a clock of 4000 becomes 5001.
     */
    fun moveToTrash(id: Long) = writableDatabase.execSQL("UPDATE Notes SET IsDeleted=1,UpdatedAt=MAX(UpdatedAt+1,?) WHERE Id=? AND IsDeleted=0", arrayOf(System.currentTimeMillis(), id))
    fun restore(id: Long) = writableDatabase.execSQL("UPDATE Notes SET IsDeleted=0,UpdatedAt=MAX(UpdatedAt+1,?) WHERE Id=? AND IsDeleted=1", arrayOf(System.currentTimeMillis(), id))
    /**
     * Wipes the content and category of a trashed note but keeps the row and its Uid at state 2.
     */
    fun deleteForever(id: Long) = writableDatabase.execSQL("UPDATE Notes SET Title='',Body='',Category='',IsChecked=0,IsDeleted=2,UpdatedAt=MAX(UpdatedAt+1,?) WHERE Id=? AND IsDeleted=1", arrayOf(System.currentTimeMillis(), id))
    /**
     * Applies the same wipe as deleteForever to every trashed note at once.
     */
    fun emptyTrash() = writableDatabase.execSQL("UPDATE Notes SET Title='',Body='',Category='',IsChecked=0,IsDeleted=2,UpdatedAt=MAX(UpdatedAt+1,?) WHERE IsDeleted=1", arrayOf(System.currentTimeMillis()))

    companion object {
        /** Turns CRLF and lone CR line breaks into '\n'; null becomes an empty string. */
        fun normalizeNewLines(value: String?): String = (value ?: "").replace("\r\n", "\n").replace('\r', '\n')
    }
}
