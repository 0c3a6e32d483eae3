/*
 * Shows a full-screen lock screen that hides the app content whenever AppLock.locked is true. It
 * calls AppLock.prompt with the given activity, once automatically and again each time the button
 * is pressed.
 */
package com.lo.couple.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.lo.couple.R

/** Couvre le contenu et invite à déverrouiller tant que l'app est verrouillée. */
@Composable
fun LockOverlay(activity: FragmentActivity) {
    // While unlocked, nothing is drawn and the content underneath stays visible.
    if (!AppLock.locked) return
    // The Unit key runs the prompt once each time the overlay enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { AppLock.prompt(activity) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🔒", style = MaterialTheme.typography.displayMedium)
            Text(stringResource(R.string.lock_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Lets the user open the prompt again by hand.
            Button(onClick = { AppLock.prompt(activity) }) { Text(stringResource(R.string.lock_unlock)) }
        }
    }
}
