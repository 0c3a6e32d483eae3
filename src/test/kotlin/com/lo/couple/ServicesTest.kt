/*
 * Runs the background pieces without UI: the location service sending position and battery until
 * paused, the daily ritual alarm, and the update download after a sync sees a newer version.
 * Inputs come from Robolectric shadows (sticky battery broadcast, location manager, alarm,
 * download and notification managers), and results are read from the partner's view of the server
 * or from those shadows.
 */
package com.lo.couple

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper before each check so
     * posted work can run; returns the first non-null value.
     */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(200) { ShadowLooper.idleMainLooper(); what()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timeout")
    }

    /**
     * Level 42 with scale 100 reads as 42 %, with charging on.
     */
    private fun battery(level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
    }

    @Test
    fun positionAndBatteryReachPartnerUntilPaused() {
        // Started through Robolectric's controller, with the location permission, background link
        // and a last known GPS fix already in place.
        val partner = TestServer.pairWith().second
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AppSettings(app).backgroundLink = true
        battery(42)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.8566, 2.3522))
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()

        // Waits for the partner to see battery 42, since the send happens after the service
        // starts.
        val seen = waitFor { runBlocking { partner.me() }.partner?.takeIf { it.battery == 42 } }
        assertEquals(48.8566, seen.lat!!, 1e-6)
        assertEquals(true, seen.charging)
        assertEquals(48.8566 to 2.3522, Graph.session.lastPosition)
        assertEquals(42, ShareState.state.value.batteryPercent)

        // Pause, as the level picker does: nothing more is sent and the service stops.
        Graph.session.level = "paused"
        runBlocking { Graph.api.putStatus("paused", null, null, null) }
        battery(10)
        locations.simulateLocation(fix(45.0, 5.0))
        ShadowLooper.idleMainLooper()
        // Pausing makes the service stop itself once the new battery and location are handled.
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Leaves time for any send still in flight to reach the server before the partner is read.
        Thread.sleep(300)
        // Back to precise with nothing new: the partner sees what was sent before the pause.
        runBlocking { Graph.api.putStatus("precise", null, null, null) }
        val after = runBlocking { partner.me() }.partner!!
        // Still 42 and the first latitude, not 10 % and 45.0, so nothing from the pause reached
        // the server.
        assertEquals(42, after.battery)
        assertEquals(48.8566, after.lat!!, 1e-6)
    }

    @Test
    fun ritualAlarmPostsReminder() {
        // FicelleApp's start scheduled it (the reminder is on by default).
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The first reminder is due within the next 24 hours.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 0..86_400_000L)
        // Fires the receiver with the intent saved in the alarm, as the system would when it goes
        // off.
        RitualReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(app.getString(R.string.ritual_notification),
            posted.single().extras.getCharSequence("android.text").toString())
        // An alarm is still scheduled once the reminder has been posted.
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
    }

    @Test
    fun newerVersionDownloadsThenInstallsOrNotifies() {
        TestServer.register()
        // Reset in finally so the advertised version 99 cannot reach the other tests.
        TestServer.server.app = JSONObject().put("versionCode", 99).put("versionName", "9.9")
        try {
            // A widget sync that sees the newer version is expected to queue exactly one download.
            FicelleWidget.save(app, runBlocking { Graph.api.me() })
        } finally {
            TestServer.server.app = null
        }
        val downloads = app.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(downloads).requestCount)
        // The download id is read from the "updater" preferences, where the request was recorded.
        val id = app.getSharedPreferences("updater", 0).getLong("downloadId", -1)
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals("${Session.serverUrl}/app/latest.apk", request.uri.toString())
        // Marked successful so the completion intent below finds a finished download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)

        // App hidden: a "ready" notification.
        UpdateReceiver().onReceive(app, done)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(app.getString(R.string.update_ready_title),
            posted.single().extras.getCharSequence("android.title").toString())
        // App visible: the installer opens on the downloaded package.
        Notifier.appVisible = true
        // appVisible is static, so it is reset in finally even when the receiver throws.
        try { UpdateReceiver().onReceive(app, done) } finally { Notifier.appVisible = false }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
