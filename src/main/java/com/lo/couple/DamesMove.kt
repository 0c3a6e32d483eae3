/*
 * One Dames move between two Int positions, recording whether it captured.
 */
package com.lo.couple

data class DamesMove(val from: Int, val to: Int, val captured: Boolean)
