package com.lo.couple

// État d'une partie : plateau, ma marque, à qui le tour, vainqueur éventuel.
data class Game(
    val board: String,
    val myMark: Char,
    val myTurn: Boolean,
    val winner: String?,
)
