package com.lo.couple

/** An important date. */
data class ImportantDate(
    val id: Long,
    val title: String,
    val date: String
)
