/*
 * Draws a full-screen layer of emoji hearts that pop in, float upward with a sideways drift and
 * fade out, driven by a flow of burst sizes. Each collected value gives one haptic pulse and adds
 * hearts to a shared state list, spaced in time; each heart runs its own animations and removes
 * itself from that list once faded.
 */
package com.lo.couple.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Limits both hearts added per burst and hearts alive at once; a heart skipped at the limit still
 * waits its delay.
 */
private const val MAX_HEARTS_ON_SCREEN = 80

private val HEART_EMOJIS = listOf("💗", "💕", "❤️", "💖", "💓", "💘")

@Composable
fun HeartsOverlay(bursts: Flow<Int>) {
    val hearts = remember { mutableStateListOf<FloatingHeart>() }
    val haptics = LocalHapticFeedback.current

    LaunchedEffect(bursts) {
        // Ids keep counting across bursts so every heart gets a distinct key below.
        var nextId = 0L
        bursts.collect { count ->
            // One short pulse per burst.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            val capped = count.coerceAtMost(MAX_HEARTS_ON_SCREEN)
            repeat(capped) { i ->
                if (hearts.size < MAX_HEARTS_ON_SCREEN) {
                    // x falls in 0.1–0.9 and y in 0.15–0.85 as fractions of the box; drift is −30
                    // to 30 dp of sideways travel at full rise.
                    hearts.add(
                        FloatingHeart(
                            id = nextId++,
                            x = Random.nextFloat() * 0.8f + 0.1f,
                            y = Random.nextFloat() * 0.7f + 0.15f,
                            size = Random.nextInt(32, 72),
                            emoji = HEART_EMOJIS.random(),
                            drift = Random.nextFloat() * 60f - 30f,
                        )
                    )
                }
                // Bursts over 20 add a heart every 40 ms, smaller ones every 90 ms; e.g. a burst
                // of 10 spreads over 9 × 90 = 810 ms.
                if (i < count - 1) delay(if (count > 20) 40L else 90L)
            }
        }
    }

    // Skips laying out the full-size box when nothing is showing.
    if (hearts.isEmpty()) return

    BoxWithConstraints(Modifier.fillMaxSize()) {
        hearts.forEach { heart ->
            key(heart.id) {
                // Remembered under key(heart.id), so each heart keeps its own animation state as
                // others leave the list.
                val scale = remember { Animatable(0f) }
                val rise = remember { Animatable(0f) }
                val alpha = remember { Animatable(1f) }
                // Scale and rise run in parallel; the fade starts at 1.5 s and lasts 1.1 s, so
                // removal lands near 2.6 s, when the rise ends.
                LaunchedEffect(heart.id) {
                    launch { scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 200f)) }
                    launch { rise.animateTo(1f, tween(durationMillis = 2600, easing = FastOutSlowInEasing)) }
                    delay(1500)
                    alpha.animateTo(0f, tween(durationMillis = 1100))
                    hearts.remove(heart)
                }
                // Shifts left by half the font size; e.g. size 40 at x 0.5 on a 400 dp width
                // starts at 180 dp.
                val startX = maxWidth * heart.x - (heart.size / 2).dp
                val driftX = heart.drift * rise.value
                // Climbs up to 140 dp as rise goes from 0 to 1.
                val offsetY = maxHeight * heart.y - (rise.value * 140).dp
                Box(
                    Modifier
                        .offset(x = startX + driftX.dp, y = offsetY)
                        .graphicsLayer(
                            scaleX = scale.value,
                            scaleY = scale.value,
                            alpha = alpha.value,
                            rotationZ = heart.drift * 0.4f * rise.value,
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(heart.emoji, fontSize = heart.size.sp)
                }
            }
        }
    }
}
