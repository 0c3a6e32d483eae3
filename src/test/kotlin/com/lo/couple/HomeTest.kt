/*
 * Checks what the Home screen sends to the partner and what it shows of the partner: mood with a
 * note, held tug hearts, widget note and drawing, voice clips, then position and battery. Each
 * test pairs a partner when the class is created, acts through the UI, then polls the partner's
 * me() view until the change arrives. FormatDistanceTest pins the distance text at its range edges
 * in the French locale.
 */
package com.lo.couple

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.lo.couple.ui.VoicePlayer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A field initializer runs before the rule launches the activity, so each test starts already
     * paired.
     */
    private val partner = TestServer.pairWith("Léa", "Alex")

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)

    /**
     * Counts matches without asserting, so it can be used as a polling condition.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { shown(text, substring) }

    /** The partner's view of me, polled until [ok]. */
    private fun waitPartner(ok: (Partner) -> Boolean) =
        rule.waitUntil(15_000) { runBlocking { partner.second.me() }.partner?.let(ok) == true }

    /**
     * Scrolls first because the Home screen is a long column and the node may sit off screen.
     */
    private fun click(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performScrollTo().performClick()

    @Test
    fun moodWithNoteReachesPartner() {
        waitShown("Léa")
        rule.onNodeWithText(s(R.string.my_mood_note)).performScrollTo().performTextInput("Bonne journée")
        click(s(R.string.mood_happy), substring = true)
        waitPartner { it.mood == "happy" && it.moodNote == "Bonne journée" }
    }

    @Test
    fun heldTugSendsHeartsCounted() {
        waitShown("Léa")
        val button = rule.onNodeWithText(s(R.string.tug_button)).performScrollTo()
        // With the clock stopped, the press lasts exactly 1 200 ms of frame time whatever the real
        // speed of the machine.
        rule.mainClock.autoAdvance = false
        button.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1_200) // relâché juste après un lot (envoyé à 1 098 ms)
        button.performTouchInput { up() }
        // Le compteur affiché pendant l'appui : autant de cœurs que le partenaire doit recevoir.
        val shownCount = rule.onNodeWithText("💗 × ", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text.substringAfter("× ").toInt()
        // The clock has to run again, or the pending sends would never go out while waiting below.
        rule.mainClock.autoAdvance = true
        // More than one heart shows that the hold sent several batches and not a single tap.
        assertTrue(shownCount > 1)
        rule.waitUntil(15_000) { runBlocking { partner.second.me() }.me.tugsReceived == shownCount }
    }

    @Test
    fun noteAndDrawingReachPartnerWidget() {
        waitShown("Léa")
        rule.onNodeWithText(s(R.string.send_widget_note)).performScrollTo().performTextInput("Coucou")
        click(s(R.string.send_widget_send_note))
        // Un trait sur le bloc de dessin, juste au-dessus du bouton d'envoi du dessin.
        val send = rule.onNodeWithText(s(R.string.send_widget_send_drawing)).performScrollTo()
            .fetchSemanticsNode().boundsInRoot
        // Draws from 60 px to 30 px above the send button's top edge, inside the drawing block.
        rule.onRoot().performTouchInput { swipe(Offset(send.left + 20, send.top - 60), Offset(send.right, send.top - 30)) }
        click(s(R.string.send_widget_send_drawing))
        waitPartner { it.widgetNote == "Coucou" && !it.widgetDrawing.isNullOrEmpty() }
    }

    @Test
    fun recordedClipIsSentAndPartnersClipPlays() {
        waitShown("Léa")
        // Without this permission the record button would not start recording.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(s(R.string.voice_record))
        // Robolectric's MediaRecorder writes nothing: the microphone's bytes stand in here.
        File(ctx.cacheDir, "voice/vocal.m4a").writeBytes(ByteArray(2048) { it.toByte() })
        click(s(R.string.voice_stop))
        click(s(R.string.voice_send))
        waitPartner { it.widgetVoiceAt != null }
        // The send ends with a refresh of its own: once it is done, no older snapshot can follow the partner's clip.
        rule.waitLooping(15_000) { !rule.activity.vm.state.value.busy }

        // 1 024 bytes, each 7, so the cached length below can be checked exactly.
        runBlocking { partner.second.setWidgetVoice(ByteArray(1024) { 7 }) }
        rule.activity.vm.manualRefresh()
        waitShown(s(R.string.voice_play))
        val partnerSnap = runBlocking { partner.second.me() }.me
        // The clip is cached under cacheDir/media, named from the partner's id and the clip's
        // time.
        val cached = File(File(ctx.cacheDir, "media"), VoicePlayService.cacheKey(partnerSnap.id, partnerSnap.widgetVoiceAt!!))
        // Registers a 5 000 ms clip with no prepare delay, so the shadow media player can play
        // this file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.path), ShadowMediaPlayer.MediaInfo(5_000, 0))
        click(s(R.string.voice_play))
        rule.waitUntil(15_000) { VoicePlayer.playing }
        // The cached file holds the full 1 024 bytes the partner sent.
        assertEquals(1024L, cached.length())
    }

    @Test
    fun partnerPositionAndBatteryShowUntilPaused() {
        // The app's own position; the distance shown is measured from here.
        Graph.session.lastPosition = 48.8566 to 2.3522
        runBlocking { partner.second.putStatus("precise", Position(48.8606, 2.3376, 10f, System.currentTimeMillis()), 42, false) }
        // The expected text comes from Location.distanceBetween on the same two points.
        val d = FloatArray(1).also { Location.distanceBetween(48.8566, 2.3522, 48.8606, 2.3376, it) }[0]
        waitShown(formatDistance(ctx, d))
        waitShown(s(R.string.partner_battery, 42))

        // Pausing also clears position, battery and charging.
        runBlocking { partner.second.putStatus("paused", null, null, null) }
        waitShown(s(R.string.partner_position_paused, "Léa"))
        // Both the distance and the battery disappear once the paused text is shown.
        assertTrue(!shown(s(R.string.partner_battery, 42)) && !shown(formatDistance(ctx, d)))
    }
}

@RunWith(RobolectricTestRunner::class)
class FormatDistanceTest {
    @Test
    fun ranges() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Locale is process-wide, so it is put back in finally even when an assertion fails.
        val before = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale.FRANCE)
        try {
        // 849.6 m rounds to a whole 850 m, and 999.4 m stays in metres as 999 m.
        assertEquals("850 m", formatDistance(ctx, 849.6f))
        assertEquals("999 m", formatDistance(ctx, 999.4f))
        // From 1 000 m on it switches to km with one decimal and a comma: 1,0 km and 2,3 km.
        assertEquals("1,0 km", formatDistance(ctx, 1_000f))
        assertEquals("2,3 km", formatDistance(ctx, 2_345f))
        // From 10 km on there are no decimals, so 12 600 m rounds to 13 km.
        assertEquals("10 km", formatDistance(ctx, 10_000f))
        assertEquals("13 km", formatDistance(ctx, 12_600f))
        } finally { java.util.Locale.setDefault(before) }
    }
}
