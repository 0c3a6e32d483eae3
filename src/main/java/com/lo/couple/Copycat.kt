/*
 * Groups an optional current round with the list of past rounds.
 */
package com.lo.couple

data class Copycat(
    val current: CopycatRound?,
    val past: List<CopycatRound>
)
