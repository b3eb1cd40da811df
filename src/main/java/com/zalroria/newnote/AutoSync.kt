/*
 * Runs automatic note syncing on one background thread, so that at most one sync is in flight and
 * any number of requests made during a run collapse into a single extra pass. The pending and
 * running flags are read and written only under the object's monitor: request sets pending and
 * starts the worker only when none is running, and the worker clears pending at the start of each
 * pass and sets running false only when it finds no new request. Results go to the main thread and
 * reach whichever MainActivity was last registered through setActive.
 */
package com.zalroria.newnote

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

object AutoSync {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Held weakly so this singleton does not keep an activity alive; null when setActive was given
     * null.
     */
    private var activeActivity: WeakReference<MainActivity>? = null
    private var pending = false
    private var running = false

    fun setActive(activity: MainActivity?) {
        synchronized(this) {
            activeActivity = activity?.let { WeakReference(it) }
        }
    }

    fun request(context: Context) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences("lunar_preferences", Context.MODE_PRIVATE)
        // A disabled setting drops the request before any flag changes, so no worker is started.
        if (!preferences.getBoolean("auto_sync_enabled", false)) return
        synchronized(this) {
            pending = true
            // A busy worker will see pending and run again, so three requests during one run cause
            // just one more pass.
            if (running) return
            running = true
        }
        executor.execute {
            // Keep syncing while requests arrived during the previous run.
            while (true) {
                synchronized(this) {
                    if (!pending) {
                        running = false
                        return@execute
                    }
                    pending = false
                }
                // The setting is read again on each pass because it can be switched off after the
                // request was queued; continue goes back to the pending check, which ends the
                // loop.
                if (!preferences.getBoolean("auto_sync_enabled", false)) continue
                val prefs = appContext.getSharedPreferences("notes_sync", Context.MODE_PRIVATE)
                val url = prefs.getString("dav_url", "https://sync.example/dav/notes/") ?: "https://sync.example/dav/notes/"
                val savedEmail = prefs.getString("dav_email", "").orEmpty()
                // A blank stored email falls back to the OAuthService account email.
                val email = if (savedEmail.isBlank()) OAuthService(appContext).email else savedEmail
                val password = prefs.getString("dav_password", "").orEmpty()
                if (email.isBlank() || password.isBlank()) continue
                val store = NotesStore(appContext)
                val success = try {
                    DavSyncService.sync(appContext, store, url, email, password)
                    true
                } catch (exception: Exception) {
                    Log.e("NotesSync", "Automatic sync failed", exception)
                    // Only ServerEncryptionException is shown to the user; every other failure is
                    // only logged.
                    if (exception is ServerEncryptionException) {
                        val message = exception.message.orEmpty()
                        Handler(Looper.getMainLooper()).post {
                            // The activity is looked up when the main thread runs this, so a null
                            // at that moment silently drops the message.
                            val foregroundActivity: MainActivity? = synchronized(this@AutoSync) {
                                activeActivity?.get()
                            }
                            foregroundActivity?.showAutoSyncEncryptionError(message)
                        }
                    }
                    false
                } finally {
                    // The store is closed whether the sync returned or threw.
                    store.close()
                }
                if (success) {
                    Handler(Looper.getMainLooper()).post {
                        val foregroundActivity: MainActivity? = synchronized(this@AutoSync) {
                            activeActivity?.get()
                        }
                        foregroundActivity?.refreshAfterAutoSync()
                    }
                }
            }
        }
    }
}
