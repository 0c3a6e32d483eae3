/*
 * Robolectric Compose tests of the settings screen, run against the stub server with the app's
 * session already registered and paired to a new partner account. Pairing happens in the field
 * initializer, which runs at construction, before the rule launches the activity. Each test
 * therefore opens on a paired account. The @Before step goes from the Us tab into settings and
 * waits for the theme entry. Each test then clicks through the screen and checks the view-model
 * state, the stored AppSettings, or what the server reports to either account.
 */
package com.lo.couple

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.lo.couple.ui.FullScreenPage
import com.lo.couple.ui.ThemeState
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Runs at construction, before the rule starts the activity; second is the partner's Api, used
     * to check from the other side.
     */
    private val partner = TestServer.pairWith("Léa", "Alex")

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private fun s(id: Int) = ctx.getString(id)
    /**
     * Returns a boolean instead of asserting, so it can be polled inside waitUntil; the text must
     * match a node's text exactly.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = rule.waitUntil(15_000) { shown(text) }
    /**
     * Scrolls first so that entries lower in the settings list can be clicked.
     */
    private fun click(id: Int) = rule.onNodeWithText(s(id)).performScrollTo().performClick()

    @Before
    fun openSettings() {
        // FullScreenPage is process-wide: a page left open by the previous test would cover the tabs.
        FullScreenPage.close()
        waitShown(s(R.string.tab_us))
        // The tab label can match more than one node, so the first one is clicked.
        rule.onAllNodesWithText(s(R.string.tab_us)).onFirst().performClick()
        click(R.string.settings_title)
        waitShown(s(R.string.settings_theme))
    }

    @Test
    fun darkModeSwitchesTheme() {
        click(R.string.settings_theme_dark)
        rule.waitForIdle()
        assertEquals("dark", ThemeState.mode)
        assertEquals("dark", AppSettings(ctx).theme)
    }

    @Test
    fun recoveryCodeShownGivesSameAccount() {
        // The account id before recovery, compared with the one the code gives back.
        val myId = runBlocking { Graph.api.me() }.me.id
        click(R.string.settings_recovery_show)
        // The code arrives asynchronously in the activity's view-model state, so the test waits
        // for it before reading it.
        rule.waitUntil(15_000) { rule.activity.vm.state.value.recoveryCode != null }
        val code = rule.activity.vm.state.value.recoveryCode!!
        waitShown(code)
        // A fresh install: its own session, recovering with the code.
        val fresh = Session(ctx, "fresh")
        val api = Api(fresh)
        // The recovered token is stored in the fresh session, so the following me() call is made
        // as the recovered account.
        fresh.token = runBlocking { api.recover(code) }
        assertEquals(myId, runBlocking { api.me() }.me.id)
    }

    @Test
    fun exportGivesJsonWithMyName() {
        val activity = shadowOf(rule.activity)
        // Drains any activities already started, so that the chooser read below is the one
        // launched by the export click.
        while (activity.nextStartedActivity != null) {}
        click(R.string.settings_export)
        rule.waitUntil(15_000) { activity.peekNextStartedActivity() != null }
        val chooser = activity.nextStartedActivity
        // The export is wrapped in a chooser; the ACTION_SEND intent sits in its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // JSONObject throws on text that isn't valid JSON, so the test checks both that the export
        // parses and that the user's name is in it.
        assertTrue(JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)!!).toString().contains("Alex"))
    }

    @Test
    fun deleteAccountAsksFirstThenWelcome() {
        click(R.string.settings_delete)
        waitShown(s(R.string.settings_delete_warning))
        // The account still exists while the warning shows, because the first click only asks.
        assertEquals("Alex", runBlocking { Graph.api.me() }.me.name)
        rule.onNodeWithText(s(R.string.settings_delete_confirm)).performClick()
        waitShown(s(R.string.welcome_start))
        // The deletion is also checked from the partner's side: its snapshot no longer has a
        // partner.
        rule.waitUntil(15_000) { runBlocking { partner.second.me() }.partner == null }
        // After deletion the app's own session keeps no token.
        assertNull(Graph.session.token)
    }

    @Test
    fun setupPageRecordsSetupDone() {
        click(R.string.setup_redo)
        waitShown(s(R.string.setup_title))
        click(R.string.setup_done)
        rule.waitForIdle()
        // Redoing setup and pressing done must store setupDone as true.
        assertTrue(AppSettings(ctx).setupDone)
    }
}
