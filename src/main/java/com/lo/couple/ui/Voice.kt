/*
 * Records, previews and sends a short voice clip, and plays the partner's latest clip. VoiceCard
 * keeps the recorder, elapsed seconds and status flags in Compose state and passes setter lambdas
 * to startRecording and stopRecording, which handle the MediaRecorder lifecycle. A LaunchedEffect
 * keyed on the recorder counts seconds and stops at MAX_SECONDS. Every recording goes to one
 * reused cache file, whose bytes are handed to the view model on send. PartnerVoiceCard downloads
 * the partner's clip on the IO dispatcher, and both cards play audio through the shared
 * VoicePlayer, which is stopped before recording and on dispose.
 */
package com.lo.couple.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lo.couple.AppViewModel
import com.lo.couple.Me
import com.lo.couple.MediaCache
import com.lo.couple.Partner
import com.lo.couple.R
import com.lo.couple.VoicePlayService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sets both the MediaRecorder limit (10 × 1000 = 10000 ms) and the UI timer target, so the
 * progress bar reaches 1.0 at the cutoff.
 */
private const val MAX_SECONDS = 10

@Composable
fun VoiceCard(me: Me, partnerName: String, enabled: Boolean, uploading: Boolean, vm: AppViewModel) {
    val context = LocalContext.current
    // One fixed path under cacheDir/voice, so each new recording replaces the previous one; mkdirs
    // makes sure the folder exists before the recorder opens the file.
    val file = remember {
        File(File(context.cacheDir, "voice").apply { mkdirs() }, "vocal.m4a")
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var seconds by remember { mutableStateOf(0) }
    var recorded by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var denied by remember { mutableStateOf(false) }
    // A grant starts recording at once, and a refusal shows the permission message; a later grant
    // clears that message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        if (granted) startRecording(file, context, { failed = it }, { recorded = it }, { recorder = it }, { seconds = it })
    }
    val currentRecorder = recorder
    // Keyed on the recorder, so a manual stop, which sets the recorder to null, cancels this loop,
    // and each new recorder starts a fresh count. After ten one-second ticks it stops using the
    // current recorder state.
    LaunchedEffect(currentRecorder) {
        if (currentRecorder != null) {
            while (seconds < MAX_SECONDS) {
                delay(1_000)
                seconds += 1
            }
            stopRecording(file, recorder, { recorder = it }, { recorded = it }, { failed = it })
        }
    }
    // When the card leaves composition, an active recorder is released without being stopped, and
    // playback is halted.
    DisposableEffect(Unit) {
        onDispose {
            recorder?.release()
            recorder = null
            VoicePlayer.stop()
        }
    }

    FicelleCard {
        Text(stringResource(R.string.voice_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.voice_hint, partnerName), color = muted, style = MaterialTheme.typography.bodySmall)

        // The card has three states: recording, a finished clip waiting to be previewed, sent or
        // discarded, and idle.
        if (recorder != null) {
            Text(stringResource(R.string.voice_recording, seconds), fontWeight = FontWeight.SemiBold)
            // After 4 ticks, for example, progress is 4 / 10f = 0.4.
            LinearProgressIndicator(
                progress = { seconds / MAX_SECONDS.toFloat() },
                modifier = Modifier.fillMaxWidth()
            )
            Button(onClick = { stopRecording(file, recorder, { recorder = it }, { recorded = it }, { failed = it }) }) { Text(stringResource(R.string.voice_stop)) }
        } else if (recorded) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = {
                    if (VoicePlayer.playing) VoicePlayer.stop() else VoicePlayer.play(file)
                }) { Text(if (VoicePlayer.playing) stringResource(R.string.voice_stop_playing) else stringResource(R.string.voice_preview)) }
                // Reads the whole file into memory for the view model and returns the card to
                // idle; the file is left in place.
                Button(onClick = {
                    VoicePlayer.stop()
                    vm.setWidgetVoice(file.readBytes())
                    recorded = false
                }, enabled = enabled && !uploading) { Text(stringResource(R.string.voice_send)) }
                TextButton(onClick = {
                    VoicePlayer.stop()
                    recorded = false
                    file.delete()
                }) { Text(stringResource(R.string.voice_discard)) }
            }
        } else {
            // Checks the microphone permission first; if it is missing, the launcher callback
            // starts recording once access is granted.
            Button(
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (granted) startRecording(file, context, { failed = it }, { recorded = it }, { recorder = it }, { seconds = it })
                    else permission.launch(Manifest.permission.RECORD_AUDIO)
                },
                enabled = enabled && !uploading
            ) { Text(stringResource(R.string.voice_record)) }
        }

        if (uploading) Text(stringResource(R.string.gallery_uploading), color = muted, style = MaterialTheme.typography.bodySmall)
        if (denied) Text(stringResource(R.string.voice_permission), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        if (failed) Text(stringResource(R.string.voice_failed), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        me.widgetVoiceAt?.let {
            Text(stringResource(R.string.voice_sent_at, relativeTime(it)), color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Clears the recorder state before stopping, so the UI leaves the recording state and the timer
 * effect is cancelled even if stop throws. MediaRecorder.stop throws a RuntimeException when no
 * valid audio was captured, for example right after start; that case counts as a failure. A clip
 * counts as recorded only if the file exists and is non-empty, and the recorder is always
 * released.
 */
private fun stopRecording(
    file: File,
    current: MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    setRecorded: (Boolean) -> Unit,
    setFailed: (Boolean) -> Unit
) {
    // A null recorder makes repeated calls from the timer and the stop button do nothing.
    val active = current ?: return
    setRecorder(null)
    try {
        active.stop()
        setRecorded(file.exists() && file.length() > 0)
    } catch (_: RuntimeException) {
        setRecorded(false)
        setFailed(true)
    } finally {
        active.release()
    }
}

/**
 * Stops playback, clears the old flags and deletes the previous file, then configures the
 * recorder. MediaRecorder needs this order: source, then format, then encoder and parameters, then
 * output, prepare and start. The recorder reaches state only after a successful start; any
 * exception releases it and sets failed, so the card stays idle.
 */
private fun startRecording(
    file: File,
    context: Context,
    setFailed: (Boolean) -> Unit,
    setRecorded: (Boolean) -> Unit,
    setRecorder: (MediaRecorder?) -> Unit,
    setSeconds: (Int) -> Unit
) {
    VoicePlayer.stop()
    setFailed(false)
    setRecorded(false)
    file.delete()
    // From API 31 the recorder is built with a Context; older versions use the deprecated
    // no-argument constructor.
    val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
    try {
        next.setAudioSource(MediaRecorder.AudioSource.MIC)
        next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        next.setAudioSamplingRate(44_100)
        next.setAudioEncodingBitRate(64_000)
        next.setMaxDuration(MAX_SECONDS * 1_000)
        next.setOutputFile(file.path)
        next.prepare()
        next.start()
        setRecorder(next)
        setSeconds(0)
    } catch (_: Exception) {
        next.release()
        setFailed(true)
    }
}

@Composable
fun PartnerVoiceCard(partner: Partner) {
    // Shows nothing when the partner has no voice timestamp.
    val at = partner.widgetVoiceAt ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    FicelleCard {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.voice_from_partner, deName(partner.name)), fontWeight = FontWeight.SemiBold)
                Text(relativeTime(at), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Button(
                enabled = !loading,
                onClick = {
                    if (VoicePlayer.playing) VoicePlayer.stop() else scope.launch {
                        loading = true
                        // Any failure during the download becomes null, so the button is enabled
                        // again and nothing plays.
                        val local = withContext(Dispatchers.IO) { runCatching { fetchVoice(context, partner.id, at) }.getOrNull() }
                        loading = false
                        if (local != null) VoicePlayer.play(local)
                    }
                }
            ) { Text(if (VoicePlayer.playing) stringResource(R.string.voice_stop_playing) else stringResource(R.string.voice_play)) }
        }
    }
}

/**
 * Both the URL and the cache key are built from the user id and the clip timestamp.
 */
private fun fetchVoice(context: Context, userId: Long, at: Long): File =
    MediaCache.file(context, MediaCache.voiceUrl(userId, at), VoicePlayService.cacheKey(userId, at))
