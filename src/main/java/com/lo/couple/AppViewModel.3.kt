package com.lo.couple

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel : ViewModel() {
    private val api = Graph.api

    private val _state = MutableStateFlow(UiState())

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
}
