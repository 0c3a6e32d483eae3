/*
 * Immutable Dames game snapshot: board string, my side, turn, optional chain and winner, and move
 * list.
 */
package com.lo.couple

data class DamesGame(
    val board: String, val mySide: Char, val myTurn: Boolean,
    val chain: Int?, val winner: String?, val moves: List<DamesMove>
)
