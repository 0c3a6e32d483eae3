/*
 * Robolectric Compose tests of the first-run flow: the welcome screen, registering by name,
 * recovering by code, Google sign-in and pairing. StartTest only points the app at the stub server
 * and registers nothing, so each test starts from the welcome screen. For the sign-in test,
 * ShadowGooglePicker replaces the framework credential manager and returns a fixed Google id token
 * credential. Other accounts are created directly on the server through TestServer and act through
 * their own Api, while the app itself is driven only through its UI.
 */
package com.lo.couple

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Looper
import android.os.OutcomeReceiver
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.time.Duration
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The phone's account picker: the framework Credential Manager hands back a Google id token. */
@Implements(android.credentials.CredentialManager::class)
class ShadowGooglePicker {
    /**
     * Shows no picker. Builds a Google id token credential whose id and token are both EMAIL, then
     * hands it to the callback through the caller's executor, so the result arrives the way an
     * asynchronous framework result would.
     */
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // data is the Bundle form that the framework Credential carries for this credential type.
        val data = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(EMAIL).build().data
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
        }
    }

    companion object { const val EMAIL = "camille@example.com" }
}

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Runs at construction, before the rule launches the activity, so the app's first request
     * already goes to the stub server.
     */
    init { TestServer.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int) = rule.activity.getString(id)
    /**
     * Matches by substring, because codes and names can appear inside longer texts.
     */
    private fun waitShown(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(id: Int) = rule.onNodeWithText(s(id)).performScrollTo().performClick()
    /**
     * Finds the input field by its label text and types into it.
     */
    private fun type(label: Int, text: String) = rule.onNodeWithText(s(label)).performTextInput(text)
    /**
     * The app's own account as the server sees it, fetched with the app's Api.
     */
    private fun me() = runBlocking { Graph.api.me() }.me

    /**
     * Waiting for the pairing title makes sure registration has finished before the test goes on.
     */
    private fun registerAsAlex() {
        type(R.string.welcome_name, "Alex")
        click(R.string.welcome_start)
        waitShown(s(R.string.pair_title))
    }

    @Test
    fun firstScreenIsWelcome() {
        rule.onNodeWithText(s(R.string.welcome_start)).assertExists()
        rule.onNodeWithText(s(R.string.welcome_google)).assertExists()
    }

    @Test
    fun registerWithNameReachesPairing() {
        registerAsAlex()
        assertEquals("Alex", me().name)
    }

    @Test
    fun recoveryCodeBringsAccountBack() {
        // A separate account created straight on the server. Typing its recovery code into the app
        // must turn the app's session into that account, which the id comparison checks.
        val api = TestServer.partner("Sam").second
        val id = runBlocking { api.me() }.me.id
        val code = runBlocking { api.recoveryCode() }
        click(R.string.welcome_recover)
        type(R.string.welcome_recovery_code, code)
        click(R.string.welcome_recover_go)
        waitShown(s(R.string.pair_title))
        assertEquals(id, me().id)
    }

    /**
     * The shadow is set for this test only, so the other tests keep the framework credential
     * manager.
     */
    @Test
    @Config(shadows = [ShadowGooglePicker::class])
    fun googleSignInRegisters() {
        click(R.string.welcome_google)
        waitShown(s(R.string.pair_title))
        assertEquals(ShadowGooglePicker.EMAIL, me().googleEmail)
    }

    @Test
    fun partnerJoinsAndTabsShowTheirName() {
        registerAsAlex()
        click(R.string.pair_create)
        // The invite code arrives in the view-model state; it is read from there and then waited
        // for on screen.
        rule.waitUntil(15_000) { rule.activity.vm.state.value.inviteCode != null }
        val code = rule.activity.vm.state.value.inviteCode!!
        waitShown(code)
        // A second passes on the phone: the live sync loop sees the new session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The partner joins from the server side. The app only learns of it through its sync, so
        // the test waits for the partner's name to show.
        runBlocking { TestServer.partner("Léa").second.join(code) }
        waitShown("Léa")
        // The tabs are checked only after the partner's name shows.
        rule.onAllNodesWithText(s(R.string.tab_us)).onFirst().assertExists()
    }

    @Test
    fun wrongPairingCodeShowsError() {
        registerAsAlex()
        // No invite was created for this code, so the join must fail with the invalid-code
        // message.
        type(R.string.pair_code_hint, "ZZZZZZ")
        click(R.string.pair_join)
        waitShown(s(R.string.err_invalid_code))
    }
}
