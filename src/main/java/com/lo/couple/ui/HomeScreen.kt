/*
 * Builds the main screen as one scrolling column of cards, fed by the UI state, the current user,
 * the partner and the couple. Each card calls AppViewModel for its own action. The partner card
 * combines the partner's reported coordinates with the last position saved in the session to show
 * a distance. The heart button hands its press handling to tugButtonGesture through shared
 * animation and counter state. The level card both stores the chosen level and starts the location
 * service.
 */
package com.lo.couple.ui

import android.location.Location
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.Couple
import com.lo.couple.Graph
import com.lo.couple.LocationService
import com.lo.couple.Me
import com.lo.couple.MediaCache
import com.lo.couple.Mood
import com.lo.couple.Partner
import com.lo.couple.R
import com.lo.couple.UiState
import com.lo.couple.formatDistance

/** Accueil : l'autre, mon humeur, la ficelle à tirer, mon partage, ce que je lui envoie, mon téléphone. */
@Composable
fun HomeScreen(state: UiState, me: Me, partner: Partner, couple: Couple, vm: AppViewModel) {
    // Disabled while busy. This flag goes to the mood, widget and voice cards; the partner, tug
    // and level cards do not receive it and stay active.
    val enabled = !state.busy
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ErrorText(state.error)
        PartnerCard(partner, vm)
        PartnerVoiceCard(partner)
        TugCard(me, vm)
        MyMoodCard(me, enabled, vm)
        LevelCard(state.level, partner.name, vm)

        Text(stringResource(R.string.section_for_partner, partner.name),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.for_partner_hint, partner.name),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        SendToWidgetCard(me, partner.name, enabled, onNote = vm::setWidgetNote, onDrawing = vm::setWidgetDrawing)
        VoiceCard(me, partner.name, enabled, state.uploading, vm)

        Text(stringResource(R.string.section_my_phone),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        WidgetSettingsCard()
        WallpaperSettingsCard()
    }
}

@Composable
private fun PartnerCard(partner: Partner, vm: AppViewModel) {
    val context = LocalContext.current
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // A paused partner hides position, place and battery below.
    val paused = partner.level == "paused"
    FicelleCard {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar URL and cache key both include avatarAt, so a changed timestamp yields a
            // different URL and key. When avatarAt is null, neither is passed.
            UserAvatar(
                name = partner.name,
                color = userColor(partner.color, MaterialTheme.colorScheme.primary),
                imageUrl = partner.avatarAt?.let { MediaCache.avatarUrl(partner.id, it) },
                imageKey = partner.avatarAt?.let { "avatar-${partner.id}-$it" },
                size = 56.dp,
            )
            Column(Modifier.weight(1f)) {
                Text(partner.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // An unknown or null mood key shows the no-mood text with the partner's name.
                val mood = Mood.fromKey(partner.mood)
                Text(if (mood != null) "${mood.emoji} ${stringResource(mood.label)}"
                    else stringResource(R.string.partner_mood_none, partner.name))
                partner.moodNote?.let { Text("« $it »", color = muted) }
            }
        }
        // Distance depuis ma dernière position connue ; en pause, ni position ni batterie.
        val mine = Graph.session.lastPosition
        val lat = partner.lat
        val lon = partner.lon
        // Checked in order: paused, then missing partner coordinates, then no own position. The
        // last case is the straight-line distance in meters, which Location.distanceBetween writes
        // into a one-slot array; lastPosition is read as latitude first, longitude second.
        Text(when {
            paused -> stringResource(R.string.partner_position_paused, partner.name)
            lat == null || lon == null -> stringResource(R.string.partner_position_none, partner.name)
            mine == null -> stringResource(R.string.distance_unknown)
            else -> formatDistance(context,
                FloatArray(1).also { Location.distanceBetween(mine.first, mine.second, lat, lon, it) }[0])
        })
        if (!paused) {
            partner.place?.let { Text(stringResource(R.string.partner_position_at, it)) }
            // Shown as charging only when charging is exactly true; null counts as not charging.
            partner.battery?.let {
                Text(stringResource(
                    if (partner.charging == true) R.string.partner_battery_charging else R.string.partner_battery, it),
                    color = muted)
            }
        }
        if (partner.online) Text(stringResource(R.string.both_online), color = muted)
        OutlinedButton(onClick = vm::manualRefresh) { Text(stringResource(R.string.refresh)) }
    }
}

@Composable
private fun TugCard(me: Me, vm: AppViewModel) {
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // scale, burst and showBurst are shared with tugButtonGesture. This card only reads them:
    // scale in the graphics layer, burst and showBurst in the counter text.
    val scale = remember { Animatable(1f) }
    val burst = remember { mutableStateOf(0) }
    val showBurst = remember { mutableStateOf(false) }
    FicelleCard {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Maintenu : un cœur tout de suite, puis des lots de plus en plus rapides (tugButtonGesture).
            Box(
                Modifier
                    .size(96.dp)
                    .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .pointerInput(Unit) {
                        // awaitEachGesture runs tugButtonGesture once per press and starts again
                        // after each one ends. Because pointerInput is keyed on Unit, the same
                        // handler is kept across recompositions.
                        awaitEachGesture { tugButtonGesture(haptics, scope, vm::sendHearts, scale, burst, showBurst) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.tug_button), Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
            }
            Column(Modifier.weight(1f)) {
                // The burst count is shown only while showBurst is true.
                if (showBurst.value) Text("💗 × ${burst.value}", fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.tug_hold_hint), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Text(stringResource(R.string.tug_counts, me.tugsSent, me.tugsReceived))
            }
        }
    }
}

@Composable
private fun MyMoodCard(me: Me, enabled: Boolean, vm: AppViewModel) {
    // Keyed on me.moodNote, so the field resets whenever that note changes. Edits are capped at 60
    // characters.
    var note by rememberSaveable(me.moodNote) { mutableStateOf(me.moodNote ?: "") }
    FicelleCard {
        Text(stringResource(R.string.my_mood), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.my_mood_hint), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        val current = Mood.fromKey(me.mood)
        if (current == null) Text(stringResource(R.string.my_mood_none))
        OutlinedTextField(
            value = note,
            onValueChange = { note = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.my_mood_note)) },
            singleLine = true,
        )
        // Un appui sur une humeur l'envoie avec la note du champ.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current mood is drawn filled. Tapping any mood, including the current one, sends
            // it together with the field's note.
            Mood.entries.forEach { m ->
                val label = "${m.emoji} ${stringResource(m.label)}"
                if (m == current) Button(onClick = { vm.setMood(m, note) }, enabled = enabled) { Text(label) }
                else OutlinedButton(onClick = { vm.setMood(m, note) }, enabled = enabled) { Text(label) }
            }
        }
    }
}

@Composable
private fun LevelCard(level: String, partnerName: String, vm: AppViewModel) {
    val context = LocalContext.current
    FicelleCard {
        Text(stringResource(R.string.map_what_partner_sees, partnerName),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The active level is a filled button that does nothing when tapped. Any other choice
            // stores the new level and then starts the location service.
            listOf("precise" to R.string.level_precise, "city" to R.string.level_city, "paused" to R.string.level_paused)
                // LocationService relit le niveau à chaque démarrage (et s'arrête en pause).
                .forEach { (key, label) ->
                    if (key == level) Button(onClick = {}) { Text(stringResource(label)) }
                    else OutlinedButton(onClick = { vm.setLevel(key); LocationService.start(context) }) { Text(stringResource(label)) }
                }
        }
    }
}
