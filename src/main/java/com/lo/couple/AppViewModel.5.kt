package com.lo.couple

import androidx.lifecycle.ViewModel
import java.io.OutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel : ViewModel() {
    private val api = Graph.api
    private val _state = MutableStateFlow(UiState())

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
        _state.update { it.copy(sending = true) }
        try {
            val mediaId = api.uploadMedia(
                mime, null, size, write, solo = true
            )
            // Needs the id that uploadMedia returns, so it must follow the media upload.
            api.uploadThumb(mediaId, thumb)
            // Created last, so a failed upload above skips creating the mystery.
            api.newMystery(mediaId, answer)
        } finally {
            // Runs even when an upload step throws, so sending never stays true after a failure.
            _state.update { it.copy(sending = false) }
        }
    }
}
