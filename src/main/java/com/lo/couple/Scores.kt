package com.lo.couple

/** Scores de chaque jeu. */
data class Scores(
    val ttt: GameScore,
    val c4: GameScore,
    val guess: GameScore,
    val dots: GameScore,
    val dames: GameScore,
    val copycat: GameScore,
    val truths: GameScore,
    val mystery: GameScore,
    val mastermind: GameScore,
    val battleship: GameScore,
    val hangman: GameScore,
    val motus: GameScore,
)
