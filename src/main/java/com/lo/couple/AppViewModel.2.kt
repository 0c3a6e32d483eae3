package com.lo.couple

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.io.OutputStream

class AppViewModel : ViewModel() {
    private val api = Graph.api
    private val _state = MutableStateFlow(UiState())

    /** The couple's media version seen when the media list was last loaded. */
    private var mediaVersion = -1L

    fun loadMedia() = action {
        // Records the version before fetching, so a change that lands during the fetch still reads
        // as newer afterwards; -1 when no snapshot is loaded.
        mediaVersion = _state.value.snapshot?.couple?.mediaVersion ?: -1L
        _state.update { it.copy(mediaItems = api.mediaList()) }
    }

    /** Upload one piece, then refresh the media list so it appears. */
    fun uploadMedia(
        mime: String, caption: String?, size: Long, thumb: ByteArray?,
        daily: Boolean = false, geo: Pair<Double, Double>? = null, geoChecked: Boolean = false,
        write: (OutputStream) -> Unit,
    ) = action {
        _state.update { it.copy(busy = true) }
        try {
            val id = api.uploadMedia(mime, caption, size, write, daily, geo = geo, geoChecked = geoChecked)
            // The thumbnail needs the id the upload returns. The list refresh comes after it so
            // the new item appears with its thumbnail.
            if (thumb != null) api.uploadThumb(id, thumb)
            _state.update { it.copy(mediaItems = api.mediaList()) }
        } finally {
            _state.update { it.copy(busy = false) }
        }
    }

    /** Set or clear an item's location, then refresh the media list. */
    fun setMediaGeo(id: Long, geo: Pair<Double, Double>?) = action {
        api.setMediaGeo(id, geo)
        _state.update { it.copy(mediaItems = api.mediaList()) }
    }

    /** Set the widget voice clip. Holds the `busy` flag until the upload ends. */
    fun setWidgetVoice(bytes: ByteArray) = action {
        _state.update { it.copy(busy = true) }
        try {
            api.setWidgetVoice(bytes)
        } finally {
            _state.update { it.copy(busy = false) }
        }
    }

}
