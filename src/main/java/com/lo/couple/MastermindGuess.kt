/*
 * Immutable record pairing a guessed code with two integer scores.
 */
package com.lo.couple

data class MastermindGuess(val code: String, val black: Int, val white: Int)
