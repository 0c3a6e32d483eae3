package com.lo.couple

/** A round of hangman between you and your partner. */
data class Hangman(
    val mine: Boolean,
    val mask: String,             // letters revealed so far
    val word: String?,            // the answer
    val letters: String,          // all letters guessed so far
    val wrong: Int,               // wrong-guess count
    val maxWrong: Int,
    val hint: String?,
    val solved: Boolean,
    val over: Boolean
)
