package com.lo.couple

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.update

class AppViewModel : ViewModel() {
    /**
     * Graph.api is read once, when the view model is created; later changes to Graph.api are not
     * seen here.
     */
    private val api = Graph.api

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

}
