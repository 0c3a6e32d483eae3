package com.lo.couple

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppViewModel : ViewModel() {
    private companion object {
        const val DEFAULT_PLACE_RADIUS = 150.0
        const val IDLE_DELAY_MS = 1000L
        const val RETRY_DELAY_MS = 3000L
    }

    private var liveJob: Job? = null
    private val session = Graph.session
    private val api = Graph.api

    /** Versions vues : évitent de recharger le dessin ou la galerie quand rien n'a changé. */
    private var canvasVersion = -1L
    private var mediaVersion = -1L

    private val _state = MutableStateFlow(UiState(session.token != null, session.level))
    val state: StateFlow<UiState> = _state

    /** Canal d'événements « câlin reçu ». */
    private val _heartBursts = MutableSharedFlow<Int>(extraBufferCapacity = 64)
    val heartBursts: SharedFlow<Int> = _heartBursts

    /**
     * Synchronisation en temps réel, en long-poll : on mémorise la version reçue et
     * on redemande ce qui a changé depuis. En cas d’échec, on rafraîchit puis on
     * attend un peu avant de réessayer.
     */
    suspend fun liveUpdates() {
        if (session.token != null) {
            // Enregistre le jeton push puis demande un rafraîchissement côté partenaire.
            FicellePushService.registerToken()
            try { api.requestPartnerRefresh() } catch (e: ApiException) { }
        }
        var version: Long? = null
        while (true) {
            // After a logout the version is forgotten, so the first response after the next login
            // is always applied.
            if (session.token == null) { version = null; delay(1000); continue }
            try {
                val event = api.waitEvents(version, canvasVersion, true)
                // A null version forces the first response to be applied; an unchanged version
                // skips the work.
                if (version == null || event.version != version) {
                    version = event.version
                    val snap = event.snapshot
                    // An event without a snapshot falls back to a full refresh through me().
                    if (snap != null) apply(snap, event.canvas) else refresh()
                }
            } catch (e: ApiException) {
                refresh()
                delay(3000)
            }
        }
    }

    suspend fun refresh() {
        if (session.token == null) return
        try {
            val snap = api.me(true)
            apply(snap, null)
        } catch (e: ApiException) { handle(e) }
    }

    private suspend fun apply(snap: Snapshot, incomingCanvas: CanvasData?) {
        _state.update { it.copy(snapshot = snap, error = null) }
        // Câlin(s) non vu(s) : on signale leur nombre pour la chute de cœurs.
        if (snap.me.tugsUnseen > 0) {
            // tryEmit never suspends; once 64 bursts are pending, further counts are dropped.
            _heartBursts.tryEmit(snap.me.tugsUnseen)
        }
        val newVersion = snap.couple?.canvasVersion
        val canvas = incomingCanvas
            ?: if (newVersion != null && newVersion != canvasVersion) api.canvas() else null
        if (canvas != null) {
            canvasVersion = canvas.version
            _state.update { it.copy(strokes = canvas.strokes, live = canvas.live) }
        }
        // Changement de galerie : on redemande la liste complète,
        // seulement si la galerie est déjà chargée (media != null).
        val newMedia = snap.couple?.mediaVersion ?: return
        // mediaVersion is not advanced while the gallery is unloaded, so a gallery loaded later
        // still reloads on the next version change.
        if (newMedia == mediaVersion || _state.value.media == null) return
        mediaVersion = newMedia
        _state.update { it.copy(media = api.mediaList()) }
    }

}
