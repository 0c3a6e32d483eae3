/*
 * Immutable game state: guess list, solved and over flags, nullable code.
 */
package com.lo.couple

data class Mastermind(
    val mine: Boolean,
    val guesses: List<MastermindGuess>,
    val solved: Boolean,
    val over: Boolean,
    val code: String?,
)
