package com.lo.couple

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * "Share my current location" state: [sharing] while fetching a fix,
 * [position] and [batteryPercent] the last reported values.
 */
object ShareState {
    /**
     * Backing flow stays private so every change goes through setSharing or update; readers get
     * the read-only state.
     */
    private val _state = MutableStateFlow(ShareUiState())
    val state: StateFlow<ShareUiState> = _state

    fun setSharing(sharing: Boolean) = _state.update { it.copy(sharing = sharing) }

    /**
     * Position and battery are replaced together in one atomic update, so readers never see one
     * without the other.
     */
    fun update(position: Position, batteryPercent: Int) =
        _state.update { it.copy(position = position, batteryPercent = batteryPercent) }
}
