/*
 * Pairs a note's id with its new title and body.
 */
package com.zalroria.newnote

data class NotePayloadUpdate(val id: Long, val title: String, val body: String)
