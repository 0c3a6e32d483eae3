package com.lo.couple

import androidx.lifecycle.ViewModel
import java.io.OutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel : ViewModel() {
    private val api = Graph.api

    private val _state = MutableStateFlow(UiState())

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
                    name = null,
                    size = size,
                    write = write,
                    visible = true,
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
}
