/*
 * Robolectric tests that drive AppViewModel, MainActivity and LocationService against TestServer
 * through the real Api. Calls finish on other threads and report through the main looper, so each
 * test polls with waitFor instead of asserting right away. The tests share Graph.session and the
 * ficelle.server system property, which the network test restores in a finally block.
 */
package com.lo.couple

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The core as the app joins it: AppViewModel → Api → server replacement. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    init { TestServer.start() }

    /** Runs the main looper (and its clock) until [ok] holds. */
    private fun waitFor(what: String, ok: () -> Boolean) {
        // A 15 second deadline; past it, check fails the test with « timeout: » and the name.
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            // Advances the main looper's clock by 20 ms and runs what is due, then sleeps so
            // background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun serverErrorShowsAsUiStateError() {
        TestServer.register()
        val vm = AppViewModel()
        // A code the server rejects: the error key reaches UiState while the registration stays.
        vm.join("NOPE00")
        waitFor("error") { vm.state.value.error != null }
        assertEquals("invalid_code", vm.state.value.error)
        assertTrue(vm.state.value.registered)
    }

    @Test
    fun unauthorizedLogsOut() {
        // A token the server refuses: the view model must log out and clear the token, without
        // showing an error.
        Graph.session.token = "revoked"
        val vm = AppViewModel()
        assertTrue(vm.state.value.registered)
        vm.loadHistory()
        waitFor("logout") { !vm.state.value.registered }
        assertNull(Graph.session.token)
        assertNull(vm.state.value.error)
    }

    @Test
    fun unreachableServerGivesNetworkAndAppKeepsRunning() {
        val partner = TestServer.pairWith()
        val vm = AppViewModel()
        val url = Session.serverUrl
        // Points the app to an address where nothing answers; the finally restores it even if the
        // wait times out.
        System.setProperty("ficelle.server", "http://127.0.0.1:1")
        try {
            vm.setMood(Mood.TIRED, "")
            waitFor("network") { vm.state.value.error == "network" }
        } finally {
            System.setProperty("ficelle.server", url)
        }
        // Same view model, server back: the next action goes through.
        vm.setMood(Mood.CALM, "")
        // Recovery is checked on both sides: in this snapshot and in the partner's own view.
        waitFor("recovered") { vm.state.value.snapshot?.me?.mood == "calm" }
        assertNull(vm.state.value.error)
        assertEquals("calm", runBlocking { partner.second.me() }.partner?.mood)
    }

    @Test
    fun liveLoopAppliesPartnersChange() {
        val (_, partnerApi) = TestServer.pairWith()
        // MainActivity runs vm.liveUpdates() while started.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = activity.vm.state
        waitFor("first snapshot") { state.value.snapshot?.partner != null }
        assertNull(state.value.snapshot?.partner?.mood)
        runBlocking { partnerApi.putMood("sad", "pluie") }
        waitFor("partner's mood") { state.value.snapshot?.partner?.mood == "sad" }
        assertEquals("pluie", state.value.snapshot?.partner?.moodNote)

        // The partner's "Actualiser": the phone starts LocationService again, which sends its battery.
        val services = shadowOf(activity.application)
        // The activity starts a service on its own; clearing it makes the next start seen come
        // from the refresh.
        waitFor("tabs' own start") { services.peekNextStartedService() != null }
        services.clearStartedServices()
        runBlocking { partnerApi.requestPartnerRefresh() }
        waitFor("refresh answered") { services.peekNextStartedService()?.component?.className == LocationService::class.java.name }
        // A sticky battery broadcast of 64 out of 100, so the service reads 64 when it starts.
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // Runs the service from the intent the refresh started: create, then one start command.
        Robolectric.buildService(LocationService::class.java, services.nextStartedService).create().startCommand(0, 1)
        waitFor("fresh battery") { runBlocking { partnerApi.me() }.partner?.battery == 64 }
    }

    @Test
    fun snapshotOptionalParts() = runBlocking {
        TestServer.register()
        val alone = Graph.api.me()
        assertNull(alone.partner)
        assertNull(alone.couple)
        // The partner joins with my pair code, which makes the couple appear in my snapshot.
        TestServer.partner().second.join(Graph.api.pairCode())
        val couple = Graph.api.me().couple!!
        // No game started: optional games are absent, a missing score reads 0 to 0.
        assertNull(couple.game)
        assertNull(couple.dots)
        assertNull(couple.copycat.current)
        assertEquals(GameScore(0, 0), couple.scores.motus)
    }
}
