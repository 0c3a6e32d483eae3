/*
 * Holds one player's immutable snapshot of a battleship game, including both fleets, shot strings,
 * turn and nullable winner.
 */
package com.lo.couple

data class Battleship(
    val phase: String,
    val myPlaced: Boolean,
    val myShips: List<List<Int>>,
    val myShots: String,
    val shotsOnMe: String,
    val sunkByMe: List<List<Int>>,
    val sunkOnMe: List<List<Int>>,
    val myTurn: Boolean,
    val winner: String?,
    val theirShips: List<List<Int>>
)
