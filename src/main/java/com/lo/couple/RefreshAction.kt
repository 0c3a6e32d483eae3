package com.lo.couple

/** Refresh manuel : relance un rafraîchissement des données via le ViewModel. */
class RefreshAction(private val activity: MainActivity) {
    /**
     * Call from a coroutine; it suspends until the refresh returns.
     */
    suspend operator fun invoke() = activity.vm.refresh()
}
