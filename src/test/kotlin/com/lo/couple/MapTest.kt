/*
 * Checks the Map tab: the partner's marker and a saved place are drawn inside the map with the
 * distance between the two users, and tapping the partner's marker starts a new place at the
 * partner's position. The setup puts both positions and the place on the server before the
 * activity starts.
 */
package com.lo.couple

import android.location.Location
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Runs as a field initializer, so the app's position, the partner's precise status and the 200
     * m place all exist before the rule launches the activity.
     */
    private val partner = TestServer.pairWith("Léa", "Alex").also { (_, api) ->
        Graph.session.lastPosition = 48.8566 to 2.3522
        runBlocking {
            api.putStatus("precise", Position(48.8606, 2.3376, 10f, System.currentTimeMillis()), 80, false)
            api.addPlace("Maison", 48.8500, 2.3500, 200.0)
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int) = rule.activity.getString(id)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun partnerAndPlaceShowAndTapAddsPlace() {
        rule.onNodeWithText(s(R.string.tab_map)).performClick()
        val d = FloatArray(1).also { Location.distanceBetween(48.8566, 2.3522, 48.8606, 2.3376, it) }[0]
        // Waits for the place, the marker text "L" and the distance text, since each comes from
        // server data loaded after the start.
        rule.waitUntil(15_000) { shown("Maison") && shown("L") && shown(formatDistance(rule.activity, d)) }
        val map = rule.onNodeWithTag("map").fetchSemanticsNode().boundsInRoot
        // Each label's centre lies within the map's bounds, so it is drawn on the map and not only
        // listed.
        for (name in listOf("Maison", "L")) assertTrue(map.contains(rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.center))

        // Touché sur le repère de Léa : le nouveau lieu est là où elle est.
        rule.onNodeWithText("L").performClick()
        rule.onNodeWithText(s(R.string.places_new)).performTextInput("Parc")
        rule.onNodeWithText(s(R.string.places_save)).performClick()
        // Passes once the partner sees the new place within 0.001° of its own position in both
        // latitude and longitude.
        rule.waitUntil(15_000) {
            runBlocking { partner.second.me() }.couple?.places.orEmpty()
                .any { it.name == "Parc" && abs(it.lat - 48.8606) < 0.001 && abs(it.lon - 2.3376) < 0.001 }
        }
    }
}
