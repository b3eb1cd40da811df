package com.zalroria.newnote

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

object AppUpdateChecker {
    private const val FEED_URL = "https://www.vendor.example/newnote/version.json"

    /**
     * Asks the update feed for the newest version code ({"versionCode": N}). True when it is newer
     * than this build, false when not, null when the feed cannot be reached or answers nonsense.
     * Blocks the calling thread.
     */
    fun checkForAppUpdate(context: Context): Boolean? = try {
        val request = Request.Builder().url(System.getProperty("newnote.update.url") ?: FEED_URL).get().build()
        NetworkSecurity.client(context).newCall(request).execute().use { response ->
            if (!response.isSuccessful) null
            else JSONObject(response.body!!.string()).getInt("versionCode") > BuildConfig.VERSION_CODE
        }
    } catch (_: Exception) {
        null
    }
}
