package com.lo.couple.ui

import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.Couple
import com.lo.couple.Graph
import com.lo.couple.Me
import com.lo.couple.MediaCache
import com.lo.couple.Partner
import com.lo.couple.Place
import com.lo.couple.R
import com.lo.couple.ShareState
import com.lo.couple.UiState
import com.lo.couple.formatDistance
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * This is metres per degree of latitude, and of longitude at the equator. Longitude is further
 * scaled by cos(latitude).
 */
private const val METERS_PER_DEGREE = 111_320.0

/** Flat projection around (lat0, lon0): degrees to pixels of a w×h map and back. */
private class MapProjection(val lat0: Double, val lon0: Double, val pxPerMeter: Double, val w: Int, val h: Int) {
    /**
     * The cosine is computed once for lat0, so every point uses the centre's east-west scale.
     */
    private val cosLat = cos(Math.toRadians(lat0))

    /**
     * lat0/lon0 map to the box centre. y is subtracted because screen y grows downward while
     * latitude grows north. For example, with h = 300, pxPerMeter 0.5 and a point 0.001° north, y
     * = 150 − 55.66 ≈ 94.3.
     */
    fun toPx(lat: Double, lon: Double) = Offset(
        (w / 2.0 + (lon - lon0) * METERS_PER_DEGREE * cosLat * pxPerMeter).toFloat(),
        (h / 2.0 - (lat - lat0) * METERS_PER_DEGREE * pxPerMeter).toFloat(),
    )

    /**
     * This is the exact inverse of toPx, used to turn a tap into coordinates.
     */
    fun toLatLon(p: Offset): Pair<Double, Double> =
        (lat0 - (p.y - h / 2.0) / pxPerMeter / METERS_PER_DEGREE) to
            (lon0 + (p.x - w / 2.0) / pxPerMeter / (METERS_PER_DEGREE * cosLat))
}

/** Centres the map on everything shown and scales it so all fits (at least 200 m around). */
private fun project(spots: List<Triple<Double, Double, Double>>, size: IntSize): MapProjection? {
    // Returns null when there is nothing to show, or before the box has been measured (size zero).
    if (spots.isEmpty() || size.width == 0 || size.height == 0) return null
    // The centre is the midpoint of the bounding box, not the average of the points.
    val lat0 = (spots.minOf { it.first } + spots.maxOf { it.first }) / 2
    val lon0 = (spots.minOf { it.second } + spots.maxOf { it.second }) / 2
    val cosLat = cos(Math.toRadians(lat0))
    // reach is the largest offset from the centre on either axis plus the spot's radius, so whole
    // place circles fit.
    val reach = spots.maxOf { (lat, lon, radius) ->
        max(abs(lat - lat0) * METERS_PER_DEGREE, abs(lon - lon0) * METERS_PER_DEGREE * cosLat) + radius
    }
    // For example, a 800×640 box with reach 500 m gives 640 × 0.42 / 500 = 0.5376 px/m. The
    // farthest edge then sits about 269 px from the centre. A reach below 200 m is raised to 200.
    return MapProjection(lat0, lon0, min(size.width, size.height) * 0.42 / max(reach, 200.0), size.width, size.height)
}

/** Places its content centred on [at] (pixels in the map box). */
private fun Modifier.centredOn(at: Offset) = layout { measurable, constraints ->
    val p = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // Content is measured without minimum constraints to keep its own size, then shifted by half
    // of it to centre it.
    layout(p.width, p.height) { p.place(at.x.roundToInt() - p.width / 2, at.y.roundToInt() - p.height / 2) }
}

@Composable
fun MapScreen(state: UiState, me: Me, partner: Partner, couple: Couple, vm: AppViewModel) {
    val context = LocalContext.current
    val share by ShareState.state.collectAsState()
    // The geotagged photos come from the gallery's list.
    LaunchedEffect(Unit) { if (state.media == null) vm.loadMedia() }

    // Ma position : la dernière mesure, sinon celle gardée par la session.
    val mine = share.position?.let { it.latitude to it.longitude } ?: Graph.session.lastPosition
    val paused = partner.level == "paused"
    val partnerLat = partner.lat
    val partnerLon = partner.lon
    // The map label is the name's first character; an empty name gives an empty label.
    val mePoint = mine?.let { MapPoint(it.first, it.second, me.name.take(1)) }
    // The partner's point is hidden while they are paused, even if coordinates are present.
    val partnerPoint =
        if (!paused && partnerLat != null && partnerLon != null) MapPoint(partnerLat, partnerLon, partner.name.take(1)) else null
    val places = couple.places.map { MapPlace(it.lat, it.lon, it.radius, it.name) }
    // Media items lacking either coordinate are left off the map.
    val photos = state.media?.items.orEmpty().mapNotNull { item ->
        val lat = item.lat
        val lon = item.lon
        if (lat != null && lon != null) MapPhoto(item.id, lat, lon, MediaCache.thumbUrl(item.id)) else null
    }

    var size by remember { mutableStateOf(IntSize.Zero) }
    // People and photos count with radius 0; places count with their radius.
    val projection = project(
        listOfNotNull(mePoint, partnerPoint).map { Triple(it.lat, it.lon, 0.0) } +
            places.map { Triple(it.lat, it.lon, it.radiusMeters) } + photos.map { Triple(it.lat, it.lon, 0.0) },
        size,
    )
    // The tap handler is installed once with pointerInput(Unit). This lets it read the latest
    // projection instead of the first one.
    val currentProjection by rememberUpdatedState(projection)
    // A place chosen in the list below: the next tap on the map moves it there.
    var selected by remember { mutableStateOf<Place?>(null) }
    // A non-null value opens the add-place dialog.
    var newSpot by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val meColor = userColor(me.color, MaterialTheme.colorScheme.primary)
    val partnerColor = userColor(partner.color, MaterialTheme.colorScheme.tertiary)
    val placeColor = MaterialTheme.colorScheme.secondary

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FicelleCard {
            Text(when {
                paused -> stringResource(R.string.partner_position_paused, partner.name)
                partnerPoint == null -> stringResource(R.string.partner_position_none, partner.name)
                mine == null -> stringResource(R.string.distance_unknown)
                else -> formatDistance(context,
                    FloatArray(1).also { Location.distanceBetween(mine.first, mine.second, partnerPoint.lat, partnerPoint.lon, it) }[0])
            }, fontWeight = FontWeight.Bold)
            if (!paused) partner.place?.let { Text(stringResource(R.string.partner_position_at, it)) }

            Box(
                Modifier.fillMaxWidth().height(320.dp).clipToBounds()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .onSizeChanged { size = it }
                    .testTag("map")
                    .pointerInput(Unit) {
                        detectTapGestures { at ->
                            val spot = currentProjection?.toLatLon(at) ?: return@detectTapGestures
                            val place = selected
                            // A selected place keeps its name and radius and only moves. Clearing
                            // the selection makes the next tap add a new place.
                            if (place != null) {
                                vm.updatePlace(place.id, place.name, spot.first, spot.second, place.radius)
                                selected = null
                            } else newSpot = spot
                        }
                    },
            ) {
                if (projection != null) {
                    // The Canvas is drawn first, so the labels and thumbnails composed after it
                    // sit on top.
                    Canvas(Modifier.fillMaxSize()) {
                        for (p in places) {
                            val c = projection.toPx(p.lat, p.lon)
                            // The radius in metres uses the same px/m scale as the positions.
                            val r = (p.radiusMeters * projection.pxPerMeter).toFloat()
                            drawCircle(placeColor.copy(alpha = 0.2f), r, c)
                            drawCircle(placeColor, r, c, style = Stroke(2.dp.toPx()))
                        }
                        if (mePoint != null && partnerPoint != null) drawLine(
                            Color.Gray, projection.toPx(mePoint.lat, mePoint.lon),
                            projection.toPx(partnerPoint.lat, partnerPoint.lon), 2.dp.toPx(),
                        )
                        mePoint?.let { drawCircle(meColor, 14.dp.toPx(), projection.toPx(it.lat, it.lon)) }
                        partnerPoint?.let { drawCircle(partnerColor, 14.dp.toPx(), projection.toPx(it.lat, it.lon)) }
                    }
                    for (p in places) Text(
                        p.name, Modifier.centredOn(projection.toPx(p.lat, p.lon)),
                        style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
                    )
                    for (point in listOfNotNull(mePoint, partnerPoint)) Text(
                        point.initial, Modifier.centredOn(projection.toPx(point.lat, point.lon)),
                        color = Color.White, fontWeight = FontWeight.Bold,
                    )
                    for (photo in photos) MediaImage(
                        photo.thumbUrl, "thumb-${photo.id}", 120,
                        Modifier.centredOn(projection.toPx(photo.lat, photo.lon)).size(36.dp).clickable {
                            // The item is looked up again by id in the current list. If it is
                            // gone, the tap does nothing.
                            val item = state.media?.items?.firstOrNull { it.id == photo.id } ?: return@clickable
                            FullScreenPage.content = { MediaViewerPage(vm, item, partner.name) { FullScreenPage.close() } }
                        },
                    )
                }
            }
            selected?.let {
                Text(stringResource(R.string.place_edit_title), fontWeight = FontWeight.SemiBold)
                Text(it.name)
            }
            Text(stringResource(R.string.places_tap_map), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            if (selected != null) TextButton(onClick = { selected = null }) { Text(stringResource(R.string.cancel)) }
            // "No photos" shows only once the list has loaded. A null media list means it is not
            // loaded yet.
            if (state.media != null && photos.isEmpty()) Text(stringResource(R.string.map_photos_none),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            ErrorText(state.error)
        }
        FicelleCard {
            Text(stringResource(R.string.map_what_partner_sees, partner.name), fontWeight = FontWeight.Bold)
            // Any level other than "paused" or "city" is labelled as precise.
            Text(stringResource(when (state.level) {
                "paused" -> R.string.level_paused
                "city" -> R.string.level_city
                else -> R.string.level_precise
            }))
        }
        // onEdit selects a place, and the next tap on the map moves it.
        PlacesCard(couple.places, !state.busy, onAdd = vm::addPlace, onDelete = vm::deletePlace, onEdit = { selected = it })
    }

    // Nouveau lieu à l'endroit touché : nom et rayon.
    newSpot?.let { spot ->
        var name by remember(spot) { mutableStateOf("") }
        // Both fields reset for each new spot. Only digits are kept, up to five, so at most 99999.
        // An empty radius is saved as 150.
        var radius by remember(spot) { mutableStateOf("150") }
        AlertDialog(
            onDismissRequest = { newSpot = null },
            title = { Text(stringResource(R.string.places_add_here)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Names are capped at 30 characters. Saving needs a non-blank name.
                    OutlinedTextField(name, { name = it.take(30) }, singleLine = true,
                        label = { Text(stringResource(R.string.places_new)) })
                    OutlinedTextField(radius, { radius = it.filter(Char::isDigit).take(5) }, singleLine = true,
                        label = { Text(stringResource(R.string.places_radius)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.addPlaceAt(name, spot.first, spot.second, radius.toDoubleOrNull() ?: 150.0)
                    newSpot = null
                }, enabled = name.isNotBlank()) { Text(stringResource(R.string.places_save)) }
            },
            dismissButton = { TextButton(onClick = { newSpot = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
