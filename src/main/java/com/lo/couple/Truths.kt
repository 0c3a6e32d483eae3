package com.lo.couple

/** Two Truths & A Lie round: the statements, the lie's index and the guess once made. */
data class Truths(
    val id: Long,
    val mine: Boolean,
    val statements: List<String>,
    val lie: Int?,
    val guess: Int?,
)
