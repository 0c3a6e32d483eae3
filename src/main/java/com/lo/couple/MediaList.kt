/*
 * Bundles media items with their quota and used byte counts.
 */
package com.lo.couple

data class MediaList(
    val quotaBytes: Long,
    val usedBytes: Long,
    val items: List<MediaItem>,
)
