package com.lo.couple

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.OutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private companion object {
        const val DEFAULT_PLACE_RADIUS = 150.0
        const val IDLE_DELAY_MS = 1000L
        const val RETRY_DELAY_MS = 3000L
    }

    private var liveJob: Job? = null
    private val session = Graph.session
    /**
     * Graph.api is read once, when the view model is created; later changes to Graph.api are not
     * seen here.
     */
    private val api = Graph.api

    /** Versions vues : évitent de recharger le dessin ou la galerie quand rien n'a changé. */
    private var canvasVersion = -1L
    /** The couple's media version seen when the media list was last loaded. */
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
            if (session.token == null) { version = null; delay(IDLE_DELAY_MS); continue }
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
                delay(RETRY_DELAY_MS)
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
            _state.update { it.copy(canvas = canvas.strokes, canvasLive = canvas.live) }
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

    fun loadMedia() = action {
        // Records the version before fetching, so a change that lands during the fetch still reads
        // as newer afterwards; -1 when no snapshot is loaded.
        mediaVersion = _state.value.snapshot?.couple?.mediaVersion ?: -1L
        _state.update { it.copy(media = api.mediaList()) }
    }

    /** Upload one piece, then refresh the media list so it appears. */
    fun uploadMedia(
        mime: String, caption: String?, size: Long, thumb: ByteArray?,
        daily: Boolean = false, geo: Pair<Double, Double>? = null, geoChecked: Boolean = false,
        write: (OutputStream) -> Unit,
    ) = action {
        _state.update { it.copy(uploading = true) }
        try {
            val id = api.uploadMedia(mime, caption, size, write, daily, geo = geo, geoChecked = geoChecked)
            // The thumbnail needs the id the upload returns. The list refresh comes after it so
            // the new item appears with its thumbnail.
            if (thumb != null) api.uploadThumb(id, thumb)
            _state.update { it.copy(media = api.mediaList()) }
        } finally {
            _state.update { it.copy(uploading = false) }
        }
    }

    /** Set or clear an item's location, then refresh the media list. */
    fun setMediaGeo(id: Long, geo: Pair<Double, Double>?) = action {
        api.setMediaGeo(id, geo)
        _state.update { it.copy(media = api.mediaList()) }
    }

    /** Set the widget voice clip. Holds the `uploading` flag until the upload ends. */
    fun setWidgetVoice(bytes: ByteArray) = action {
        _state.update { it.copy(uploading = true) }
        try {
            api.setWidgetVoice(bytes)
        } finally {
            _state.update { it.copy(uploading = false) }
        }
    }

    fun newBattleship(ships: List<List<Int>>) = action { api.newBattleship(ships) }

    fun placeBattleship(ships: List<List<Int>>) = action { api.placeBattleship(ships) }

    fun shootBattleship(cell: Int) = action { api.shootBattleship(cell) }

    fun newHangman(word: String, hint: String?) = action {
        // Blank hints become null rather than empty strings; the word is only trimmed, so it may
        // still arrive empty.
        api.newHangman(word.trim(), hint?.trim()?.takeIf { it.isNotEmpty() })
    }

    fun hangmanLetter(letter: Char) = action { api.hangmanLetter(letter) }

    fun tryMotus(word: String) = action { api.tryMotus(word.trim()) }

    fun deleteMedia(id: Long) = action {
        api.deleteMedia(id)
        // Re-fetches the whole media list after deleting, so state matches the api instead of
        // dropping the id locally.
        _state.update { it.copy(media = api.mediaList()) }
    }

    fun setCoupleWallpaper(mediaId: Long?) = action { api.setCoupleWallpaper(mediaId) }

    fun updateProfile(color: Int?, name: String?) = action {
        api.updateProfile(color, name?.trim())
    }

    fun uploadAvatar(bytes: ByteArray) = action { api.uploadAvatar(bytes) }

    /**
     * Unlike the other actions, this bypasses action(): an ApiException goes to handle() and the
     * caller gets null instead of the export text.
     */
    suspend fun export(): String? = try {
        api.export()
    } catch (e: ApiException) {
        handle(e)
        null
    }

    /** Creates the account and stores its token. */
    fun register(name: String) = action {
        val token = api.register(name.trim())
        // Saved before registered is set, so anything reacting to that state already finds the
        // token in the session.
        session.token = token
        _state.update { it.copy(registered = true) }
        // Now that we have a token, register this device for push.
        FicellePushService.registerToken()
    }

    /** One person opens a couple and gets a code. */
    fun createCode() = action {
        val code = api.pairCode()
        _state.update { it.copy(inviteCode = code) }
    }

    /** Other person joins with the code. */
    fun join(code: String) = action { api.join(code) }

    /** Leave this couple. */
    fun unpair() = action {
        api.unpair()
        // Runs only if unpair() returns; if it throws, the old code stays.
        _state.update { it.copy(inviteCode = null) }
    }
    fun setMood(mood: Mood, note: String) = action { api.putMood(mood.key, note.trim()) }

    /** Save the shared widget note, trimmed. */
    fun setWidgetNote(note: String) = action { api.setWidgetNote(note.trim()) }

    /** Save the shared widget drawing. */
    fun setWidgetDrawing(drawing: List<List<Float>>) = action { api.setWidgetDrawing(drawing) }
    fun setSince(date: String) = action { api.setSince(date) }
    /**
     * Only the title is trimmed; the date is sent as given.
     */
    fun addDate(title: String, date: String) = action { api.addDate(title.trim(), date) }
    fun deleteDate(id: Long) = action { api.deleteDate(id) }

    /**
     * Surrounding whitespace is stripped before the text reaches the api.
     */
    fun addWish(text: String) = action { api.addWish(text.trim()) }
    fun toggleWish(id: Long) = action { api.toggleWish(id) }
    fun deleteWish(id: Long) = action { api.deleteWish(id) }

    fun newTruths(statements: List<String>, lie: Int) =
        action { api.newTruths(statements, lie) }
    fun guessTruths(index: Int) = action { api.guessTruths(index) }

    fun tryMystery(word: String) = action { api.tryMystery(word) }
    fun giveUpMystery() = action { api.giveUpMystery() }

    fun newMastermind(code: String) = action { api.newMastermind(code) }
    fun tryMastermind(code: String) = action { api.tryMastermind(code) }

    /** Uploads a mystery's media and thumbnail, then creates the mystery with its answer. */
    fun uploadMystery(
        mime: String, size: Long, thumb: ByteArray, answer: String,
        write: (OutputStream) -> Unit,
    ) = action {
        _state.update { it.copy(uploading = true) }
        try {
            val mediaId = api.uploadMedia(
                mime, null, size, write, forGame = true
            )
            // Needs the id that uploadMedia returns, so it must follow the media upload.
            api.uploadThumb(mediaId, thumb)
            // Created last, so a failed upload above skips creating the mystery.
            api.newMystery(mediaId, answer)
        } finally {
            // Runs even when an upload step throws, so uploading never stays true after a failure.
            _state.update { it.copy(uploading = false) }
        }
    }

    /** Petit jeu : démarre une nouvelle partie. */
    fun newGame() = action { api.newGame() }


    fun newDots() = action { api.newDots() }

    fun playDots(edge: Int) = action { api.playDots(edge) }

    fun newDames() = action { api.newDames() }

    fun playDames(from: Int, to: Int) = action { api.playDames(from, to) }

    fun judgeCopycat(ok: Boolean) = action { api.copycatJudge(ok) }

    fun placePixel(index: Int, color: Int) = action { api.placePixel(index, color) }

    fun clearPixels() = action { api.clearPixels() }

    /**
     * Copycat : envoie le média puis sa miniature, et soumet le `mediaId` obtenu
     * comme réponse si `answer`, sinon comme nouveau défi. L'indicateur d'envoi
     * reste actif pendant toute la chaîne.
     */
    fun uploadCopycat(
        mime: String,
        size: Long,
        thumb: ByteArray,
        answer: Boolean,
        write: (OutputStream) -> Unit,
    ) = action {
        // Raised before the media upload so the flag covers all three network calls, not just the
        // first.
        _state.update { it.copy(uploading = true) }
        try {
            val id =
                api.uploadMedia(
                    mime = mime,
                    caption = null,
                    size = size,
                    write = write,
                    // Visible: the copycat photos stay in the shared gallery.
                    forGame = false,
                )
            // The thumbnail is attached to the id returned by the media upload, so it must come
            // after it.
            api.uploadThumb(id, thumb)
            if (answer) api.copycatAnswer(id) else api.copycatNew(id)
        } finally {
            // In finally so a failure in any step still clears the flag and the UI never stays
            // stuck uploading.
            _state.update { it.copy(uploading = false) }
        }
    }

    fun playMove(cell: Int) = action { api.playMove(cell) }

    /**
     * Whitespace-only text trims to an empty string, and it is still sent.
     */
    fun answerQuestion(text: String) = action { api.answerQuestion(text.trim()) }
    fun manualRefresh() = action { api.requestPartnerRefresh() }

    /** Add a place at the phone's last known position. */
    fun addPlace(name: String) = action {
        // Without a stored position this throws before any request, so no place is added rather
        // than one placed at a default spot.
        val pos = session.lastPosition ?: throw ApiException("no_position")
        // The first element is passed as latitude and the second as longitude, matching
        // addPlaceAt's argument order. The radius is fixed at 150 meters.
        api.addPlace(name.trim(), pos.first, pos.second, DEFAULT_PLACE_RADIUS)
    }
    /** Add a place at an explicit spot. */
    fun addPlaceAt(name: String, latitude: Double, longitude: Double, radiusMeters: Double) =
        action { api.addPlace(name.trim(), latitude, longitude, radiusMeters) }
    fun updatePlace(id: Long, name: String, latitude: Double, longitude: Double, radiusMeters: Double) =
        action { api.updatePlace(id, name.trim(), latitude, longitude, radiusMeters) }
    fun deletePlace(id: Long) = action { api.deletePlace(id) }
    fun loadHistory() = action {
        val entries = api.history()
        // The list replaces the previous history rather than merging with it, and state changes
        // only after the call returns.
        _state.update { it.copy(history = entries) }
    }

    /** Fresh Connect 4 board. */
    fun newConnect4() = action { api.newConnect4() }

    /** Drop a disc in `column`. */
    fun playConnect4(column: Int) = action { api.playConnect4(column) }

    /** Answer the current would-you-rather prompt. */
    fun answerWyr(choice: String) = action { api.answerWyr(choice) }

    /** Request the next would-you-rather prompt. */
    fun nextWyr() = action { api.nextWyr() }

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
        _state.update { it.copy(registered = true) }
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
        _state.update { it.copy(registered = true) }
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

    // ===== custom theme from colors =====
    fun setTheme(primary: Int?, secondary: Int?) = action { api.setTheme(primary, secondary) }

    // ===== capsules =====
    fun addCapsule(openAt: Long, text: String?, mediaId: Long?) =
        action { api.addCapsule(openAt, text, mediaId) }
    fun deleteCapsule(id: Long) = action { api.deleteCapsule(id) }

    // ===== drawing game =====
    fun newGuess(word: String, drawing: List<List<Float>>) = action { api.newGuess(word, drawing) }
    fun tryGuess(word: String) = action { api.tryGuess(word) }

    // ===== watchlist =====
    fun addWatch(title: String) = action { api.addWatch(title.trim()) }
    fun updateWatch(id: Long, watched: Boolean?, rating: Int?) =
        action { api.updateWatch(id, watched, rating) }
    fun deleteWatch(id: Long) = action { api.deleteWatch(id) }

    // ===== agenda =====
    fun addAgenda(title: String, at: Long, place: String?) = action { api.addAgenda(title, at, place) }
    fun deleteAgenda(id: Long) = action { api.deleteAgenda(id) }

    // ===== retrospective =====
    fun loadRetro() = action {
        // The retrospective is fetched before state is touched, so if the call throws, the
        // previously stored retro stays in place.
        val r = api.retro()
        _state.update { it.copy(retro = r) }
    }

    fun deleteAccount() = action {
        api.deleteAccount()
        session.token = null
        session.lastNotificationId = -1L
        // State is replaced, not copied, so nothing from the deleted account remains; only the
        // level carries over.
        _state.value = UiState(registered = false, level = session.level)
    }

    fun clearCanvas() {
        // Strokes are emptied before the request so the canvas clears at once; a failed request
        // does not restore them.
        _state.update { it.copy(canvas = emptyList()) }
        action { api.clearCanvas() }
    }

    fun newHidden() = action { api.newHidden() }

    fun submitHidden(drawing: List<List<Float>>) = action { api.submitHidden(drawing) }

    fun setLevel(level: String) {
        session.level = level
        _state.update { it.copy(level = level) }
        // Only the paused level is sent to the server; other levels stay local.
        if (level == "paused") {
            action { api.putStatus("paused", null, null, null) }
        }
    }

    // Runs a request with the busy flag set, then refreshes; API errors go to handle().
    private fun action(block: suspend () -> Unit) = viewModelScope.launch {
        _state.update { it.copy(busy = true) }
        try {
            block()
            refresh()
        } catch (e: ApiException) {
            handle(e)
        } finally {
            // Cleared even when something other than ApiException is thrown.
            _state.update { it.copy(busy = false) }
        }
    }

    /** A revoked credential is not an error to display — it is the signal to log out. */
    private fun handle(e: ApiException) {
        if (e.code == "unauthorized") {
            session.token = null
            _state.value = UiState(registered = false, level = session.level)
        } else {
            _state.update { it.copy(error = e.code) }
        }
    }

}
