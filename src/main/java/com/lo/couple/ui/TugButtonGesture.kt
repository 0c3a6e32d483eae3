package com.lo.couple.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Geste du bouton Tug maintenu :
 * - appui : 1 envoi tout de suite + un petit rebond + une vibration
 * - maintien (Job) : vibration de plus en plus rapide (450 → 45 ms) ; envoi groupé par 350 ms cumulées
 * - relâchement : arrêt du Job, puis envoi du lot encore en attente
 *
 */
suspend fun AwaitPointerEventScope.tugButtonGesture(
    haptics: HapticFeedback,
    scope: CoroutineScope,
    onSend: (n: Int) -> Unit,
    scale: Animatable<Float, AnimationVector1D>,
    burst: MutableState<Int>,
    showBurst: MutableState<Boolean>,
) {
    // requireUnconsumed = false lets the press start even if another handler already consumed the
    // down.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()

    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    scope.launch {
        scale.snapTo(0.92f)
        scale.animateTo(1f, spring(stiffness = 1500f, dampingRatio = 0.4f))
    }

    var sent = 1
    var pendingBatch = 0
    var interval = 450L
    var bucket = 0L
    burst.value = sent
    showBurst.value = true
    onSend(1)

    val job: Job = scope.launch {
        delay(interval)
        while (true) {
            sent += 1
            pendingBatch += 1
            burst.value = sent
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // Shrinks the interval by 20% each tick, down to a 45 ms floor: 450 → 360 → 288 → 230
            // … → 48 → 45.
            interval = (interval * 0.8f).toLong().coerceAtLeast(45L)
            bucket += interval
            // The bucket adds up the shortened intervals, so the first tick alone adds 360 and
            // flushes at once. Later batches grow as the ticks get faster.
            if (bucket >= 350L) {
                onSend(pendingBatch)
                pendingBatch = 0
                bucket = 0L
            }
            delay(interval)
        }
    }

    // Attend que tous les doigts soient levés → fin du geste
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
        // Ends only when no pointer is still pressed, so lifting one finger of several keeps the
        // gesture going.
        if (event.changes.none { it.pressed }) break
    }
    // Cancel before the final send so the loop can no longer change pendingBatch.
    job.cancel()
    if (pendingBatch > 0) onSend(pendingBatch)

    scope.launch {
        delay(1800)
        showBurst.value = false
    }
}
