package com.lo.couple

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    private val session = Graph.session

    private val api = Graph.api

    private val _state = MutableStateFlow(UiState(level = Graph.session.level))

    fun deleteAccount() = action {
        api.deleteAccount()
        session.token = null
        session.lastNotificationId = -1L
        // State is replaced, not copied, so nothing from the deleted account remains; only the
        // level carries over.
        _state.value = UiState(loggedIn = false, level = session.level)
    }

    fun clearCanvas() {
        // Strokes are emptied before the request so the canvas clears at once; a failed request
        // does not restore them.
        _state.update { it.copy(strokes = emptyList()) }
        action { api.clearCanvas() }
    }

    fun newHidden() = action { api.newHidden() }

    fun submitHidden(drawing: List<List<Float>>) = action { api.submitHidden(drawing) }

    fun setLevel(level: String) {
        session.level = level
        _state.update { it.copy(level = level) }
        // Only the paused level is sent to the server; other levels stay local.
        if (level == "paused") {
            action { api.putStatus(level = "paused", disturbFrom = null, disturbTo = null, dndUntil = null) }
        }
    }

    // Runs a request with the loading flag set, then refreshes; API errors go to handle().
    private fun action(block: suspend () -> Unit) = viewModelScope.launch {
        _state.update { it.copy(loading = true) }
        try {
            block()
            refresh()
        } catch (e: ApiException) {
            handle(e)
        } finally {
            // Cleared even when something other than ApiException is thrown.
            _state.update { it.copy(loading = false) }
        }
    }

    /** A revoked credential is not an error to display — it is the signal to log out. */
    private fun handle(e: ApiException) {
        if (e.code == "unauthorized") {
            session.token = null
            _state.value = UiState(loggedIn = false, level = session.level)
        } else {
            _state.update { it.copy(errorCode = e.code) }
        }
    }

    private companion object
}
