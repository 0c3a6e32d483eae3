package com.lo.couple

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Alarme du rituel : affiche le rappel sur le canal de Notifier, puis programme le suivant. */
class RitualReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val settings = AppSettings(context)
        if (settings.ritualReminder && settings.notifications) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel(
                    Notifier.CHANNEL_ID,
                    context.getString(R.string.notif_alerts_channel),
                    NotificationManager.IMPORTANCE_HIGH,
                )
            )
            val tap = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
            )
            val text = context.getString(R.string.ritual_notification)
            val notification = NotificationCompat.Builder(context, Notifier.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.ritual_title))
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
        }
        RitualReminder.schedule(context)
    }

    private companion object {
        const val NOTIFICATION_ID = 3
    }
}
