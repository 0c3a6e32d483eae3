package com.lo.couple

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

/**
 * Notifications push FCM : les données du message sont transmises à
 * Notifier, puis le widget est rafraîchi.
 */
class FicellePushService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed token registration from cancelling the others; onDestroy
     * cancels pending work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    // Rotation du token FCM : on enregistre le nouveau si déjà appairé.
    override fun onNewToken(token: String) {
        scope.launch { registerToken(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages without a numeric id or a kind are dropped before any notification.
        val id = data["id"]?.toLongOrNull() ?: return
        val kind = data["kind"] ?: return
        // A missing or non-numeric timestamp falls back to the local receipt time.
        val at = data["at"]?.toLongOrNull() ?: System.currentTimeMillis()
        Notifier.onPush(this, PushEvent(
            id = id, kind = kind, a = data["a"], b = data["b"], at = at,
        ))
        // Rafraîchit le widget avec l'état courant avant de rendre la main
        // (le système peut détruire le service juste après) ; une erreur
        // d'API est ignorée.
        runBlocking {
            try {
                // A failed fetch leaves the widget unchanged, since ApiException is swallowed.
                val snap = Graph.api.me()
                FicelleWidget.save(this@FicellePushService, snap)
            } catch (_: ApiException) {
                // silencieux
            }
        }
    }

    companion object {
        /** Enregistre le token FCM si on a une session et que le token a
         * changé. */
        suspend fun registerToken(token: String? = null) {
            val session = Graph.session
            // No session token means not paired yet, so nothing is registered.
            if (session.token == null) return
            val t = token ?: try {
                FirebaseMessaging.getInstance().token.await()
            } catch (_: Exception) { return }
            // Skips the network call when the token matches the last one stored.
            if (t == session.pushToken) return
            try {
                Graph.api.registerPush(t)
                // Stored only after the server accepts it, so a failure retries next time.
                session.pushToken = t
            } catch (_: ApiException) {
                // best-effort
            }
        }
    }
}
