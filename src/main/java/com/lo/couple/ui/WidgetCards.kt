/*
 * Compose settings cards that send a short note and a drawing to the partner's widget, set up the
 * home-screen widget, and set up the animated wallpaper. Each toggle writes straight to a
 * preferences object and then increments a local revision counter. Each card reads that counter
 * during composition, so the increment triggers recomposition and the switches re-read the saved
 * values. Widget changes are redrawn with FicelleWidget.render. Wallpaper changes call shareDesign
 * and then apply. ToggleRow is the shared label-and-switch row for every option.
 */
package com.lo.couple.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.FicelleWidget
import com.lo.couple.FicelleWidgetProvider
import com.lo.couple.Me
import com.lo.couple.R
import com.lo.couple.WallpaperPrefs
import com.lo.couple.WidgetPrefs

/** « Envoyer à son widget » : note + dessin à l'autre. */
@Composable
fun SendToWidgetCard(
  me: Me,
  partnerName: String,
  enabled: Boolean,
  onNote: (String) -> Unit,
  onDrawing: (List<List<Float>>) -> Unit,
) {
  // The note starts from me.widgetNote, or an empty field when that is null. rememberSaveable
  // keeps it across activity recreation.
  var note by rememberSaveable { mutableStateOf(me.widgetNote ?: "") }
  // Strokes use plain remember. On recreation an unsent drawing is lost and the pad reloads
  // me.widgetDrawing through toPoints.
  var strokes by remember { mutableStateOf(me.widgetDrawing?.map(::toPoints) ?: emptyList()) }

  FicelleCard {
    Text(stringResource(R.string.send_widget_title, deName(partnerName)),
      fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.send_widget_hint),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant)
    OutlinedTextField(
      value = note,
      onValueChange = { note = it.take(60) },
      modifier = Modifier.fillMaxWidth(),
      label = { Text(stringResource(R.string.send_widget_note)) },
      singleLine = true,
    )
    // The current text is sent as is, even when empty. Only the caller's enabled flag gates it.
    OutlinedButton(onClick = { onNote(note) }, enabled = enabled) {
      Text(stringResource(R.string.send_widget_send_note))
    }
    // DrawingPad returns a whole new stroke list, which replaces the state.
    DrawingPad(strokes) { strokes = it }
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Each stroke is flattened by toFlat into a List<Float> before the list of strokes is handed
      // to onDrawing.
      OutlinedButton(onClick = { onDrawing(strokes.map(::toFlat)) }, enabled = enabled) {
        Text(stringResource(R.string.send_widget_send_drawing))
      }
      // Clearing only empties the local pad. The partner sees nothing until a drawing is sent
      // again.
      TextButton(onClick = { strokes = emptyList() }) {
        Text(stringResource(R.string.send_widget_clear))
      }
    }
  }
}

/** Réglages du widget Ficelle lui-même : d'abord l'ajouter à l'écran
 *  d'accueil, puis quoi afficher. */
@Composable
fun WidgetSettingsCard() {
  val context = LocalContext.current
  val prefs = remember { WidgetPrefs(context) }
  var revision by remember { mutableStateOf(0) }
  // Every toggle writes its pref first and then calls this. Incrementing revision recomposes the
  // card, and render redraws the home-screen widget with the new setting.
  fun changed() { revision++; FicelleWidget.render(context) }

  FicelleCard {
    Text(stringResource(R.string.my_widget_title),
      fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.my_widget_hint),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant)

    // Ajout « en un geste » : l'écran d'accueil affiche sa propre
    // confirmation. Le bouton n'apparaît que si le launcher le permet.
    val appWidgetManager = AppWidgetManager.getInstance(context)
    // On launchers that cannot pin widgets, the add button is not shown at all.
    if (appWidgetManager.isRequestPinAppWidgetSupported) {
      // Both extra arguments are null, so no callback tells the app whether the user confirmed the
      // pin.
      OutlinedButton(onClick = {
        appWidgetManager.requestPinAppWidget(
          ComponentName(context, FicelleWidgetProvider::class.java), null, null)
      }) { Text(stringResource(R.string.my_widget_add)) }
    }

    // Reading revision here makes this scope depend on it, so each changed() call recomposes the
    // switches below.
    revision.let { /* suit les changements */ }
    ToggleRow(R.string.my_widget_mood, prefs.showMood) { prefs.showMood = it; changed() }
    ToggleRow(R.string.my_widget_distance, prefs.showDistance) { prefs.showDistance = it; changed() }
    ToggleRow(R.string.my_widget_battery, prefs.showBattery) { prefs.showBattery = it; changed() }
    ToggleRow(R.string.my_widget_days, prefs.showDays) { prefs.showDays = it; changed() }
    ToggleRow(R.string.my_widget_note, prefs.showNote) { prefs.showNote = it; changed() }
    ToggleRow(R.string.my_widget_drawing, prefs.showDrawing) { prefs.showDrawing = it; changed() }
    ToggleRow(R.string.my_widget_voice, prefs.showVoice) { prefs.showVoice = it; changed() }

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Le dessin reçu du partenaire (même champ partagé que le widget).
      var savedDrawing by remember {
        // The store is read once, when this block first composes.
        mutableStateOf(WidgetDrawingStore(context).read())
      }
      if (savedDrawing.isNotEmpty()) {
        // Local state is emptied so the button disappears at once. The store is then overwritten
        // and the widget redrawn without the drawing.
        OutlinedButton(onClick = {
          savedDrawing = emptyList()
          WidgetDrawingStore(context).write(emptyList())
          FicelleWidget.render(context)
        }) { Text(stringResource(R.string.my_widget_clear_drawing)) }
      }

      // Les dessins déjà reçus : on rouvre le cadre plein écran.
      var received by rememberSaveable { mutableIntStateOf(DrawingLibrary(context).count) }
      // The count comes from DrawingLibrary when first composed. The button stays hidden while it
      // is zero.
      if (received > 0) {
        // Assigning a content lambda to FullScreenPage.content is how the full-screen viewer is
        // opened.
        OutlinedButton(onClick = {
          FullScreenPage.content = { DrawingViewerContent() }
        }) {
          Text(stringResource(R.string.my_widget_see_received_count, received))
        }
      }
    }
  }
}

/** Réglages du fond d'écran animé et des champs qu'il affiche. */
@Composable
fun WallpaperSettingsCard() {
  val context = LocalContext.current
  val prefs = remember { WallpaperPrefs(context) }
  // There is no changed() helper here. Each toggle repeats its own steps and does not call
  // FicelleWidget.render.
  var revision by remember { mutableStateOf(0) }

  FicelleCard {
    Text(stringResource(R.string.wallpaper_title),
      fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(
      stringResource(R.string.wallpaper_hint) + " " +
        stringResource(R.string.wallpaper_shared_design),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // As in the widget card, this read ties recomposition to revision.
    revision.let { /* suit les changements */ }
    ToggleRow(R.string.wallpaper_enable, prefs.enabled) {
      prefs.enabled = it
      // lastSignature is set to null only when enabling or disabling, not in the field toggles
      // below.
      prefs.lastSignature = null
      revision++
      // Changement de design : à l'autre, tout de suite.
      com.lo.couple.FicelleWallpaper.shareDesign(context)
      com.lo.couple.FicelleWallpaper.apply(context)
    }

    // This prefs read runs during composition, and the revision bump recomposes the card, so these
    // options show or hide as soon as the switch changes.
    if (prefs.enabled) {
      OutlinedButton(onClick = {
        FullScreenPage.content = { WallpaperFullScreenContent(context, revision) }
      }) { Text(stringResource(R.string.wallpaper_edit)) }
      FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // WallpaperSharedRow receives the same counter as WallpaperTargetRow.
        WallpaperSharedRow(prefs, context, revision)
      }
      ToggleRow(R.string.wallpaper_shared_photo, prefs.useSharedPhoto) {
        // The photo toggle and every field toggle follow the same order: write the pref, increment
        // revision, share the design, then apply it.
        prefs.useSharedPhoto = it
        revision++
        com.lo.couple.FicelleWallpaper.shareDesign(context)
        com.lo.couple.FicelleWallpaper.apply(context)
      }

      // Un toggle par champ, comme le widget.
      ToggleRow(R.string.my_widget_mood, prefs.showMood) {
        prefs.showMood = it
        revision++
        com.lo.couple.FicelleWallpaper.shareDesign(context)
        com.lo.couple.FicelleWallpaper.apply(context)
      }
      ToggleRow(R.string.my_widget_days, prefs.showDays) {
        prefs.showDays = it
        revision++
        com.lo.couple.FicelleWallpaper.shareDesign(context)
        com.lo.couple.FicelleWallpaper.apply(context)
      }
      ToggleRow(R.string.my_widget_note, prefs.showNote) {
        prefs.showNote = it
        revision++
        com.lo.couple.FicelleWallpaper.shareDesign(context)
        com.lo.couple.FicelleWallpaper.apply(context)
      }
      ToggleRow(R.string.my_widget_drawing, prefs.showDrawing) {
        prefs.showDrawing = it
        revision++
        com.lo.couple.FicelleWallpaper.shareDesign(context)
        com.lo.couple.FicelleWallpaper.apply(context)
      }
      FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The target choices appear only while the wallpaper is enabled.
        WallpaperTargetRow(prefs, context, revision)
      }
    }
  }
}

/**
 * label is a string resource id. The text takes the free width with weight 1f, so every switch
 * lines up at the right edge.
 */
@Composable
private fun ToggleRow(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(stringResource(label), modifier = Modifier.weight(1f))
    Switch(checked = checked, onCheckedChange = onChange)
  }
}
