/*
 * Checks when partner events turn into system notifications. The first test mixes a push message
 * with widget syncs, then the notifications switch, then a service destroyed right after a
 * message. The second feeds hand-made snapshots to Notifier and follows its lastNotificationId
 * cursor, which decides what counts as new.
 */
package com.lo.couple

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Reads every notification's main text, so tests compare what was posted, not how many were
     * attempted.
     */
    private fun texts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun pushAndSyncEventsNotifyUnlessSwitchedOff() {
        val partner = TestServer.pairWith("Léa").second
        val service = Robolectric.buildService(FicellePushService::class.java).create()
        val push = service.get()
        fun message(id: String) = RemoteMessage.Builder("server@ficelle")
            .addData("id", id).addData("kind", "drawing").build()
        // Saving a fresh me() snapshot to the widget is the sync path that is expected to post
        // notifications for new events.
        fun sync() = FicelleWidget.save(app, runBlocking { Graph.api.me() })
        sync() // the first snapshot only aligns the cursor, and caches the partner's name

        push.onMessageReceived(message("9001"))
        runBlocking { partner.setWidgetNote("Coucou") }
        sync()
        // One text from the push and one from the synced note, with the partner's name.
        assertEquals(setOf(app.getString(R.string.notif_drawing, "Léa"),
            app.getString(R.string.notif_note, "Léa", "Coucou")), texts().toSet())

        AppSettings(app).notifications = false
        push.onMessageReceived(message("9002"))
        runBlocking { partner.setWidgetNote("Encore") }
        sync()
        // With notifications off, neither the push nor the sync adds anything, so the count stays
        // at 2.
        assertEquals(2, texts().size)

        // The system destroys the service as soon as the message is handled: the widget is fresh.
        runBlocking { partner.setWidgetNote("Dernier") }
        push.onMessageReceived(message("9003"))
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // After destroy and an idle main looper, the widget cache already holds the note set just
        // before the push.
        assertTrue(WidgetPrefs(app).cachedData!!.contains("Dernier"))
    }

    /**
     * Builds a snapshot whose baseline is the server's latest event id and whose events are
     * "voice" events with the given ids; push marks push delivery as active.
     */
    private fun snapshot(baseline: Long, vararg ids: Long, push: Boolean = false) = Snapshot(
        Me(1, "Alex", null, null, null, 0, 0, 0, baseline,
            ids.map { PushEvent(it, "voice", null, null, 0) }, push, null, null, null, null, null, null),
        null, null,
    )

    @Test
    fun notifierCursorShowsEachEventOnce() {
        // -1 means no cursor yet, so the next snapshot is a first contact.
        Graph.session.lastNotificationId = -1
        Notifier.onSnapshot(app, snapshot(5, 4, 5)) // first contact: aligned, nothing shown
        assertEquals(5L, Graph.session.lastNotificationId)
        // Cursor 5: events 6 and 7 are new and give two notifications, while 5 is already seen;
        // the cursor moves to 7.
        Notifier.onSnapshot(app, snapshot(7, 5, 6, 7))
        Notifier.onSnapshot(app, snapshot(7, 6, 7)) // same events again: nothing new
        assertEquals(7L, Graph.session.lastNotificationId)
        // Still 2: the repeated snapshot added nothing.
        assertEquals(2, texts().size)
        Notifier.onSnapshot(app, snapshot(8, 8, push = true)) // push active: push shows it
        assertEquals(8L, Graph.session.lastNotificationId)
        Notifier.onSnapshot(app, snapshot(2, 1, 2)) // server counter reset: realigned
        assertEquals(2L, Graph.session.lastNotificationId)
        // Neither the push-covered event 8 nor the realignment to 2 posted anything, so the count
        // is still 2.
        assertEquals(2, texts().size)
    }
}
