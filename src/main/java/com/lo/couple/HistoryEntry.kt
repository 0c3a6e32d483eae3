package com.lo.couple

/** One past play session. */
data class HistoryEntry(
    val mine: Boolean,
    val kind: String,
    val a: String?,
    val b: String?,
    val at: Long
)
