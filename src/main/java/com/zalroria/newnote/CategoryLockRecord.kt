package com.zalroria.newnote

/**
 * One category's lock state as stored in CategoryLocks and synced; updated orders competing
 * records and deleted marks a removed category.
 */
data class CategoryLockRecord(
    val name: String,
    val locked: Boolean,
    val updated: Long,
    val deleted: Boolean = false
)
