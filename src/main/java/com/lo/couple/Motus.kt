package com.lo.couple

/** State of the shared word-guessing game for both partners. */
data class Motus(
    val first: Char,
    val length: Int,
    val tries: Int,
    val myGuesses: List<MotusGuess>,
    val myDone: Boolean,
    val mySolved: Boolean,
    val partnerDone: Boolean,
    val partnerTries: Int,
    val partnerSolved: Boolean,
    val answer: String?,
    val result: String?,
)
