package com.lo.couple

/** One event of the couple's history page. */
data class HistoryEntry(
    val mine: Boolean,
    val kind: String,
    val a: String?,
    val b: String?,
    val at: Long
)
