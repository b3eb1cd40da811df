/*
 * Tallies an encryption pass over notes and whether it was cancelled.
 */
package com.zalroria.newnote

data class NoteEncryptionSummary(
    val processed: Int,
    val total: Int,
    val succeeded: Int,
    val failed: Int,
    val skipped: Int,
    val cancelled: Boolean = false
)
