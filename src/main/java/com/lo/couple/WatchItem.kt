/*
 * An item with a title, a watched state and two nullable ratings.
 */
package com.lo.couple

data class WatchItem(
    val id: Long,
    val title: String,
    val watched: Boolean,
    val myRating: Int?,
    val partnerRating: Int?,
)
