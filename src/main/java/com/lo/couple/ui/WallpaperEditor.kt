/*
 * Shows a full-screen Compose editor where the user positions, sizes, rotates and picks a font for
 * each wallpaper element on a scaled preview. Layout, sizes, rotations and fonts are read from
 * WallpaperPrefs once into local state. Every edit changes only that state, which re-renders the
 * preview bitmap. The state is written back only when close runs, from the Save button or the
 * system back gesture. Taps and drags go through nearest, which turns pointer positions into
 * fractions of the preview and picks the closest anchor of an element present in the content.
 */
package com.lo.couple.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lo.couple.FicelleWallpaper
import com.lo.couple.R
import com.lo.couple.WallpaperContent
import com.lo.couple.WallpaperElement
import com.lo.couple.WallpaperFont
import com.lo.couple.WallpaperPrefs
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compared against a straight-line distance where x is a fraction of preview width and y a
 * fraction of height, so on a 360x800 preview the reach is 90 px sideways but 200 px vertically.
 */
private const val GRAB_DISTANCE = 0.25f

/**
 * Pixel width of the rendered preview; the height is derived from the screen's aspect ratio so the
 * preview has the wallpaper's proportions.
 */
private const val PREVIEW_WIDTH = 360

/**
 * Lower bound of the size slider; reset sets 1f, which lies inside MIN_SIZE..MAX_SIZE.
 */
private const val MIN_SIZE = 0.5f

private const val MAX_SIZE = 2.5f

/**
 * The rotation slider runs symmetrically from -MAX_ROTATION to MAX_ROTATION, and reset returns it
 * to 0.
 */
private const val MAX_ROTATION = 180f

/**
 * Full-screen editor for the wallpaper layout: tap or drag elements on a live preview
 * rendered with [FicelleWallpaper.render], and adjust size, rotation, font and
 * background. Saves itself on back.
 */
@Composable
fun WallpaperEditor(onClose: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { WallpaperPrefs(context) }
    val scope = rememberCoroutineScope()
    // When no content is available the composable returns before drawing anything.
    val content = remember { FicelleWallpaper.content(context, seeded = true) } ?: return
    // These four maps are seeded from prefs once per composition lifetime; the getValue calls
    // below require each map to hold an entry for the selected element.
    var layout by remember { mutableStateOf(prefs.getLayout()) }
    var sizes by remember { mutableStateOf(prefs.getSizes()) }
    var rotations by remember { mutableStateOf(prefs.getRotations()) }
    var fonts by remember { mutableStateOf(prefs.getFonts()) }
    // Selection starts at the first element the content has; first throws if the content has none.
    var selected by remember { mutableStateOf(WallpaperElement.entries.first { content.has(it) }) }
    // The state object is kept as a holder, not only a delegate, so onBackgroundPicked can write
    // the loaded bitmap into it after the picker returns.
    val backgroundState = remember { mutableStateOf<Bitmap?>(null) }
    var background by backgroundState
    // Runs once on first composition, loading off the main thread and then assigning on the
    // composition's dispatcher.
    LaunchedEffect(Unit) { background = withContext(Dispatchers.IO) { loadBackground(context) } }
    // Pointer handlers below are keyed on Unit and capture their state once, so they read the
    // layout through this holder. The drag reads selected itself: onDragStart has just set it, and
    // the first delta comes before any recomposition.
    val screenLayout by rememberUpdatedState(layout)
    val metrics = context.resources.displayMetrics
    // Integer arithmetic: a 1080x2400 screen gives 360 * 2400 / 1080 = 800 px.
    val previewHeight = PREVIEW_WIDTH * metrics.heightPixels / metrics.widthPixels
    // The whole bitmap is rendered synchronously during composition whenever any of these six keys
    // change, including a change of selection alone.
    val preview = remember(layout, sizes, rotations, fonts, selected, background) {
        FicelleWallpaper.render(
            PREVIEW_WIDTH,
            previewHeight,
            prefs.style,
            content,
            layout,
            sizes,
            rotations,
            FicelleWallpaper.typefaces(context, fonts),
            background,
            selected,
        ).asImageBitmap()
    }
    // The photo picker returns a null uri when the user backs out, and that case is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The picked image is stored, then read back into the preview background.
        scope.launch { onBackgroundPicked(context, uri, backgroundState) }
    }
    // Saves the four maps before onClose, so leaving by Save or by back keeps the edits; the
    // background is stored separately when picked or removed.
    val close = {
        prefs.setLayout(layout)
        prefs.setSizes(sizes)
        prefs.setRotations(rotations)
        prefs.setFonts(fonts)
        FicelleWallpaper.shareDesign(context)
        onClose()
    }
    // Routes the system back gesture through close so back saves instead of discarding.
    BackHandler { close() }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.wallpaper_editor_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Button(onClick = close) {
                Text(stringResource(R.string.wallpaper_save))
            }
        }
        Text(
            stringResource(R.string.wallpaper_editor_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Filling the height and deriving the width from the preview ratio keeps the pointer
            // area's proportions equal to the bitmap's, so normalised pointer positions match
            // render coordinates.
            Image(
                preview,
                stringResource(R.string.wallpaper_preview),
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(
                        PREVIEW_WIDTH / previewHeight.toFloat(),
                        matchHeightConstraintsFirst = true,
                    )
                    .clip(MaterialTheme.shapes.medium)
                    .pointerInput(Unit) {
                        // A tap with no element within reach leaves the current selection
                        // unchanged.
                        detectTapGestures { pos ->
                            nearest(content, pos, size, screenLayout)?.let { selected = it }
                        }
                    }
                    .pointerInput(Unit) {
                        // If onDragStart finds nothing within reach, the drag moves whichever
                        // element was already selected. Each delta is divided by the image size in
                        // pixels: a 36 px move on a 360 px wide image shifts x by 0.1, and both
                        // coordinates are clamped to 0..1.
                        detectDragGestures(
                            onDragStart = { pos ->
                                nearest(content, pos, size, screenLayout)?.let { selected = it }
                            },
                            onDrag = { change, drag ->
                                change.consume()
                                val (x, y) = screenLayout.getValue(selected)
                                layout = screenLayout + (
                                    selected to (
                                        (x + drag.x / size.width).coerceIn(0f, 1f) to
                                            (y + drag.y / size.height).coerceIn(0f, 1f)
                                        )
                                    )
                            },
                        )
                    },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.wallpaper_size, stringResource(selected.label)),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Writes a new map on each change, so the preview key sees a new value and re-renders.
            Slider(
                value = sizes.getValue(selected),
                onValueChange = { sizes = sizes + (selected to it) },
                valueRange = MIN_SIZE..MAX_SIZE,
                modifier = Modifier.weight(1f),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label shows the rotation rounded to a whole number while the slider keeps the
            // fractional value.
            Text(
                stringResource(R.string.wallpaper_rotation, rotations.getValue(selected).roundToInt()),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Slider(
                value = rotations.getValue(selected),
                onValueChange = { rotations = rotations + (selected to it) },
                valueRange = -MAX_ROTATION..MAX_ROTATION,
                modifier = Modifier.weight(1f),
            )
        }
        // Drawn artwork has no type face to change.
        if (selected != WallpaperElement.DRAWING) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // fonts[selected] uses get rather than getValue, so a missing entry just leaves no
                // chip highlighted.
                WallpaperFont.entries.forEach { face ->
                    FilterChip(
                        selected = fonts[selected] == face,
                        onClick = { fonts = fonts + (selected to face) },
                        label = { Text(stringResource(face.label)) },
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
            ) {
                Text(stringResource(R.string.wallpaper_pick_image), maxLines = 1)
            }
            if (background != null) {
                // Deletes the stored background at once, independent of Save, and clears the
                // preview's copy.
                TextButton(onClick = {
                    FicelleWallpaper.removeBackground(context)
                    background = null
                }) {
                    Text(
                        stringResource(R.string.wallpaper_remove_image),
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 1,
                    )
                }
            }
            // Resets every element, including ones the content lacks, to its defaults; this is not
            // saved until close runs and does not touch the background.
            TextButton(onClick = {
                layout = WallpaperElement.entries.associateWith { it.defaultX to it.defaultY }
                sizes = WallpaperElement.entries.associateWith { 1f }
                rotations = WallpaperElement.entries.associateWith { 0f }
                fonts = WallpaperElement.entries.associateWith { WallpaperFont.DISPLAY }
            }) {
                Text(stringResource(R.string.wallpaper_reset), maxLines = 1)
            }
        }
    }
}

/**
 * The element under a preview tap: the nearest anchor of an element present in
 * [content], in preview-normalised coordinates, if it lies within [GRAB_DISTANCE];
 * null when nothing is close enough.
 */
private fun nearest(
    content: WallpaperContent,
    pos: Offset,
    size: IntSize,
    layout: Map<WallpaperElement, Pair<Float, Float>>,
): WallpaperElement? {
    // Scales the pointer position by the image's pixel size so it can be compared with layout
    // anchors stored as fractions.
    val normX = pos.x / size.width
    val normY = pos.y / size.height
    // Anchors of elements absent from the content are dropped so they can never be grabbed.
    val anchors = layout.filterKeys { content.has(it) }
    // With no candidate anchors, minByOrNull yields null and the function returns null.
    val (element, spot) = anchors.entries.minByOrNull { (_, p) ->
        hypot(p.first - normX, p.second - normY)
    } ?: return null
    val distance = hypot(spot.first - normX, spot.second - normY)
    // The limit is strict: on a 360x800 preview a tap at (180, 400) is (0.5, 0.5), so an anchor at
    // (0.5, 0.7) is 0.2 away and is chosen, while one at (0.5, 0.8) is 0.3 away and gives null.
    return element.takeIf { distance < GRAB_DISTANCE }
}
