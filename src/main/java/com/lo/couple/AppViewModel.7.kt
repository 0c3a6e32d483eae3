package com.lo.couple

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file shows part 7 of 10 of the AppViewModel class. This part holds the actions that send
// the user's requests to the API: answering questions, managing places, loading history,
// playing Connect 4 and answering would-you-rather prompts. Each action runs through a shared helper.
// Used here, declared in other parts:
//   private fun action(block: suspend () -> Unit): Job
class AppViewModel : ViewModel() {
    private val session: Session = Graph.session
    private val api: Api = Graph.api

    // Initialized in another part of the class.
    private val _state: MutableStateFlow<UiState>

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
        api.addPlace(name.trim(), pos.first, pos.second, 150.0)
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

}
