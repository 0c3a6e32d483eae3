package com.lo.couple.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lo.couple.AppSettings
import com.lo.couple.AppViewModel
import com.lo.couple.LocationService
import com.lo.couple.R

/** Vrai tant que la configuration n'a pas été terminée ou qu'une permission utile manque. */
fun setupIncomplete(context: Context): Boolean {
    fun missing(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
    return !AppSettings(context).setupDone ||
        missing(Manifest.permission.ACCESS_FINE_LOCATION) ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && missing(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && missing(Manifest.permission.POST_NOTIFICATIONS))
}

/** Configuration guidée : position, position en arrière-plan, batterie, notifications, compte Google. */
@Composable
fun SetupPage(vm: AppViewModel, onDone: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { AppSettings(context) }
    val state by vm.state.collectAsState()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Tracking is (re)started once the user has answered, as in the settings page.
    val location = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { LocationService.start(context) }
    val backgroundLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { LocationService.start(context) }
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.setup_intro))
        FicelleCard {
            Text(stringResource(R.string.setup_location), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.setup_location_hint), color = muted)
            OutlinedButton(onClick = {
                location.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }) { Text(stringResource(R.string.setup_location_action)) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FicelleCard {
                Text(stringResource(R.string.setup_always_hint), color = muted)
                OutlinedButton(onClick = {
                    backgroundLocation.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }) { Text(stringResource(R.string.setup_always_action)) }
            }
        }
        FicelleCard {
            Text(stringResource(R.string.settings_battery), fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.settings_battery_hint), color = muted)
            OutlinedButton(onClick = {
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}"),
                )
                runCatching { context.startActivity(intent) }
            }) { Text(stringResource(R.string.setup_battery_action)) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            FicelleCard {
                Text(stringResource(R.string.settings_notifications), fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = {
                    notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }) { Text(stringResource(R.string.settings_notifications_show)) }
            }
        }
        // Only while no Google account is linked, as in the settings page.
        if (state.snapshot?.me?.googleEmail == null) {
            FicelleCard {
                Text(stringResource(R.string.setup_link_hint), color = muted)
                GoogleButton(vm, !state.busy, R.string.settings_google_link)
                ErrorText(state.error)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDone) { Text(stringResource(R.string.setup_later)) }
            Button(onClick = { settings.setupDone = true; onDone() }) { Text(stringResource(R.string.setup_done)) }
        }
    }
}
