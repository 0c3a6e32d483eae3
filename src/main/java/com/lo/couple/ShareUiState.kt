/*
 * State held by ShareState's flow; null fields mean nothing reported yet.
 */
package com.lo.couple

data class ShareUiState(
    val sharing: Boolean = false,
    val position: Position? = null,
    val batteryPercent: Int? = null,
)
