package com.lo.couple

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    private var liveJob: Job? = null
    private val session = Graph.session
    private val api = Graph.api
    private val _state: MutableStateFlow<UiState>
    private val _heartBursts: MutableSharedFlow<Int>

    private companion object

    fun addCanvasStroke(points: List<Float>, color: Int, width: Int) {
        // The stroke is added locally before the server call and stays even if that call fails.
        _state.update { it.copy(canvas = it.canvas + CanvasStroke(true, points, color, width)) }
        action { api.addCanvasStroke(points, color, width) }
    }

    fun liveStroke(points: List<Float>, color: Int, width: Int) {
        // While a send is still running, non-empty strokes are dropped, not queued. An empty list
        // always launches, and liveJob then points at the newest job.
        if (liveJob?.isActive == true && points.isNotEmpty()) return // un tracé à la fois
        liveJob = viewModelScope.launch {
            // Failures of a live stroke are swallowed and never reach handle().
            try { api.sendLiveStroke(points, color, width) } catch (_: ApiException) {}
        }
    }

    // --- présence & cœurs ------------------------------------

    fun sendHearts(count: Int) {
        // The burst shows before the network call and stays shown even if tug fails. tryEmit can
        // drop the value when the flow has no free buffer.
        _heartBursts.tryEmit(count)
        viewModelScope.launch {
            try {
                api.tug(count)
            } catch (e: ApiException) { handle(e) }
        }
    }

    // --- opérations: compte ----------------------------------------------------

    fun createRecoveryCode() = action {
        val code = api.recoveryCode()
        _state.update { it.copy(recoveryCode = code) }
    }

    fun recover(code: String) = action {
        // A recovered account starts with no notification cursor and no push token before
        // registerToken() runs.
        session.token = api.recover(code.trim())
        session.lastNotificationId = -1
        session.pushToken = null
        _state.update { it.copy(loading = true) }
        FicellePushService.registerToken()
    }

    fun signInWithGoogle(idToken: String) = action {
        val (token, _) = api.authGoogle(idToken)
        // Signing in again as the same account keeps the notification cursor and push token. Only
        // a different token resets them.
        if (token != session.token) {
            session.token = token
            session.lastNotificationId = -1
            session.pushToken = null
        }
        _state.update { it.copy(loading = true) }
        FicellePushService.registerToken()
    }

    fun googleFailed(code: String) {
        _state.update { it.copy(error = code) }
    }

    // --- opérations: rituel + retrouvailles -------------------------------------------

    fun answerRitual(text: String) = action {
        api.answerRitual(text.trim())
    }

    fun setReunion(date: String?, place: String?) = action {
        api.setReunion(date, place)
    }

}
