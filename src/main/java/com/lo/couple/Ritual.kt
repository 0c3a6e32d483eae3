package com.lo.couple

/** Question rituelle du jour, même forme que Question. */
data class Ritual(
    val question: String,
    val myAnswer: String?,
    val partnerAnswered: Boolean,
    val partnerAnswer: String?,
)
