/*
 * Holds one media entry's metadata; lat and lon default to null, geoChecked to false.
 */
package com.lo.couple

data class MediaItem(
    val id: Long,
    val mine: Boolean,
    val kind: String,
    val mime: String,
    val size: Long,
    val caption: String?,
    val hasThumb: Boolean,
    val at: Long,
    val lat: Double? = null,
    val lon: Double? = null,
    val geoChecked: Boolean = false,
)
