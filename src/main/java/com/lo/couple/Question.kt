/*
 * Holds a question, my own answer, and the partner's answer, flagged by a separate partnerAnswered
 * Boolean.
 */
package com.lo.couple

data class Question(
    val text: String,
    val myAnswer: String?,
    val partnerAnswered: Boolean,
    val partnerAnswer: String?
)
