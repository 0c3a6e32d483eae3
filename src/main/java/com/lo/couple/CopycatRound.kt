/*
 * Describes one round by id, challenger flag and challenge media, with a nullable answer and
 * result.
 */
package com.lo.couple

data class CopycatRound(
    val id: Long, val challengerIsMe: Boolean,
    val challengeMediaId: Long, val answerMediaId: Long?, val ok: Boolean?
)
