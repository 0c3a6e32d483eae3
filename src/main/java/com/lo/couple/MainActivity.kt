package com.lo.couple

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lo.couple.ui.AppLock
import com.lo.couple.ui.FicelleTheme
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Activity principale. La logique vit dans AppViewModel et dans les
 * composants Compose.
 */
class MainActivity : FragmentActivity() {
    internal val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Signale à Notifier et à AppLock que l'app est visible tant que
        // l'activité est au moins STARTED ; remise à zéro à l'arrêt.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Notifier.setAppVisible(true)
                AppLock.onStart(this@MainActivity)
                try {
                    // Suspends until repeatOnLifecycle cancels the block on STOP, so the finally
                    // always clears both flags when the activity stops and they never stay set
                    // after that.
                    awaitCancellation()
                } finally {
                    Notifier.setAppVisible(false)
                    AppLock.onStop()
                }
            }
        }

        // Écoute les mises à jour en direct tant que l'activité est au moins STARTED.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED){
                // Cancelled when the activity drops below STARTED and launched again on each
                // return, so updates only run while it is visible.
                vm.liveUpdates()
            }
        }

        setContent {
            FicelleTheme {
                CoupleContent(this@MainActivity)
            }
        }
    }
}
