package com.lo.couple

/** State of the mystery photo game. */
data class Mystery(
    val mine: Boolean,
    val mediaId: Long,
    val attempts: Int,
    val lastGuess: String?,
    val solved: Boolean,
    val over: Boolean,
    val answer: String?,
)
