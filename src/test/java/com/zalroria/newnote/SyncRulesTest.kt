/*
 * Checks how one DavSyncService.sync call settles conflicts between a local NotesStore and a DAV
 * server by seeding both sides, syncing once and reading both sides back. The local side is
 * written through NotesStore and the remote side straight onto DavTestServer. That way each case
 * sets exact stamps and deletion markers without a second install. Notes are paired by uid, which
 * is also the server object name "<uid>.ics". The lock test expects category records to pair by
 * name regardless of case.
 */
package com.zalroria.newnote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** DavSyncService's merge rules, with the other side's state written straight to the DAV server. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dav = DavTestServer()
    private val store = NotesStore(context)
    /**
     * Base stamp for every seeded record: cases differ from it by small offsets (t + 10 beats t),
     * and a tie uses t on both sides.
     */
    private val t = 1_700_000_000_000L

    /**
     * Calls the sync directly, not through an activity, with the test server's URL and fixed
     * account; the assertions read both sides right after it returns.
     */
    private fun sync() = DavSyncService.sync(context, store, dav.url, DavTestServer.EMAIL, DavTestServer.PASSWORD)

    /**
     * Seeds a local record with a chosen uid and with createdAt equal to updatedAt, so both stamps
     * equal the given value; permanent marks a tombstone, deleted alone a trashed note.
     */
    private fun local(uid: String, title: String, updated: Long, deleted: Boolean = false, permanent: Boolean = false) =
        store.saveRemote(NoteRecord(uid = uid, title = title, createdAt = updated, updatedAt = updated, deleted = deleted, permanentlyDeleted = permanent))

    /**
     * Raw calendar text of the server copy: uid "a" is fetched with GET from the server URL plus
     * "a.ics".
     */
    private fun remote(uid: String) = dav.send("GET", "${dav.url}$uid.ics").body

    @Test
    fun newerSideWinsDeletionWinsATieAndATombstoneWinsAlways() {
        // Case a has local t+10 against remote t, so the local title is expected to overwrite the
        // server's SUMMARY; case b is the mirror, and the server title is expected locally.
        local("a", "local newer", t + 10); dav.putNote("a", "remote older", "", t)
        local("b", "local older", t); dav.putNote("b", "remote newer", "", t + 10)
        // Cases c and d tie at t with one side in the trash: deletion is expected to win either
        // way, so c ends trashed locally and d carries the TRASH marker on the server.
        local("c", "tie active", t); dav.putNote("c", "tie trashed", "", t, "TRASH")
        local("d", "tie trashed", t, deleted = true); dav.putNote("d", "tie active", "", t)
        // Cases e and f set a permanently deleted copy against a live one edited 50 ms later: the
        // tombstone is still expected to win, e locally with its title emptied and f on the
        // server.
        local("e", "live and newer", t + 50); dav.putNote("e", "", "", t, "PERMANENT")
        local("f", "", t, deleted = true, permanent = true); dav.putNote("f", "edited later", "", t + 50)
        // Cases g and h exist on one side only and are expected to be copied to the other, body
        // included.
        dav.putNote("g", "only remote", "body", t)
        local("h", "only local", t)
        sync()

        assertTrue(remote("a").contains("SUMMARY:local newer"))
        assertEquals("remote newer", store.findByUid("b")!!.title)
        assertTrue(store.findByUid("c")!!.deleted)
        assertTrue(remote("d").contains("X-ZALRORIA-DELETED:TRASH"))
        assertTrue(store.findByUid("e")!!.permanentlyDeleted)
        assertEquals("", store.findByUid("e")!!.title)
        assertTrue(remote("f").contains("X-ZALRORIA-DELETED:PERMANENT"))
        assertTrue(store.findByUid("f")!!.permanentlyDeleted)
        assertEquals("body", store.findByUid("g")!!.body)
        assertTrue(remote("h").contains("SUMMARY:only local"))
    }

    @Test
    fun categoryLocksMergeByStampThenDeletionThenLockAcrossNameCase() {
        // Older is stamped t locally while the server's "older" is stamped t+1 and locked, so the
        // server record is expected to replace the local one, lowercase name included.
        store.addCategory("Older")
        store.saveCategoryLock(CategoryLockRecord("Older", locked = false, updated = t))
        // Gone ties at t but the server copy is deleted: deletion is expected to win, removing the
        // category and trashing its note with the category cleared.
        store.addCategory("Gone")
        store.saveCategoryLock(CategoryLockRecord("Gone", locked = false, updated = t))
        val inGone = NoteRecord(title = "in gone", category = "Gone").also(store::save)
        // Tie has equal stamps and neither side deleted, so the locked side is expected to win;
        // Mine is newer locally (t+5 against t+1) and locked; Theirs exists only on the server.
        store.saveCategoryLock(CategoryLockRecord("Tie", locked = true, updated = t))
        store.saveCategoryLock(CategoryLockRecord("Mine", locked = true, updated = t + 5))
        dav.putCategoryLocks(
            CategoryLockRecord("older", locked = true, updated = t + 1),
            CategoryLockRecord("Gone", locked = false, updated = t, deleted = true),
            CategoryLockRecord("Tie", locked = false, updated = t),
            CategoryLockRecord("Mine", locked = false, updated = t + 1),
            CategoryLockRecord("Theirs", locked = true, updated = t),
        )
        sync()

        // Keyed by lowercase name because the winning record may carry the other side's case.
        val locks = store.getCategoryLocks().associateBy { it.name.lowercase() }
        assertEquals(CategoryLockRecord("older", locked = true, updated = t + 1), locks["older"])
        assertTrue(store.isCategoryLocked("Older"))
        assertTrue(locks["gone"]!!.deleted)
        assertFalse(store.getCategories().contains("Gone"))
        assertTrue(store.getNoteById(inGone.id)!!.let { it.deleted && it.category.isEmpty() })
        assertTrue(locks["tie"]!!.locked && locks["mine"]!!.locked && locks["theirs"]!!.locked)
        assertTrue(store.isCategoryLocked("Theirs"))
        // The server keeps the merged set: attributes of each <category> record by its name.
        val server = Regex("<\\w+:category ([^>]*?)/>").findAll(dav.categoryLocks())
            .map { record -> Regex("(\\w+)=\"([^\"]*)\"").findAll(record.groupValues[1]).associate { it.groupValues[1] to it.groupValues[2] } }
            .associateBy { it["name"] }
        // Server attributes are text: locked is written as "1" and updated as the decimal stamp,
        // here t+5 from the local Mine.
        assertEquals(listOf("1", "${t + 5}"), listOf(server["Mine"]!!["locked"], server["Mine"]!!["updated"]))
        assertEquals("1", server["Tie"]!!["locked"])
        assertEquals("1", server["Gone"]!!["deleted"])
    }
}
