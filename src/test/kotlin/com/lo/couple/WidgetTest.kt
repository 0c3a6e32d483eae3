/*
 * Robolectric test of the home-screen widget. A widget created through the shadow AppWidgetManager
 * first shows the empty title. After the partner sets a mood, note and position, the app saves a
 * snapshot. The widget must then show the partner's name with the mood, the note and the distance.
 */
package com.lo.couple

import android.app.Application
import android.appwidget.AppWidgetManager
import android.location.Location
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun widgetShowsPartnerAfterSnapshot() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(FicelleWidgetProvider::class.java, R.layout.widget_ficelle)
        // Reads a TextView's text from the widget's current views as the shadow inflates them.
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
        assertEquals(app.getString(R.string.widget_empty), text(R.id.widget_title))

        val partner = TestServer.pairWith("Léa").second
        runBlocking {
            partner.putMood("happy", null)
            partner.setWidgetNote("Bisous")
            partner.putStatus("precise", Position(48.8606, 2.3376, 5f, 0L), 80, false)
        }
        // The app's own position, from which the distance to the partner is measured.
        Graph.session.lastPosition = 48.8566 to 2.3522
        // What SnapshotSaver does with each snapshot the live loop brings.
        FicelleWidget.save(app, runBlocking { Graph.api.me() })

        val mood = Mood.HAPPY
        assertEquals("Léa ${mood.emoji} ${app.getString(mood.label)}", text(R.id.widget_title))
        assertEquals("« Bisous »", text(R.id.widget_note))
        // The expected value is computed from the same two points with Location.distanceBetween,
        // then formatted by the app's own formatDistance.
        val meters = FloatArray(1).also { Location.distanceBetween(48.8566, 2.3522, 48.8606, 2.3376, it) }[0]
        assertEquals(formatDistance(app, meters), text(R.id.widget_distance))
    }
}
