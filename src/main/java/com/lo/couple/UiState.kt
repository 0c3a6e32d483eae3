/*
 * Collected UI state: only registered and level have no defaults, so every other field starts as
 * null, false or an empty list.
 */
package com.lo.couple

data class UiState(
    val registered: Boolean,
    val level: String,
    val snapshot: Snapshot? = null,
    val inviteCode: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val canvas: List<CanvasStroke> = listOf(),
    val history: List<HistoryEntry>? = null,
    val canvasLive: CanvasStroke? = null,
    val recoveryCode: String? = null,
    val media: MediaList? = null,
    val uploading: Boolean = false,
    val retro: Retro? = null,
)
