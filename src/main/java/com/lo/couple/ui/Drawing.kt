/*
 * Renders drawings stored as lists of normalised strokes on a square canvas and captures new
 * strokes from touch. StrokeCanvas draws the given strokes and then the stroke being dragged. It
 * turns taps into one-point strokes and drags into polylines, reporting partial drags through
 * onProgress and finished strokes through onStroke. DrawingPad wraps it in one theme colour and
 * passes a longer list to onChange only when the stroke and point limits still hold. toFlat and
 * toPoints convert between Offset polylines and flat float lists.
 */
package com.lo.couple.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

// Shared stroke rendering and drawing primitives.

/** Max number of strokes in a single drawing. */
private const val MAX_STROKES = 80

/** Max total points across all strokes in a single drawing. */
private const val MAX_POINTS = 2800

/** Max points per stroke while drawing live. */
private const val MAX_STROKE_POINTS = 600

/** Baseline stroke width as a fraction of canvas width. */
private const val BASE_WIDTH_FRACTION = 0.025f

/**
 * Multi-colour drawing surface. Records normalised (0..1) points so the drawing scales with the
 * canvas size. [onStroke] receives each finished (tapped or drag-completed) stroke.
 */
@Composable
fun StrokeCanvas(
    strokes: List<ColoredStroke>,
    penColor: Color,
    modifier: Modifier = Modifier,
    penWidth: Float = 1f,
    shape: Shape = MaterialTheme.shapes.small,
    onProgress: ((List<Offset>) -> Unit)? = null,
    onStroke: ((List<Offset>) -> Unit)? = null,
) {
    // Holds the drag in progress in normalised coordinates, as state so that each appended point
    // redraws the canvas.
    var current by remember { mutableStateOf(listOf<Offset>()) }
    // The pointerInput(Unit) blocks are not restarted on recomposition, so they read these holders
    // to reach the newest callbacks instead of the ones seen at first composition.
    val latestOnStroke by rememberUpdatedState(onStroke)
    val latestOnProgress by rememberUpdatedState(onProgress)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(
                if (onStroke == null) {
                    // With no onStroke the canvas only displays strokes, and onProgress is never
                    // called either.
                    Modifier
                } else {
                    Modifier
                        .pointerInput(Unit) {
                            // A tap is reported at once as a one-point stroke and never passes
                            // through current.
                            detectTapGestures { offset ->
                                latestOnStroke?.invoke(listOf(normalize(offset, size)))
                            }
                        }
                        .pointerInput(Unit) {
                            detectDragGestures(
                                onDragStart = { offset -> current = listOf(normalize(offset, size)) },
                                onDrag = { change, _ ->
                                    change.consume()
                                    if (current.size < MAX_STROKE_POINTS) {
                                        // Past MAX_STROKE_POINTS the drag keeps going but further
                                        // movement is dropped, so a long drag ends as a stroke of
                                        // 600 points.
                                        current = current + normalize(change.position, size)
                                        latestOnProgress?.invoke(current)
                                    }
                                },
                                onDragEnd = {
                                    if (current.isNotEmpty()) {
                                        // Only a completed drag reaches onStroke. Both end and
                                        // cancel then clear current and send an empty list to
                                        // onProgress, so observers stop showing the partial
                                        // stroke.
                                        latestOnStroke?.invoke(current)
                                    }
                                    current = emptyList()
                                    latestOnProgress?.invoke(emptyList())
                                },
                                onDragCancel = {
                                    current = emptyList()
                                    latestOnProgress?.invoke(emptyList())
                                },
                            )
                        }
                },
            ),
    ) {
        (strokes + ColoredStroke(current, penColor, penWidth)).forEach { stroke ->
            if (stroke.points.isEmpty()) return@forEach
            // Points are scaled back to pixels, so (0.5, 0.25) on a 400 px canvas lands at (200,
            // 100).
            val path = Path().apply {
                stroke.points.forEachIndexed { index, point ->
                    val x = point.x * this@Canvas.size.width
                    val y = point.y * this@Canvas.size.height
                    if (index == 0) moveTo(x, y) else lineTo(x, y)
                }
                // A one-point path has zero length and would draw nothing. A 0.1 px segment lets
                // the round cap paint a dot.
                if (stroke.points.size == 1) relativeLineTo(0.1f, 0f)
            }
            // Width scales with the canvas, so a stroke width of 1 on a 400 px canvas is 400 ×
            // 0.025 × 1 = 10 px.
            drawPath(
                path = path,
                color = stroke.color,
                style = Stroke(
                    width = this@Canvas.size.width * BASE_WIDTH_FRACTION * stroke.width,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
    }
}

/** Single-colour drawing pad that appends each finished stroke within the stroke and point limits. */
@Composable
fun DrawingPad(strokes: List<List<Offset>>, onChange: (List<List<Offset>>) -> Unit) {
    // Every stroke is drawn in the theme primary colour at the default pen width.
    val color = MaterialTheme.colorScheme.primary
    val rendered = strokes.map { ColoredStroke(it, color) }
    StrokeCanvas(
        strokes = rendered,
        penColor = color,
        onStroke = { stroke ->
            if (strokes.size < MAX_STROKES && strokes.sumOf { it.size } + stroke.size <= MAX_POINTS) {
                onChange(strokes + listOf(stroke))
            }
        },
    )
}

/**
 * Divides by the pixel size and clamps to 0..1, so a drag that leaves the canvas is pinned to its
 * edge.
 */
private fun normalize(offset: Offset, size: IntSize): Offset = Offset(
    x = (offset.x / size.width).coerceIn(0f, 1f),
    y = (offset.y / size.height).coerceIn(0f, 1f),
)

/** Converts a flat (x, y, x, y, ...) stroke into an [Offset] polyline. */
fun toPoints(stroke: List<Float>): List<Offset> = stroke.chunked(2).map { Offset(it[0], it[1]) }

/** Flattens an [Offset] polyline into an (x, y, x, y, ...) list rounded to three decimals. */
fun toFlat(points: List<Offset>): List<Float> = buildList {
    points.forEach { point ->
        add(point.x.round3())
        add(point.y.round3())
    }
}

/**
 * Scales by 1000, rounds to the nearest integer and scales back, so 0.12345 becomes 123.45, then
 * 123, then 0.123.
 */
private fun Float.round3(): Float = (1000 * this).roundToInt() / 1000f
