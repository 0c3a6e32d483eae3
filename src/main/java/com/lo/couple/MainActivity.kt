/*
 * Hosts the app's Compose interface and ties background work to the activity's visibility. While
 * the activity is at least STARTED, one coroutine marks the app visible for Notifier and AppLock
 * and clears that flag on stop. A second coroutine runs the view model's live updates only during
 * that same window. CrashDialog shows any saved crash log until the user confirms it. MainTabs
 * keeps the selected tab and shows one screen per tab.
 */
package com.lo.couple

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lo.couple.ui.AppLock
import com.lo.couple.ui.FicelleTheme
import com.lo.couple.ui.GalleryPage
import com.lo.couple.ui.HomeScreen
import com.lo.couple.ui.MapScreen
import com.lo.couple.ui.PlayScreen
import com.lo.couple.ui.UsScreen
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Activity principale. La logique vit dans AppViewModel et dans les
 * composants Compose.
 */
class MainActivity : FragmentActivity() {
    /**
     * The viewModels() delegate keeps one instance that outlives configuration changes, so each
     * block below works with the same state after rotation.
     */
    internal val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Signale à Notifier et à AppLock que l'app est visible tant que
        // l'activité est au moins STARTED ; remise à zéro à l'arrêt.
        lifecycleScope.launch {
            // repeatOnLifecycle runs the block each time the activity reaches STARTED and cancels
            // it when the activity drops below STARTED, so the block pairs every start with a
            // stop.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Notifier.appVisible = true
                AppLock.onStart(this@MainActivity)
                try {
                    // awaitCancellation keeps the block suspended until the activity stops, so the
                    // finally clause runs exactly at stop; without it the flags would be reset
                    // right after being set.
                    awaitCancellation()
                } finally {
                    Notifier.appVisible = false
                    AppLock.onStop()
                }
            }
        }

        // Écoute les mises à jour en direct tant que l'activité est au moins STARTED.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED){
                // This is cancelled on every stop and launched again on the next start, so a
                // suspending update loop runs only while the app is visible.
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

// Montre le journal de plantage enregistré, s'il y en a un ; il est effacé une fois lu
@Composable
fun CrashDialog() {
    val ctx = LocalContext.current
    // The log is read once when this enters composition; a null result means no dialog.
    var report by remember { mutableStateOf(CrashLog.read(ctx)) }
    // When there is no report, nothing is composed.
    val text = report ?: return
    // The dismiss callback does nothing, so tapping outside or pressing back leaves the dialog
    // open. Only the confirm button clears the stored log and nulls report, which removes the
    // dialog on the next recomposition.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(R.string.crash_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.crash_hint))
                SelectionContainer { Text(text) }
            }
        },
        confirmButton = { TextButton(onClick = { CrashLog.clear(ctx); report = null }) { Text(stringResource(R.string.ok)) } },
        dismissButton = null,
    )
}

// Onglets en bas de l'écran (chaque page dans son propre fichier sous ui/)
@Composable
fun MainTabs(state: UiState, me: Me, partner: Partner, couple: Couple, vm: AppViewModel) {
    // rememberSaveable keeps the chosen tab when the activity is recreated; it starts on HOME.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    val ctx = LocalContext.current
    // LaunchedEffect(Unit) starts location sharing once each time MainTabs enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { LocationService.start(ctx) } // démarre le partage de position
    Scaffold(
        bottomBar = {
            NavigationBar {
                // A tab with a vector icon uses it; otherwise its drawable must be non-null, or
                // the !! throws.
                Tab.entries.forEach { t ->
                    NavigationBarItem(selected = tab == t, onClick = { tab = t }, icon = { if (t.icon != null) androidx.compose.material3.Icon(t.icon, null) else androidx.compose.material3.Icon(androidx.compose.ui.res.painterResource(t.drawable!!), null) }, label = { Text(stringResource(t.label)) })
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                Tab.HOME -> HomeScreen(state, me, partner, couple, vm)
                Tab.MAP -> MapScreen(state, me, partner, couple, vm)
                Tab.GAMES -> PlayScreen(state, me, partner, couple, vm)
                Tab.MEMORIES -> GalleryPage(vm, partner.name, null)
                Tab.US -> UsScreen(state, me, partner, couple, vm)
            }
        }
    }
}
