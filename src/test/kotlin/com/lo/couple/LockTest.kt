/*
 * Checks the app lock grace period and the crash report shown on the next start. AppLock keeps its
 * state statically, so the time away is set by reflection on its private stoppedAt field, and
 * every test unlocks afterwards. The lock screen is checked through activity launches and
 * lifecycle moves, while the grace rule is checked by calling AppLock.onStart directly.
 */
package com.lo.couple

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lo.couple.ui.AppLock
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LockTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val lockTitle get() = app.getString(R.string.lock_title)

    /**
     * The server is started in init because the empty compose rule launches nothing; each test
     * launches the activity itself.
     */
    init { TestServer.start() }

    /**
     * Clears the static lock so a locked state cannot carry over to the next test.
     */
    @After
    fun unlock() = AppLock.unlock()

    /** As if the app had been left [ms] ago. */
    private fun awayFor(ms: Long) = AppLock::class.java.getDeclaredField("stoppedAt").run {
        isAccessible = true
        // The field is static, hence the null receiver; the stop time is set ms before now.
        setLong(null, System.currentTimeMillis() - ms)
    }

    @Test
    fun locksAfterMoreThanAMinuteAway() {
        AppSettings(app).appLock = true
        // 61 s is just over the 60 s grace, so launching has to show the lock.
        awayFor(61_000)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText(lockTitle).assertExists()
            AppLock.unlock() // what a successful BiometricPrompt does
            rule.onNodeWithText(lockTitle).assertDoesNotExist()
            // Moving to CREATED stops the activity, as leaving the app would; the looper is idled
            // so the stop is handled before the time away is set again.
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowLooper.idleMainLooper()
            awayFor(61_000)
            // Resuming after 61 s away locks again, even though the lock had been opened earlier
            // in the same scenario.
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithText(lockTitle).assertExists()
        }
    }

    @Test
    fun graceIsSixtySeconds() {
        AppSettings(app).appLock = true
        AppLock.onStart(app)
        AppLock.unlock()
        // 30 s away stays unlocked and 61 s locks, which puts the limit between them.
        awayFor(30_000)
        AppLock.onStart(app)
        assertFalse(AppLock.locked)
        awayFor(61_000)
        AppLock.onStart(app)
        assertTrue(AppLock.locked)
        AppLock.unlock()
        // With the setting off, even 600 s away does not lock.
        AppSettings(app).appLock = false
        awayFor(600_000)
        AppLock.onStart(app)
        assertFalse(AppLock.locked)
    }

    @Test
    fun crashShowsOnNextStartAndOkClearsIt() {
        // An uncaught error on some thread reaches the handler FicelleApp installed.
        Thread { throw IllegalStateException("boom-42") }.apply { start(); join() }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText(app.getString(R.string.crash_title)).assertExists()
            rule.onNodeWithText("boom-42", substring = true).assertExists()
            rule.onNodeWithText(app.getString(R.string.ok)).performClick()
            rule.onNodeWithText(app.getString(R.string.crash_title)).assertDoesNotExist()
        }
        // OK also removes the stored crash, so it is not shown on the next start.
        assertNull(CrashLog.read(app))
    }
}
