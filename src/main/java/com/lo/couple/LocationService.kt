package com.lo.couple

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Partage de la position et de la batterie : tant que le niveau n'est pas « paused »,
 * chaque position reçue part au serveur avec l'état de la batterie. Hors de l'app, seulement
 * avec le lien en arrière-plan (service au premier plan, avec sa notification).
 */
class LocationService : Service(), LocationListener {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Graph.session.level == "paused") {
            stopSelf()
            return START_NOT_STICKY
        }
        val background = AppSettings(this).backgroundLink && canLocate(this)
        if (background) {
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }
        listen()
        // Each start sends at once what is known, so a level change is applied without waiting
        // for the next fix.
        if (canLocate(this)) ShareState.setSharing(true)
        report(lastKnown())
        return if (background) START_STICKY else START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) = report(location)

    override fun onDestroy() {
        if (listening) getSystemService(LocationManager::class.java)!!.removeUpdates(this)
        listening = false
        ShareState.setSharing(false)
        scope.cancel()
        super.onDestroy()
    }

    private fun providers(): List<String> =
        if (granted(this, Manifest.permission.ACCESS_FINE_LOCATION))
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER)

    private fun listen() {
        if (listening || !canLocate(this)) return
        val manager = getSystemService(LocationManager::class.java)!!
        for (provider in providers().filter { it in manager.allProviders }) {
            manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
        }
        listening = true
    }

    /** La plus récente des dernières positions connues, ou null. */
    private fun lastKnown(): Location? {
        if (!canLocate(this)) return null
        val manager = getSystemService(LocationManager::class.java)!!
        return providers().filter { it in manager.allProviders }
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }

    private fun report(location: Location?) {
        val level = Graph.session.level
        // En pause : rien ne part, le service s'arrête.
        if (level == "paused") {
            stopSelf()
            return
        }
        // Sans le lien en arrière-plan, rien ne part tant que l'app n'est pas visible.
        if (!Notifier.appVisible && !AppSettings(this).backgroundLink) return

        val position = location?.let { Position(it.latitude, it.longitude, it.accuracy, it.time) }
        // Intent « sticky » : le dernier état de la batterie, sans récepteur à enregistrer.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val raw = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val percent = if (raw >= 0 && scale > 0) raw * 100 / scale else null
        val charging = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)?.let {
            it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL
        }

        if (position != null) {
            Graph.session.lastPosition = position.latitude to position.longitude
            if (percent != null) ShareState.update(position, percent)
            ShareState.setSharing(false)
        }
        scope.launch {
            try {
                Graph.api.putStatus(level, position, percent, charging)
            } catch (_: ApiException) {
                // La prochaine position réessaiera.
            }
        }
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notif_text_link))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "location"
        private const val NOTIFICATION_ID = 1
        private const val MIN_TIME_MS = 60_000L
        private const val MIN_DISTANCE_M = 50f

        private fun granted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        private fun canLocate(context: Context) =
            granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

        /** Démarre (ou relance) le partage ; l'arrête si le niveau est « paused ». */
        fun start(context: Context) {
            if (Graph.session.level == "paused") {
                stop(context)
                return
            }
            val intent = Intent(context, LocationService::class.java)
            // Au premier plan seulement avec le lien en arrière-plan, qui demande la position.
            if (AppSettings(context).backgroundLink && canLocate(context)) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationService::class.java))
        }
    }
}
