/*
 * Shows a full-screen help page with a back header, fixed guidance text and two actions wired to
 * AppViewModel. The model's state flow is collected so each button reflects the current state. The
 * pause button disables itself once the level is paused, and the unpair button is disabled while
 * the model is busy. Unpairing goes through a confirmation dialog whose open flag is plain
 * remember state, so it is not kept if the screen is recreated.
 */
package com.lo.couple.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.R

/** Guide d'aide : principes, numéros utiles, mettre le partage en pause, se délier. */
@Composable
fun HelpGuide(vm: AppViewModel, onClose: () -> Unit) {
    val state by vm.state.collectAsState()
    var confirmingUnpair by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // The header sits outside the scrolling column, so the back button stays in place while
        // the text scrolls.
        Row(Modifier.padding(start = 8.dp, top = 8.dp, end = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
            Text(stringResource(R.string.help_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.help_intro))
            FicelleCard { Text(stringResource(R.string.help_principles)) }
            // Each line of this card is its own string resource, shown in the order listed.
            FicelleCard {
                Text(stringResource(R.string.help_now), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.help_numbers))
                Text(stringResource(R.string.help_17))
                Text(stringResource(R.string.help_114))
                Text(stringResource(R.string.help_3919))
                Text(stringResource(R.string.help_site))
            }
            FicelleCard {
                Text(stringResource(R.string.help_pause_hint))
                // Sets the sharing level to paused. The button stays disabled while paused is
                // already the current level.
                OutlinedButton(onClick = { vm.setLevel("paused") }, enabled = state.level != "paused") {
                    Text(stringResource(R.string.help_pause))
                }
            }
            FicelleCard {
                Text(stringResource(R.string.help_unpair_hint))
                // This only opens the confirmation dialog; nothing is sent to the model here.
                OutlinedButton(onClick = { confirmingUnpair = true }, enabled = !state.busy) {
                    Text(stringResource(R.string.us_unpair))
                }
            }
        }
    }
    // Confirming closes the dialog, asks the model to unpair and closes the guide, all in one tap.
    // Dismissing or cancelling only closes the dialog.
    if (confirmingUnpair) {
        AlertDialog(
            onDismissRequest = { confirmingUnpair = false },
            confirmButton = {
                TextButton(onClick = { confirmingUnpair = false; vm.unpair(); onClose() }) {
                    Text(stringResource(R.string.help_unpair_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingUnpair = false }) { Text(stringResource(R.string.cancel)) }
            },
            text = { Text(stringResource(R.string.us_unpair_confirm)) },
        )
    }
}
