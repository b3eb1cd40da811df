/*
 * Gives sync tests a client for a local WebDAV server and a way to act as a second install of the
 * app. Each DavTestServer makes its own collection in its constructor and stops at once if that
 * MKCOL does not answer 201. send then issues any method with basic auth and returns the status
 * and body. The helpers write notes as iCalendar VJOURNAL files, list them, and set or read the
 * category-locks property. OtherDevice redirects a Context's database, files and preferences into
 * a separate per-name area.
 */
package com.zalroria.newnote

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.UUID

/**
 * The DAV server that stubs/dav/dav.sh starts (apache2 mod_dav on 127.0.0.1:8443). Each test syncs
 * with a collection of its own, and can write to it as another device would.
 */
class DavTestServer {
    private val client = OkHttpClient()
    private val auth = Credentials.basic(EMAIL, PASSWORD)
    /**
     * A random UUID keeps every instance's collection apart, so collections left by earlier runs
     * do not collide.
     */
    val url = "https://127.0.0.1:8443/dav/notes/${UUID.randomUUID()}/"

    init {
        check(send("MKCOL", url).code == 201) { "Start the DAV server: sh stubs/dav/dav.sh start" }
    }

    /**
     * Any body is sent as XML. Extra headers are applied after Authorization with header, which
     * replaces values, so one named Authorization would override the credentials. use reads the
     * whole response and closes it before returning.
     */
    fun send(method: String, target: String, body: String? = null, vararg headers: Pair<String, String>) =
        client.newCall(Request.Builder().url(target).header("Authorization", auth)
            .apply { headers.forEach { header(it.first, it.second) } }
            .method(method, body?.toRequestBody("application/xml; charset=utf-8".toMediaType())).build()).execute().use {
            Reply(it.code, it.body!!.string())
        }

    /** The stored iCalendar text of every note on the server. */
    fun notes(): List<String> = Regex("<D:href>([^<]+\\.ics)</D:href>")
        .findAll(send("PROPFIND", url, null, "Depth" to "1").body).map { send("GET", "https://127.0.0.1:8443" + it.groupValues[1]).body }.toList()

    /** Writes a note as another device's app would. */
    fun putNote(uid: String, title: String, body: String, updated: Long, state: String = "ACTIVE", category: String = "") {
        // Lines end in CRLF, as iCalendar requires. state defaults to ACTIVE, and updated goes
        // into the app's own X- properties.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VJOURNAL\r\nUID:$uid\r\nSUMMARY:$title\r\nDESCRIPTION:$body\r\n" +
            "CATEGORIES:$category\r\nX-ZALRORIA-DELETED:$state\r\nX-ZALRORIA-UPDATED-MS:$updated\r\nEND:VJOURNAL\r\nEND:VCALENDAR\r\n"
        // Any 2xx is accepted, since creating and replacing a resource can answer with different
        // success codes.
        check(send("PUT", "$url$uid.ics", ics).code in 200..299)
    }

    fun putCategoryLocks(vararg records: CategoryLockRecord) {
        // Booleans are written as 1 or 0, and every record goes into one PROPPATCH set. 207
        // Multi-Status is the success answer.
        val xml = records.joinToString("") { """<n:category name="${it.name}" locked="${if (it.locked) 1 else 0}" deleted="${if (it.deleted) 1 else 0}" updated="${it.updated}"/>""" }
        check(send("PROPPATCH", url, """<d:propertyupdate xmlns:d="DAV:" xmlns:n="https://notes.example/ns/notes"><d:set><d:prop><n:category-locks>$xml</n:category-locks></d:prop></d:set></d:propertyupdate>""").code == 207)
    }

    /**
     * Depth 0 asks about the collection alone, and the raw multistatus XML is returned for the
     * caller to search.
     */
    fun categoryLocks(): String = send("PROPFIND", url, """<d:propfind xmlns:d="DAV:" xmlns:n="https://notes.example/ns/notes"><d:prop><n:category-locks/></d:prop></d:propfind>""", "Depth" to "0").body

    data class Reply(val code: Int, val body: String)

    companion object {
        const val EMAIL = "user@example.com"
        const val PASSWORD = "s3cret-Pass"
    }
}

/** A second install of the app: its own database, key files and preferences. */
class OtherDevice(base: Context, private val name: String) : ContextWrapper(base) {
    /**
     * Placed beside the app's own data directory, with one folder per device name.
     */
    private val root = File(base.filesDir.parentFile, "device-$name")
    /**
     * Returning itself keeps any code that calls getApplicationContext inside the redirected
     * paths.
     */
    override fun getApplicationContext(): Context = this
    override fun getDatabasePath(name: String): File = File(root, "databases/$name").also { it.parentFile!!.mkdirs() }
    override fun getFilesDir(): File = File(root, "files").also { it.mkdirs() }
    /**
     * Suffixes the file name so each device gets its own preference files from the base storage.
     */
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-${this.name}", mode)
}
