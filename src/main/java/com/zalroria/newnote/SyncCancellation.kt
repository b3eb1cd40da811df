/*
 * Flag that lets another thread stop a sync. The sync thread registers its OkHttpClient through
 * attach and brackets blocking waits with beginWaiting and acquired. cancel then cancels the
 * client's calls and interrupts the thread only while it waits.
 */
package com.zalroria.newnote

import java.io.IOException

import okhttp3.OkHttpClient

class SyncCancellation {
    @Volatile
    var cancelled = false
        private set
    private var client: OkHttpClient? = null
    private var worker: Thread? = null
    private var waiting = false

    @Synchronized
    fun cancel() {
        cancelled = true
        client?.dispatcher?.cancelAll()
        if (waiting) worker?.interrupt()
    }

    @Synchronized
    @Throws(IOException::class)
    fun beginWaiting() {
        // Each registration step calls check, so an earlier cancel fails at once with IOException.
        worker = Thread.currentThread()
        waiting = true
        check()
    }

    @Synchronized
    @Throws(IOException::class)
    fun acquired() {
        waiting = false
        check()
    }

    @Synchronized
    @Throws(IOException::class)
    fun attach(value: OkHttpClient) {
        client = value
        check()
    }

    @Synchronized
    fun finish() {
        client = null
        worker = null
        waiting = false
    }

    /**
     * Unsynchronized: it reads the volatile flag, so it sees a cancel made on any thread.
     */
    @Throws(IOException::class)
    fun check() {
        if (cancelled) throw IOException("Sync cancelled")
    }
}
