package com.lo.couple

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// The view model's actions: export, registration, pairing, unpairing, mood, widget
// note and drawing, and date entries. Each action runs a suspend call through
// action() and updates the UI state where needed.
class AppViewModel : ViewModel() {

    private val session = Graph.session
    private val api = Graph.api
    private val _state: MutableStateFlow<UiState>

    private companion object {
    }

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
        _state.update { it.copy(pairCode = code) }
    }

    /** Other person joins with the code. */
    fun join(code: String) = action { api.join(code) }

    /** Leave this couple. */
    fun unpair() = action {
        api.unpair()
        // Runs only if unpair() returns; if it throws, the old code stays.
        _state.update { it.copy(pairCode = null) }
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

}
