/*
 * Holds one guess string with its list of integer marks.
 */
package com.lo.couple

data class MotusGuess(val guess: String, val marks: List<Int>)
