/*
 * Holds options a and b, my nullable choice, and whether and what the partner answered.
 */
package com.lo.couple

data class WouldYouRather(
    val a: String,
    val b: String,
    val myChoice: String?,
    val partnerAnswered: Boolean,
    val partnerChoice: String?,
)
