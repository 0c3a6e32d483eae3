package com.lo.couple

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/** Joue le dernier message vocal du partenaire depuis le widget, puis s'arrête. */
class VoicePlayService : Service() {
    /**
     * Holds the one player that is playing. Worker threads swap it and onDestroy releases it,
     * always under the lock on this service.
     */
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Démarré par getForegroundService : il doit passer au premier plan tout de suite.
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel has to exist before the notification that names it is posted.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.voice_channel), NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(getString(R.string.voice_notification))
            .build()
        // This runs before any early return, so even a start with missing extras enters the
        // foreground as getForegroundService requires.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)

        val userId = intent?.getLongExtra(EXTRA_USER, 0L) ?: 0L
        val at = intent?.getLongExtra(EXTRA_AT, 0L) ?: 0L
        // 0 is the default for a missing extra. Without both values there is nothing to fetch, so
        // only this start is stopped.
        if (userId == 0L || at == 0L) { stopSelf(startId); return START_NOT_STICKY }
        // Le téléchargement bloque : hors du thread principal.
        Thread {
            // Any failure to fetch the file becomes null and ends this start.
            val file = runCatching { MediaCache.file(this, MediaCache.voiceUrl(userId, at), cacheKey(userId, at)) }.getOrNull()
            if (file == null) { stopSelf(startId); return@Thread }
            val next = MediaPlayer()
            try {
                next.setDataSource(file.path)
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // earlier message ending does not stop a newer one.
                next.setOnCompletionListener { stopSelf(startId) }
                next.prepare()
                next.start()
                // Whichever thread finishes preparing last replaces the previous player and
                // releases it, so only one keeps playing.
                synchronized(this) { player?.release(); player = next }
            } catch (e: Exception) {
                // This player was never stored, so it is released here.
                next.release()
                stopSelf(startId)
            }
        }.start()
        // Not sticky: if the service is killed, it is not restarted without a new intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // This takes the same lock as the worker threads, so the release cannot interleave with a
        // swap.
        synchronized(this) { player?.release(); player = null }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "voice"
        private const val NOTIFICATION_ID = 42
        private const val EXTRA_USER = "userId"
        private const val EXTRA_AT = "voiceAt"

        /** Même clé que la lecture dans l'app : un nouveau message a une autre entrée. */
        fun cacheKey(userId: Long, at: Long): String = "voice-$userId-$at"

        /**
         * Request code 0 plus FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
         * replaces its extras with the latest message.
         */
        fun pendingIntent(context: Context, partnerId: Long, voiceAt: Long): PendingIntent =
            PendingIntent.getForegroundService(
                context, 0,
                Intent(context, VoicePlayService::class.java)
                    .putExtra(EXTRA_USER, partnerId)
                    .putExtra(EXTRA_AT, voiceAt),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
    }
}
