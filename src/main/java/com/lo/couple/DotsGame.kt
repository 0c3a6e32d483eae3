/*
 * Immutable Dots game snapshot: edge and box strings, my letter, turn, optional winner, and two
 * Int counts.
 */
package com.lo.couple

data class DotsGame(
    val edges: String, val boxes: String, val myLetter: Char,
    val myTurn: Boolean, val winner: String?,
    val mine: Int, val theirs: Int
)
