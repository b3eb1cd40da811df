/*
 * Holds one note as a mutable value with its texts, flags and millisecond timestamps.
 */
package com.zalroria.newnote

import java.util.UUID

/**
 * Defaults give a uid of 32 random hex digits plus a fixed suffix.
 */
data class NoteRecord(
    var id: Long = 0,
    var uid: String = UUID.randomUUID().toString().replace("-", "") + "@sampleapp",
    var title: String = "",
    var body: String = "",
    var category: String = "",
    var isChecked: Boolean = false,
    var deleted: Boolean = false,
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var permanentlyDeleted: Boolean = false,
    var remoteEncrypted: Boolean = false,
)
