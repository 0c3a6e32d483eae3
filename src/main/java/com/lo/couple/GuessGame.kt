package com.lo.couple

// Manche de devinette : dessin, tentatives, dernière proposition et mot
// éventuellement connu.
data class GuessGame(
    val iDraw: Boolean,
    val drawing: List<List<Float>>,
    val attempts: Int,
    val lastGuess: String?,
    val solved: Boolean,
    val word: String?,
)
