/*
 * Records one capsule's owner flag, opening time, opened flag, and nullable text and media id.
 */
package com.lo.couple

data class Capsule(
    val id: Long, val mine: Boolean, val openAt: Long, val opened: Boolean,
    val text: String?, val mediaId: Long?, val createdAt: Long
)
