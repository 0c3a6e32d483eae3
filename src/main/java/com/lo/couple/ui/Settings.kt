/*
 * Builds the settings screen as one composable that reads the view model's state flow and a
 * remembered AppSettings, and writes each user choice both to local Compose state and to
 * AppSettings. The toggles keep a local mutableStateOf copy so the switch redraws at once, while
 * the assignment to settings stores the choice. Account actions (recovery code, export, deletion)
 * go through vm and are disabled while state.busy is true. Setup and help are opened by assigning
 * a composable to FullScreenPage.content, and the callback given to each closes that page and then
 * calls onClose. Two private helpers draw the section headings and the labelled switches.
 */
package com.lo.couple.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.AppSettings
import com.lo.couple.AppViewModel
import com.lo.couple.LocationService
import com.lo.couple.Updater
import com.lo.couple.R
import kotlinx.coroutines.launch

/** Settings page: theme, notifications and permissions, app lock, version, help and account. */
@Composable
fun SettingsPage(vm: AppViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // collectAsState recomposes the page on each new state value; the page reads snapshot, busy,
    // error and recoveryCode from it.
    val state by vm.state.collectAsState()
    // remember keeps a single AppSettings for as long as the page stays in composition, instead of
    // building a new one on every recomposition.
    val settings = remember { AppSettings(context) }
    val scope = rememberCoroutineScope()
    // These three start from the stored values only when the page enters composition; after that,
    // each change handler updates the local copy and the stored value together. A change made to
    // AppSettings elsewhere while the page is shown is not picked up here.
    var notifications by remember { mutableStateOf(settings.notifications) }
    var backgroundLink by remember { mutableStateOf(settings.backgroundLink) }
    var appLock by remember { mutableStateOf(settings.appLock) }
    // Computed once, so the lock switch and its hint keep this answer until the page leaves
    // composition and is built again.
    val lockAvailable = remember { AppLock.available(context) }
    // True while the delete confirmation dialog, drawn after the main column, is shown.
    var confirmingDelete by remember { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Asks for the "Allow all the time" location permission; tracking is
    // (re)started once the user has answered.
    val backgroundLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { LocationService.start(context) }

    // Only the inner column scrolls, so the header row with the back button stays in place.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(start = 8.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
            }
            Text(
                stringResource(R.string.settings_title),
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
            )
        }
        // Cards are 14dp apart; verticalScroll lets the body grow past the screen height.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── Display ──
            FicelleCard {
                SectionTitle(stringResource(R.string.settings_theme))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // FlowRow moves theme options to a new line when they do not fit across.
                    ThemeOptions(settings)
                }
            }

            // ── Notifications and permissions ──
            FicelleCard {
                SectionTitle(stringResource(R.string.settings_notifications))
                // Checked on every recomposition; the button appears only while setupIncomplete
                // returns true.
                if (setupIncomplete(context)) {
                    // When SetupPage finishes, its callback closes the full-screen page and then
                    // calls onClose, so the user returns past the settings page as well.
                    OutlinedButton(
                        onClick = { FullScreenPage.content = { SetupPage(vm) { FullScreenPage.close(); onClose() } } },
                    ) { Text(stringResource(R.string.setup_redo)) }
                }
                // The new value goes to the local state, which redraws the switch, and to
                // settings, which stores it.
                SwitchRow(
                    stringResource(R.string.settings_notifications_show), notifications,
                ) { notifications = it; settings.notifications = it }
                SwitchRow(
                    stringResource(R.string.settings_background_link), backgroundLink,
                ) {
                    // Stored before LocationService.start runs, so the restart can read the new
                    // value.
                    backgroundLink = it
                    settings.backgroundLink = it
                    // Apply right away, without an app restart.
                    LocationService.start(context)
                }
                Text(
                    stringResource(R.string.settings_background_link_hint), color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // ACCESS_BACKGROUND_LOCATION is a separate permission only from Android 10 (API
                // 29); on older versions the button and its hint are not shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    OutlinedButton(onClick = {
                        backgroundLocation.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }) { Text(stringResource(R.string.settings_always_location)) }
                    Text(
                        stringResource(R.string.settings_always_location_hint), color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The package: URI names this app in the system prompt. runCatching absorbs the
                // exception startActivity throws when no activity handles the intent, so the tap
                // then does nothing instead of crashing.
                OutlinedButton(onClick = {
                    val intent = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}"),
                    )
                    runCatching { context.startActivity(intent) }
                }) { Text(stringResource(R.string.settings_battery)) }
                Text(
                    stringResource(R.string.settings_battery_hint), color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // ── App lock ──
            FicelleCard {
                SectionTitle(stringResource(R.string.settings_lock))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_lock_switch), Modifier.weight(1f))
                    // If appLock is stored as true but lockAvailable is false, the switch shows
                    // off and is disabled. The stored true is left as it is.
                    Switch(
                        checked = appLock && lockAvailable,
                        onCheckedChange = { appLock = it; settings.appLock = it },
                        enabled = lockAvailable,
                    )
                }
                Text(
                    stringResource(
                        if (lockAvailable) R.string.settings_lock_hint else R.string.settings_lock_unavailable
                    ),
                    color = muted, style = MaterialTheme.typography.bodySmall,
                )
            }

            // ── App updates ──
            FicelleCard {
                SectionTitle(stringResource(R.string.settings_version_title))
                // Null while there is no snapshot.
                val latest = state.snapshot?.app
                // versionName from PackageInfo may be null, and "?" is shown in that case.
                Text(
                    stringResource(R.string.settings_version_installed, context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"),
                    color = muted, style = MaterialTheme.typography.bodySmall,
                )
                // Updater.isNewer alone decides whether the update line and UpdateProgress appear;
                // the version text still falls back to "?" if latest or its versionName is null.
                if (Updater.isNewer(latest)) {
                    Text(
                        stringResource(R.string.update_available_version, latest?.versionName ?: "?"),
                        fontWeight = FontWeight.SemiBold,
                    )
                    UpdateProgress(latest)
                } else {
                    Text(
                        stringResource(R.string.settings_version_latest), color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // ── Help ──
            FicelleCard {
                SectionTitle(stringResource(R.string.help_title))
                Text(
                    stringResource(R.string.help_settings_hint), color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Uses the same close chain as the setup page: close the full-screen page, then
                // leave settings.
                OutlinedButton(onClick = {
                    FullScreenPage.content = { HelpGuide(vm) { FullScreenPage.close(); onClose() } }
                }) { Text(stringResource(R.string.help_open)) }
            }

            // ── Couple / account ──
            FicelleCard {
                SectionTitle(stringResource(R.string.settings_account))

                // The linked Google account, or an offer to link one.
                val googleEmail = state.snapshot?.me?.googleEmail
                // Null whenever snapshot, me or googleEmail is null, and in each of those cases
                // the link offer is shown instead.
                if (googleEmail != null) {
                    Text(
                        stringResource(R.string.settings_google_linked, googleEmail),
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        stringResource(R.string.settings_google_linked_hint), color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        stringResource(R.string.settings_google_hint), color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Passes !state.busy as its second argument, the same busy flag that disables
                    // the other account buttons.
                    GoogleButton(vm, !state.busy, R.string.settings_google_link)
                }

                // The recovery code: a button to fetch it, then the code as selectable text.
                Text(
                    stringResource(R.string.settings_recovery_hint), color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Copied into a local val so the else branch can use it as non-null.
                val recoveryCode = state.recoveryCode
                // With no recovery code in the state, the button requests one through
                // createRecoveryCode; once the state holds a code, it is shown instead of the button.
                if (recoveryCode == null) {
                    OutlinedButton(
                        onClick = vm::createRecoveryCode,
                        enabled = !state.busy,
                    ) { Text(stringResource(R.string.settings_recovery_show)) }
                } else {
                    // SelectionContainer lets the user select and copy the code.
                    SelectionContainer { Text(recoveryCode) }
                    Text(
                        stringResource(R.string.settings_recovery_warning), color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Export of my data: the server's JSON text, handed to the share sheet.
                Text(
                    stringResource(R.string.settings_export_hint), color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The coroutine runs in the page's composition scope, so it is cancelled if the
                // page leaves composition before the export returns. A null result from vm.export
                // ends it without opening anything.
                OutlinedButton(onClick = {
                    scope.launch {
                        val json = vm.export() ?: return@launch
                        // ACTION_SEND with the JSON carried as plain text in EXTRA_TEXT, typed
                        // application/json so receivers can filter on it.
                        val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, json)
                        // createChooser always shows the share sheet, titled with the export
                        // label, rather than a remembered default app.
                        context.startActivity(Intent.createChooser(send, context.getString(R.string.settings_export)))
                    }
                }, enabled = !state.busy) { Text(stringResource(R.string.settings_export)) }
                // state.error is drawn here, between the export and delete buttons.
                ErrorText(state.error)
                // This button only opens the confirmation dialog; nothing is deleted until the
                // dialog is confirmed.
                OutlinedButton(
                    onClick = { confirmingDelete = true }, enabled = !state.busy,
                ) { Text(stringResource(R.string.settings_delete)) }
            }
        }
    }

    // Declared after the Column, so the dialog is drawn over the page. Tapping outside it or
    // pressing back clears the flag.
    if (confirmingDelete) {
        // On confirm, tracking is stopped and the level set to "paused" before deleteAccount is
        // called. onClose then runs at once, because deleteAccount is a plain call that is not
        // awaited here.
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDelete = false
                    LocationService.stop(context)
                    vm.setLevel("paused")
                    vm.deleteAccount()
                    onClose()
                }) { Text(stringResource(R.string.settings_delete_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) {
                    // Cancel only hides the dialog and leaves the account untouched.
                    Text(stringResource(R.string.cancel))
                }
            },
            text = { Text(stringResource(R.string.settings_delete_warning)) },
        )
    }
}

/**
 * Heading style shared by every card on the page.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/**
 * A controlled switch: it shows the checked value passed in, so onChange must update that value in
 * the caller or the switch will not move.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width that remains, which pushes the switch to the
        // end of the row.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
