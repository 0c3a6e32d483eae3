/*
 * Keeps whether the app is locked as Compose state the UI can observe. The lifecycle must call
 * onStop when the app goes to the background and onStart when it returns. onStart decides from the
 * recorded stop time whether to lock. prompt shows the system authentication dialog and clears the
 * lock only on success.
 */
package com.lo.couple.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.lo.couple.AppSettings
import com.lo.couple.R

/** Biometric lock state. Locks after the app has been in the background
 *  longer than a grace period; otherwise reopening is silent. */
object AppLock {
    var locked by mutableStateOf(false)
        private set

    private var stoppedAt = 0L
    private var started = false
    private const val GRACE_MS = 60_000L

    /**
     * Weak biometrics or the device PIN, pattern or password are accepted; the same set is used
     * for the availability check and for the prompt, so the two agree.
     */
    private const val ALLOWED = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun available(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(ALLOWED) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun onStart(context: Context) {
        val away = System.currentTimeMillis() - stoppedAt
        // The first start locks whenever the setting is on; later starts lock only after more than
        // the grace period away, e.g. stopped at 10_000 and started at 75_000 gives 65_000 and
        // locks, while a start at 50_000 stays unlocked. This never clears an existing lock.
        if (AppSettings(context).appLock && (!started || away > GRACE_MS)) locked = true
        started = true
    }

    fun onStop() {
        stoppedAt = System.currentTimeMillis()
    }

    fun unlock() {
        locked = false
    }

    /** Shows BiometricPrompt; unlocks on success. Errors while showing the prompt are ignored. */
    fun prompt(activity: FragmentActivity) {
        // Only success is handled, so a failed or cancelled attempt leaves the app locked.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                unlock()
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.lock_unlock))
            .setSubtitle(activity.getString(R.string.lock_prompt_subtitle))
            .setAllowedAuthenticators(ALLOWED)
            .build()
        // A failure here leaves locked unchanged.
        runCatching {
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
        }
    }
}
