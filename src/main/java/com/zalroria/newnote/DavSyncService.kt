/*
 * Synchronizes the local note store with a CalDAV calendar collection over HTTPS, one
 * whole-library sync at a time, and returns how many local notes are not permanently deleted. sync
 * takes the process-wide gate and hands off to syncInternal. syncInternal lists the collection
 * with PROPFIND and downloads each .ics resource. It parses each one into a note and checks that
 * every winning encrypted remote note decrypts with its local category key. It then merges by UID,
 * uploads local winners and local-only notes with PUT, and last reconciles the category-lock
 * property under an optional DAV LOCK. The XML and iCalendar helpers are pure conversions used by
 * those steps.
 */
package com.zalroria.newnote

import android.content.Context
import android.util.Base64
import android.util.Log
import android.util.Xml
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.locks.ReentrantLock
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * CalDAV-style note sync.
 *
 * Flow:
 * 1. PROPFIND Depth: 1 lists iCalendar resources in the calendar collection.
 * 2. GET each .ics resource and read VJOURNAL/DESCRIPTION back into a note.
 * 3. Check remote encrypted notes against the local category keys.
 * 4. Merge by UID:
 *    - the newer side wins, a deletion wins an equal timestamp
 *    - a remote-only note is saved locally
 *    - a local-only note (active, trashed or permanently deleted) is uploaded with PUT
 * 5. Category locks are a separate DAV collection property:
 *    - PROPFIND reads the category-lock metadata.
 *    - Per-category timestamps merge before upload with PROPPATCH.
 *    - The collection is protected by an exclusive DAV write lock when the server supports LOCK.
 */
object DavSyncService {
    private const val TAG = "NotesSync"
    /**
     * Namespace URI of standard WebDAV elements. Namespace processing is switched on in
     * newSafePullParser, so the parsers compare element namespaces against this value.
     */
    private const val DAV_NS = "DAV:"
    /**
     * Namespace of the custom category-locks property. It must match what the PROPFIND and
     * PROPPATCH bodies write, because parseCategoryLockPropstats only recognizes elements in this
     * namespace.
     */
    private const val NOTES_NS = "https://notes.example/ns/notes"

    /** Serializes whole-library syncs. */
    private val syncGate = ReentrantLock()

    /**
     * Content type sent with every PUT of a serialized note.
     */
    private val noteCalendarType = "text/calendar; charset=utf-8".toMediaType()

    /**
     * Returns the count computed by syncInternal. The cancellation hooks run in a fixed order:
     * beginWaiting before blocking on the gate, acquired once it is held, and finish always, even
     * if waiting or syncing throws.
     */
    fun sync(
        context: Context,
        store: NotesStore,
        endpoint: String,
        email: String,
        password: String,
        cancellation: SyncCancellation? = null
    ): Int {
        // Reported before lockInterruptibly, so a caller can cancel while this sync is still
        // queued behind another one.
        cancellation?.beginWaiting()
        var lockAcquired = false
        return try {
            // An interrupt while waiting throws InterruptedException before lockAcquired is set,
            // so the finally block never unlocks a gate this thread does not hold.
            syncGate.lockInterruptibly()
            lockAcquired = true
            cancellation?.acquired()
            syncInternal(
                context = context,
                store = store,
                endpoint = endpoint,
                email = email,
                password = password,
                cancellation = cancellation
            )
        } finally {
            if (lockAcquired) syncGate.unlock()
            cancellation?.finish()
        }
    }

    /**
     * Runs the full sync and records the current phase in step. Any exception is logged with that
     * phase and the host, then rethrown unchanged, so callers still see specific types such as
     * ServerEncryptionException.
     */
    private fun syncInternal(
        context: Context,
        store: NotesStore,
        endpoint: String,
        email: String,
        password: String,
        cancellation: SyncCancellation?
    ): Int {
        var host = "unknown"
        var step = "validate DAV endpoint"
        try {
            // A malformed URL throws here and is logged under the initial step name.
            var collectionUri = URI(endpoint.trim())
            // Host is captured before validation, so even a rejected non-HTTPS endpoint is logged
            // with its host.
            host = collectionUri.host ?: "unknown"
            require(collectionUri.scheme == "https") { "Enter a valid HTTPS DAV URL." }
            require(email.isNotBlank() && password.isNotBlank()) { "Email and DAV password are required." }
            // A trailing slash is required for URI.resolve to treat the collection as a directory.
            // Resolving "x.ics" against path "/dav/notes" gives "/dav/x.ics", but against
            // "/dav/notes/" it gives "/dav/notes/x.ics".
            if (!collectionUri.path.endsWith("/")) {
                collectionUri = URI("$collectionUri/")
            }
            // NO_WRAP keeps the Base64 credentials on one line; a wrapped value would put a
            // newline inside the Authorization header.
            val authorization = "Basic " + Base64.encodeToString(
                "$email:$password".toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP
            )
            val baseClient = NetworkSecurity.client(context)
            // With a cancellation controller, calls go through a derived client with its own
            // Dispatcher that is attached to the controller. The interceptor runs
            // controller.check() before every request except UNLOCK, so the UNLOCK sent from
            // syncCategoryLocks' finally block is exempt from that check. Without a controller the
            // shared client is used as is.
            val client = cancellation?.let { controller ->
                baseClient.newBuilder()
                    .dispatcher(Dispatcher())
                    .addInterceptor { chain ->
                        if (chain.request().method != "UNLOCK") controller.check()
                        chain.proceed(chain.request())
                    }
                    .build()
                    .also(controller::attach)
            } ?: baseClient

            // Depth 1 asks for the collection and its direct members only. The etag, last-modified
            // and resourcetype properties are requested, but parseDavResources reads only each
            // href.
            val propfind = Request.Builder()
                .url(collectionUri.toURL())
                .header("Authorization", authorization)
                .header("Depth", "1")
                .method(
                    "PROPFIND",
                    """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:getetag/><d:getlastmodified/><d:resourcetype/></d:prop></d:propfind>"""
                        .toRequestBody("application/xml; charset=utf-8".toMediaType())
                )
                .build()
            step = "PROPFIND collection"
            Log.d(TAG, "Starting DAV sync with $host")
            val remoteFiles = client.newCall(propfind).execute().use { response ->
                Log.d(TAG, "PROPFIND $host returned HTTP ${response.code}")
                // 207 Multi-Status is a 2xx code, so any successful status is accepted and every
                // other status aborts the sync before anything is merged.
                if (response.code != 207 && !response.isSuccessful) {
                    throw IllegalStateException("PROPFIND failed: HTTP ${response.code} ${response.message}")
                }
                parseDavResources(response.body!!.byteStream(), collectionUri)
            }

            // UIDs seen remotely, used after the merge to pick the local notes that exist only on
            // this device.
            val remoteUids = linkedSetOf<String>()
            // All resources are downloaded before anything is merged, so one failing GET or
            // unparsable file aborts the sync before the local store changes.
            val incoming = remoteFiles.map { resourceUri ->
                cancellation?.check()
                step = "GET remote note"
                client.newCall(
                    Request.Builder()
                        .url(resourceUri.toURL())
                        .header("Authorization", authorization)
                        .get()
                        .build()
                ).execute().use { response ->
                    Log.d(TAG, "GET resource from $host returned HTTP ${response.code}")
                    if (!response.isSuccessful) {
                        throw IllegalStateException("GET resource failed: HTTP ${response.code} ${response.message}")
                    }
                    val note = parseIcs(response.body!!.string())
                        ?: throw IllegalStateException("Remote calendar item has no VJOURNAL UID.")
                    if (note.uid.isBlank()) {
                        note.uid = resourceUri.path.substringAfterLast('/').removeSuffix(".ics")
                    }
                    remoteUids.add(note.uid)
                    note
                }
            }

            // Verify remote encrypted notes against local category keys before
            // any merge or upload.
            step = "validate remote encryption"
            // Validation pass, run before any merge, so a key mismatch leaves local notes and the
            // server untouched. Only remote notes that would win are checked. Either no local note
            // exists, or the local timestamp is not later: local 1000 and remote 1000 counts as
            // remote newer. The note must also carry the encrypted flag or the encrypted title
            // prefix.
            incoming.forEach { remoteNote ->
                cancellation?.check()
                val localNote = store.findByUid(remoteNote.uid)
                // Skip permanently deleted notes and remote notes older than the local copy.
                if (remoteNote.permanentlyDeleted) return@forEach
                if (localNote?.permanentlyDeleted == true) return@forEach
                val remoteIsNewer = localNote?.updatedAt == null || localNote.updatedAt <= remoteNote.updatedAt
                val encrypted = remoteIsNewer &&
                    (remoteNote.remoteEncrypted || remoteNote.title.startsWith("ZALRORIA-ENC-"))
                if (!encrypted) return@forEach
                var key: ByteArray? = null
                try {
                    // A missing key throws here and is handled in the same way as a failed
                    // decryption.
                    key = EncryptedNoteCrypto.loadCategoryKey(context, remoteNote.category)
                        ?: throw IllegalStateException()
                    EncryptedNoteCrypto.decrypt(remoteNote.title, key)
                } catch (_: Exception) {
                    // commit writes the mismatch flag synchronously before the sync is aborted.
                    // The flag is only removed after a fully successful sync.
                    context.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("sync_key_mismatch", true)
                        .commit()
                    throw ServerEncryptionException(
                        context.getString(R.string.sync_server_encryption_changed)
                    )
                } finally {
                    // The key bytes are zeroed whether decryption succeeded or failed.
                    key?.fill(0)
                }
            }

            // Merge remote notes: the newer side wins, and on equal timestamps
            // the deleted side wins.
            incoming.forEach { remoteNote ->
                cancellation?.check()
                val localNote = store.findByUid(remoteNote.uid)
                // Branches are tried in order, so permanent deletion on either side takes
                // precedence over timestamps. If timestamps and deletion states are equal, no
                // branch matches and nothing happens.
                when {
                    localNote == null -> store.saveRemote(remoteNote)
                    // The remote tombstone takes the local id, so saveRemote stores it under the
                    // existing local note's identity.
                    remoteNote.permanentlyDeleted && !localNote.permanentlyDeleted -> {
                        remoteNote.id = localNote.id
                        store.saveRemote(remoteNote)
                    }
                    // A local permanent deletion is pushed to the server whatever the remote
                    // timestamp is.
                    localNote.permanentlyDeleted && !remoteNote.permanentlyDeleted -> {
                        put(client, collectionUri, authorization, context, store, localNote)
                    }
                    // Example: both sides at 5000 ms, remote trashed and local active, so the
                    // remote note wins and the trash state is saved locally.
                    remoteNote.updatedAt > localNote.updatedAt ||
                        (remoteNote.updatedAt == localNote.updatedAt && remoteNote.deleted && !localNote.deleted) -> {
                        remoteNote.id = localNote.id
                        store.saveRemote(remoteNote)
                    }
                    localNote.updatedAt > remoteNote.updatedAt ||
                        (localNote.updatedAt == remoteNote.updatedAt && localNote.deleted && !remoteNote.deleted) ->
                        put(client, collectionUri, authorization, context, store, localNote)
                }
            }

            // Read after the merge, so this list reflects any remote notes just saved.
            val allLocalNotes = store.getAllIncludingTrash(true)
            allLocalNotes.forEach { note ->
                cancellation?.check()
                // Notes already PUT during the merge are not uploaded again here, because their
                // UIDs were added to remoteUids when they were downloaded.
                if (note.uid !in remoteUids) {
                    step = "PUT local note"
                    put(client, collectionUri, authorization, context, store, note)
                }
            }
            // Category locks run only after all note transfers. A failure here still fails the
            // whole sync, although notes may already be on the server.
            step = "synchronize category locks"
            cancellation?.check()
            syncCategoryLocks(client, collectionUri, authorization, store)
            // Clear the key-mismatch flag only after the whole sync has succeeded.
            context.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)
                .edit().remove("sync_key_mismatch").commit()
            Log.i(TAG, "DAV sync completed successfully with $host; processed ${allLocalNotes.size} notes")
            // Counts the list read after the merge, leaving out permanently deleted notes.
            return allLocalNotes.count { !it.permanentlyDeleted }
        } catch (exception: Exception) {
            // Rethrows the original exception, so the caller sees its real type and message.
            Log.e(TAG, "DAV sync failed at '$step' for $host: ${exception.message}", exception)
            throw exception
        }
    }

    // ---------------------------------------------------------------------
    // Category lock metadata
    // ---------------------------------------------------------------------

    private data class CategoryLockPropstat(
        val status: String,
        val hasCategoryLockProperty: Boolean,
        val categories: List<CategoryLockRecord>
    )

    /**
     * Reconcile the complete named category lock set.
     *
     * The lock token stays valid through PROPPATCH. UNLOCK runs from finally,
     * so it is sent even when a later step fails.
     */
    private fun syncCategoryLocks(
        client: OkHttpClient,
        collectionUri: URI,
        authorization: String,
        store: NotesStore
    ) {
        val xml = "application/xml; charset=utf-8".toMediaType()

        /**
         * Exclusive write lock on the collection itself (Depth 0), asking the server to expire it
         * after 60 seconds. The token comes from the Lock-Token response header.
         */
        val lockToken = client.newCall(
            Request.Builder()
                .url(collectionUri.toURL())
                .header("Authorization", authorization)
                .header("Depth", "0")
                .header("Timeout", "Second-60")
                .method(
                    "LOCK",
                    """<d:lockinfo xmlns:d="DAV:"><d:lockscope><d:exclusive/></d:lockscope><d:locktype><d:write/></d:locktype></d:lockinfo>"""
                        .toRequestBody(xml)
                )
                .build()
        ).execute().use { response ->
            when {
                // 405 and 501 mean LOCK is not supported. The token is null, so the PROPPATCH is
                // sent without an If header and no UNLOCK follows.
                response.code == 405 || response.code == 501 -> {
                    // Servers without LOCK support are merged without a collection lock.
                    Log.w(TAG, "DAV server does not support collection LOCK; merging category locks without a DAV lock")
                    null
                }
                response.isSuccessful -> response.header("Lock-Token")
                    ?: throw IllegalStateException("DAV server did not return a lock token.")
                else -> throw IllegalStateException(
                    "Cannot synchronize category locks: DAV collection locking failed " +
                        "(HTTP ${response.code}). Notes may already have synchronized."
                )
            }
        }

        try {
            // Keyed by lowercase name, so "Work" and "work" are one category. The linked map keeps
            // the server's order and appends local-only categories at the end.
            val remoteById = linkedMapOf<String, CategoryLockRecord>()
            client.newCall(
                Request.Builder()
                    .url(collectionUri.toURL())
                    .header("Authorization", authorization)
                    .header("Depth", "0")
                    .method(
                        "PROPFIND",
                        """<d:propfind xmlns:d="DAV:" xmlns:n="$NOTES_NS"><d:prop><n:category-locks/></d:prop></d:propfind>"""
                            .toRequestBody(xml)
                    )
                    .build()
            ).execute().use { response ->
                if (response.code != 207) {
                    throw IllegalStateException(
                        "Cannot read category locks: HTTP ${response.code}"
                    )
                }
                // At least one propstat must mention the property. A 404 propstat means the
                // property has never been written, and the remote set is then empty.
                var foundPropertyStatus = false
                parseCategoryLockPropstats(response.body!!.byteStream()).forEach { propstat ->
                    if (!propstat.hasCategoryLockProperty) return@forEach
                    foundPropertyStatus = true
                    // Status lines look like "HTTP/1.1 200 OK", so the codes are matched with
                    // surrounding spaces.
                    if (propstat.status.contains(" 404 ")) return@forEach
                    if (!propstat.status.contains(" 200 ")) {
                        throw IllegalStateException(
                            "Cannot read category lock property: ${propstat.status}"
                        )
                    }
                    // If the server lists the same name twice, the later record replaces the
                    // earlier one.
                    propstat.categories.forEach { record ->
                        remoteById[record.name.lowercase(Locale.ROOT)] = record
                    }
                }
                if (!foundPropertyStatus) {
                    throw IllegalStateException(
                        "DAV server did not return the category lock property status."
                    )
                }
            }

            store.getCategoryLocks().forEach { local ->
                val key = local.name.lowercase(Locale.ROOT)
                val remote = remoteById[key]
                // Local replaces remote when: it is absent remotely; it is newer; it is equal in
                // time and deleted while remote is not; or it is equal in time and deletion and
                // locked while remote is unlocked. Example: both at 7000, neither deleted, local
                // locked and remote not, so the local record is kept.
                if (remote == null ||
                    local.updated > remote.updated ||
                    (local.updated == remote.updated && local.deleted && !remote.deleted) ||
                    (
                        local.updated == remote.updated &&
                            local.deleted == remote.deleted &&
                            local.locked &&
                            !remote.locked
                        )
                ) {
                    remoteById[key] = local
                }
            }

            // The full merged set, including deleted tombstones, is serialized. PROPPATCH replaces
            // the whole property value rather than patching single entries.
            val propertyXml = remoteById.values.joinToString(separator = "") { category ->
                """<n:category name="${xmlAttribute(category.name)}" locked="${if (category.locked) 1 else 0}" deleted="${if (category.deleted) 1 else 0}" updated="${category.updated}"/>"""
            }
            // The If header wraps the token in parentheses as an untagged list, which authorizes
            // the PROPPATCH under the exclusive lock.
            val ifHeader = lockToken?.let { "($it)" }
            val proppatch = Request.Builder()
                .url(collectionUri.toURL())
                .header("Authorization", authorization)
            if (ifHeader != null) proppatch.header("If", ifHeader)
            proppatch.method(
                "PROPPATCH",
                """<d:propertyupdate xmlns:d="DAV:" xmlns:n="$NOTES_NS"><d:set><d:prop><n:category-locks>$propertyXml</n:category-locks></d:prop></d:set></d:propertyupdate>"""
                    .toRequestBody(xml)
            )
            client.newCall(proppatch.build()).execute().use { response ->
                if (response.code != 207) {
                    throw IllegalStateException(
                        "Cannot write category locks: HTTP ${response.code}"
                    )
                }
                // The write counts as accepted only if some propstat for the property reports 200.
                val accepted = parseCategoryLockPropstats(response.body!!.byteStream()).any { propstat ->
                    propstat.hasCategoryLockProperty && propstat.status.contains(" 200 ")
                }
                if (!accepted) {
                    throw IllegalStateException("The server rejected the category lock property.")
                }
            }

            // Save a merged record only where it beats the current local record,
            // so local changes made during the merge are kept.
            remoteById.values.forEach { remoteCategory ->
                val current = store.getCategoryLocks().firstOrNull {
                    it.name.equals(remoteCategory.name, ignoreCase = true)
                }
                // Mirror of the upload rule with the sides swapped. The store is re-read for each
                // category, so a change made locally during the merge is compared against its
                // latest value.
                if (current == null ||
                    current.updated < remoteCategory.updated ||
                    (current.updated == remoteCategory.updated && remoteCategory.deleted && !current.deleted) ||
                    (
                        current.updated == remoteCategory.updated &&
                            current.deleted == remoteCategory.deleted &&
                            remoteCategory.locked &&
                            !current.locked
                        )
                ) {
                    store.saveCategoryLock(remoteCategory)
                }
            }
        } finally {
            // Runs even when reading, merging or writing failed. Its status is not checked,
            // because the response is only closed. The interceptor lets UNLOCK through after
            // cancellation.
            lockToken?.let { token ->
                client.newCall(
                    Request.Builder()
                        .url(collectionUri.toURL())
                        .header("Authorization", authorization)
                        .header("Lock-Token", token)
                        .method("UNLOCK", null)
                        .build()
                ).execute().close()
            }
        }
    }

    /**
     * Walks a multistatus body as a state machine. For each DAV propstat it collects the status
     * text, whether the category-locks element appeared, and the category records found only while
     * inside that element. A record that fails validation throws IllegalArgumentException and
     * aborts the sync.
     */
    private fun parseCategoryLockPropstats(input: InputStream): List<CategoryLockPropstat> {
        val parser = newSafePullParser(input)
        val propstats = mutableListOf<CategoryLockPropstat>()
        var inPropstat = false
        var status = ""
        var locksTag = false
        var hasProperty = false
        var categories = mutableListOf<CategoryLockRecord>()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    if (parser.name == "propstat" && parser.namespace == DAV_NS) {
                        inPropstat = true
                        // State is reset at each propstat, so records from one block never leak
                        // into the next.
                        status = ""
                        hasProperty = false
                        categories = mutableListOf()
                        locksTag = false
                    } else if (inPropstat && parser.name == "status" && parser.namespace == DAV_NS) {
                        status = parser.nextText().trim()
                    } else if (inPropstat && parser.name == "category-locks" && parser.namespace == NOTES_NS) {
                        hasProperty = true
                        locksTag = true
                    } else if (inPropstat && locksTag && parser.name == "category" && parser.namespace == NOTES_NS) {
                        // A missing locked attribute becomes empty and fails the check. A missing
                        // deleted attribute defaults to 0. A record marked both locked and deleted
                        // is rejected.
                        val name = parser.getAttributeValue(null, "name").orEmpty()
                        val lockedText = parser.getAttributeValue(null, "locked").orEmpty()
                        val deletedText = parser.getAttributeValue(null, "deleted") ?: "0"
                        val updatedAt = parser.getAttributeValue(null, "updated")?.toLongOrNull()
                        require(
                            name.isNotBlank() &&
                                (lockedText == "0" || lockedText == "1") &&
                                (deletedText == "0" || deletedText == "1") &&
                                !(lockedText == "1" && deletedText == "1") &&
                                updatedAt != null
                        ) { "Invalid category lock property." }
                        categories.add(
                            CategoryLockRecord(
                                name = name,
                                locked = lockedText == "1",
                                updated = updatedAt,
                                deleted = deletedText == "1"
                            )
                        )
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (inPropstat && parser.name == "category-locks" && parser.namespace == NOTES_NS) {
                        locksTag = false
                    } else if (inPropstat && parser.name == "propstat" && parser.namespace == DAV_NS) {
                        // A copy is stored, so later resets of categories cannot change records
                        // that were already added.
                        propstats.add(CategoryLockPropstat(status, hasProperty, categories.toList()))
                        inPropstat = false
                        locksTag = false
                    }
                }
                XmlPullParser.DOCDECL -> throw IllegalStateException("DAV XML document types are not supported.")
            }
            event = parser.next()
        }
        return propstats
    }

    /**
     * Builds the pull parser shared by both DAV parsers. Namespace processing must be on, because
     * both parsers compare parser.namespace.
     */
    private fun newSafePullParser(input: InputStream): XmlPullParser {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        try {
            // Turns off document type processing where the parser allows it. Parsers without this
            // feature keep their default.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false)
        } catch (_: XmlPullParserException) {
            // Some parsers do not support this optional feature.
        }
        // A null encoding lets the parser detect the charset from the XML declaration or byte
        // order mark.
        parser.setInput(input, null)
        return parser
    }

    /**
     * Escapes text for a double-quoted XML attribute; the ampersand is replaced first so later
     * entities are not escaped twice. Example: A"B&C becomes A&quot;B&amp;C. Tab, CR and LF become
     * character references because XML attribute normalization would otherwise turn them into
     * spaces.
     */
    private fun xmlAttribute(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace("\"", "&quot;")
            .replace("\r", "&#13;")
            .replace("\n", "&#10;")
            .replace("\t", "&#9;")

    // ---------------------------------------------------------------------
    // WebDAV PROPFIND parsing
    // ---------------------------------------------------------------------

    /** Parse DAV:href values from a PROPFIND multistatus response using a pull parser. */
    private fun parseDavResources(input: InputStream, collectionUri: URI): List<URI> {
        // Elements in the DAV namespace or in no namespace are accepted.
        val parser = newSafePullParser(input)
        val result = mutableListOf<URI>()
        var inResponse = false
        var currentHref: String? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    if (parser.name == "response" && (parser.namespace == DAV_NS || parser.namespace.isNullOrEmpty())) {
                        inResponse = true
                        currentHref = null
                    } else if (inResponse && parser.name == "href" &&
                        (parser.namespace == DAV_NS || parser.namespace.isNullOrEmpty())
                    ) {
                        // Only the last href inside a response is kept.
                        currentHref = parser.nextText().trim()
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (inResponse && parser.name == "response") {
                        // Each href, relative or absolute, is resolved against the collection.
                        // URI.resolve throws on an href that is not valid URI syntax, which aborts
                        // the sync.
                        currentHref?.takeIf { it.isNotBlank() }?.let { href ->
                            val resolved = collectionUri.resolve(href)
                            // Only .ics resources on the collection's server are notes; the collection itself
                            // and other entries are skipped.
                            if (sameOrigin(resolved, collectionUri) &&
                                resolved.path?.endsWith(".ics", ignoreCase = true) == true
                            ) {
                                result.add(resolved)
                            }
                        }
                        currentHref = null
                        inResponse = false
                    }
                }
                XmlPullParser.DOCDECL -> throw IllegalStateException("DAV XML document types are not supported.")
            }
            event = parser.next()
        }
        return result
    }

    /**
     * Two URIs match when scheme and host are equal ignoring case and the effective ports match. A
     * missing port means 443 for https and 80 otherwise, so an https URI without a port matches
     * the same host with explicit port 443.
     */
    private fun sameOrigin(candidate: URI, base: URI): Boolean {
        fun effectivePort(uri: URI): Int =
            if (uri.port != -1) uri.port else if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
        return candidate.scheme.equals(base.scheme, ignoreCase = true) &&
            candidate.host != null &&
            candidate.host.equals(base.host, ignoreCase = true) &&
            effectivePort(candidate) == effectivePort(base)
    }

    /**
     * URLEncoder applies form encoding, so a space becomes "+", which is rewritten to %20 for a
     * path. Example: UID "a b/c" becomes "a%20b%2Fc.ics"; the encoded slash keeps every UID in a
     * single path segment.
     */
    private fun resourceUri(collectionUri: URI, uid: String): URI {
        val fileName = URLEncoder.encode(uid, Charsets.UTF_8.name()).replace("+", "%20") + ".ics"
        return collectionUri.resolve(fileName)
    }

    /**
     * Encrypts first when needed, which can change and save the note, then uploads the serialized
     * note to the path derived from its UID. Any non-2xx status throws and aborts the sync.
     */
    private fun put(
        client: OkHttpClient,
        collectionUri: URI,
        authorization: String,
        context: Context,
        store: NotesStore,
        note: NoteRecord
    ) {
        prepareEncryptedCategoryNote(context, store, note)
        val request = Request.Builder()
            .url(resourceUri(collectionUri, note.uid).toURL())
            .header("Authorization", authorization)
            .put(toIcs(note).toRequestBody(noteCalendarType))
            .build()

        client.newCall(request).execute().use { response ->
            Log.d(TAG, "PUT resource to ${request.url.host} returned HTTP ${response.code}")
            if (!response.isSuccessful) throw IllegalStateException("PUT resource failed: HTTP ${response.code} ${response.message}")
        }
    }

    /**
     * Encrypt a plaintext note of an encrypted category before it is uploaded.
     * The encrypted form is also saved locally.
     */
    private fun prepareEncryptedCategoryNote(context: Context, store: NotesStore, note: NoteRecord) {
        // Only notes in categories marked encrypted in the store are changed.
        if (!store.isCategoryEncrypted(note.category)) return
        val payloads = listOf(note.title, note.body)
        // If either field already holds a ciphertext payload, the note is left as it is.
        if (payloads.any { it.startsWith("ZALRORIA-ENC-V1:BASE64:") }) return
        // A missing key stops the sync instead of uploading plaintext from an encrypted category.
        val key = EncryptedNoteCrypto.loadCategoryKey(context, note.category)
            ?: throw IllegalStateException("Cannot sync plaintext from an encrypted category without its local key.")
        try {
            // Title and body are joined into one ciphertext stored in the title, and the body is
            // cleared. Example: title "List" and body "milk" encrypt "List\nmilk". This is the
            // layout parseIcs rebuilds from an encrypted description.
            note.title = EncryptedNoteCrypto.encrypt(
                NotesStore.normalizeNewLines(note.title + "\n" + note.body),
                key
            )
            note.body = ""
            // Saved before the PUT, so the local copy matches what is uploaded.
            store.save(note)
        } finally {
            key.fill(0)
        }
    }

    // ---------------------------------------------------------------------
    // Minimal iCalendar conversion
    // ---------------------------------------------------------------------

    private fun toIcs(note: NoteRecord): String {
        // DTSTAMP has whole-second UTC precision. The exact millisecond value goes in a separate
        // line, which parseIcs prefers: 1500 ms becomes second 1 in DTSTAMP, while the millisecond
        // line keeps 1500.
        val dtStamp = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(note.updatedAt))
        // An encrypted payload in either field is sent as the description.
        val encryptedPayload = listOf(note.title, note.body)
            .firstOrNull { it.startsWith("ZALRORIA-ENC-V1:BASE64:") }
        // With a ciphertext payload, the summary becomes a fixed placeholder and the ciphertext is
        // sent as the description.
        val summary = if (encryptedPayload != null) "Encrypted note" else note.title
        val description = encryptedPayload ?: note.body
        val encryptedFlag = if (encryptedPayload != null) "X-ZALRORIA-ENCRYPTED:1\r\n" else ""
        // Permanent deletion is checked before trash, so a note with both flags set is written as
        // PERMANENT.
        val deletionState = when {
            note.permanentlyDeleted -> "PERMANENT"
            note.deleted -> "TRASH"
            else -> "ACTIVE"
        }

        return buildString {
            append("BEGIN:VCALENDAR\r\n")
            append("VERSION:2.0\r\n")
            append("PRODID:-//Example//Notes//EN\r\n")
            append("BEGIN:VJOURNAL\r\n")
            append("UID:").append(escape(note.uid)).append("\r\n")
            append("DTSTAMP:").append(dtStamp).append("\r\n")
            append("SUMMARY:").append(escape(summary)).append("\r\n")
            append("DESCRIPTION:").append(escape(description)).append("\r\n")
            append("CATEGORIES:").append(escape(note.category)).append("\r\n")
            append("X-ZALRORIA-CHECKED:").append(if (note.isChecked) "1" else "0").append("\r\n")
            append("X-ZALRORIA-DELETED:").append(deletionState).append("\r\n")
            append("X-ZALRORIA-UPDATED-MS:").append(note.updatedAt).append("\r\n")
            // The encrypted flag line is added only when a ciphertext payload was found.
            append(encryptedFlag)
            append("END:VJOURNAL\r\n")
            append("END:VCALENDAR\r\n")
        }
    }

    /**
     * Parses the first VJOURNAL-style content of an iCalendar text into a note, or returns null
     * when no UID was found. An invalid millisecond timestamp or an unknown deletion state throws
     * and aborts the sync.
     */
    private fun parseIcs(value: String): NoteRecord? {
        // Unfolds continuation lines, which start with a space after CRLF or LF, or with a tab
        // after CRLF, before splitting into lines.
        val unfolded = value
            .replace("\r\n ", "")
            .replace("\n ", "")
            .replace("\r\n\t", "")
        val lines = unfolded.split(Regex("""\r?\n"""))

        val note = NoteRecord()
        var description = ""
        var exactUpdatedAt: Long? = null
        var encrypted = false
        var inVJournal = false

        lines.forEach { line ->
            when {
                line.equals("BEGIN:VJOURNAL", ignoreCase = true) -> inVJournal = true
                line.equals("END:VJOURNAL", ignoreCase = true) -> inVJournal = false
                inVJournal -> {
                    val separator = line.indexOf(':')
                    if (separator >= 0) {
                        // Property parameters after ";" are dropped and names are compared in
                        // upper case. The value is everything after the first colon, so a value
                        // may itself contain colons.
                        val rawName = line.substring(0, separator).substringBefore(';').uppercase()
                        // unescape runs on every value, before the property name is checked.
                        val value = unescape(line.substring(separator + 1))
                        when (rawName) {
                            "UID" -> note.uid = value
                            "SUMMARY" -> note.title = value
                            "CATEGORIES" -> note.category = value
                            "DESCRIPTION" -> description += value
                            "DTSTAMP", "LAST-MODIFIED" -> runCatching {
                                // An unparsable date is ignored by runCatching. When both DTSTAMP
                                // and LAST-MODIFIED parse, the one appearing later wins.
                                val formatter = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }
                                formatter.parse(value)?.let { note.updatedAt = it.time }
                            }
                            "X-ZALRORIA-CHECKED" -> note.isChecked = value == "1" || value.equals("TRUE", true)
                            "X-ZALRORIA-ENCRYPTED" -> encrypted = value == "1" || value.equals("TRUE", true)
                            "X-ZALRORIA-UPDATED-MS" -> exactUpdatedAt = value.toLongOrNull()
                                ?: throw IllegalStateException("Invalid remote note timestamp.")
                            "X-ZALRORIA-DELETED" -> when (value.uppercase()) {
                                "ACTIVE" -> {
                                    note.deleted = false
                                    note.permanentlyDeleted = false
                                }
                                "TRASH" -> {
                                    note.deleted = true
                                    note.permanentlyDeleted = false
                                }
                                "PERMANENT" -> {
                                    note.deleted = true
                                    note.permanentlyDeleted = true
                                }
                                else -> throw IllegalStateException("Unsupported remote note deletion state.")
                            }
                        }
                    }
                }
            }
        }

        if (note.uid.isBlank()) return null
        // The exact millisecond value overrides any second-precision date.
        exactUpdatedAt?.let { note.updatedAt = it }
        // A permanent deletion is kept as a tombstone: UID, timestamps and deletion flags only.
        if (note.permanentlyDeleted) {
            note.title = ""
            note.body = ""
            note.category = ""
            note.isChecked = false
            note.createdAt = note.updatedAt
            return note
        }
        // Encrypted content is rebuilt with the ciphertext in the title and an empty body,
        // matching prepareEncryptedCategoryNote. The placeholder SUMMARY is discarded.
        if (encrypted) {
            note.remoteEncrypted = true
            note.title = description
            note.body = ""
        } else {
            note.body = NotesStore.normalizeNewLines(description)
        }
        // No creation time is read from the file, so createdAt is set to the update time.
        note.createdAt = note.updatedAt
        return note
    }

    /**
     * Newlines are normalized first, and backslashes are escaped before anything else, so the
     * backslashes added later are not doubled. Example: a comma and a newline in "a,b" + newline +
     * "c" become "a\,b\nc".
     */
    private fun escape(value: String): String = NotesStore.normalizeNewLines(value)
        .replace("\\", "\\\\")
        .replace("\n", "\\n")
        .replace(",", "\\,")
        .replace(";", "\\;")

    /**
     * One pass, so an escaped backslash followed by n, a comma or a semicolon stays a backslash.
     * The "\N" newline form is accepted too.
     */
    private fun unescape(value: String): String = Regex("""\\([nN,;\\])""").replace(value) {
        // Example: "x\;y" becomes "x;y", and both "\n" and "\N" become a newline. Other backslash
        // sequences, such as "\t", are left unchanged.
        if (it.groupValues[1].equals("n", ignoreCase = true)) "\n" else it.groupValues[1]
    }
}
