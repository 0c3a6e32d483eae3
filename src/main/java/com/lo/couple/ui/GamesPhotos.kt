/*
 * Renders the two photo games, Copycat and the mystery photo, as Compose content. Each screen
 * draws from the game state passed in and sends every action back through AppViewModel. Both games
 * get a photo through PhotoButtons, which hands back a Uri from either the camera or the gallery
 * picker. readPhoto then turns that Uri, on the IO dispatcher, into a Photo whose write lambda
 * streams the bytes only when called, and the ViewModel upload call receives those parts. Shown
 * photos come from media ids via GamePhoto, and each screen picks one branch from the game's
 * flags, so the order of the when conditions decides which state wins.
 */
package com.lo.couple.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.lo.couple.AppViewModel
import com.lo.couple.Copycat
import com.lo.couple.MediaCache
import com.lo.couple.Mystery
import com.lo.couple.R
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Une photo prête à l'envoi : type, taille, miniature, et la copie de son contenu. */
private class Photo(val mime: String, val size: Long, val thumb: ByteArray, val write: (OutputStream) -> Unit)

/** Lit taille et miniature de la photo (hors du fil principal) ; null si elle est illisible. */
private suspend fun readPhoto(ctx: Context, uri: Uri): Photo? = withContext(Dispatchers.IO) {
    /**
     * The size is looked up before the thumbnail. If either cannot be read, the whole result is
     * null, and both callers then skip the upload without showing anything.
     */
    val size = MediaCache.sizeOf(ctx, uri) ?: return@withContext null
    val thumb = MediaCache.imageThumbnail(ctx, uri) ?: return@withContext null
    /**
     * A missing MIME type falls back to image/jpeg. The write lambda opens a new input stream each
     * time it is invoked, so the photo content is not read here. If the resolver returns no
     * stream, nothing is written to out.
     */
    Photo(ctx.contentResolver.getType(uri) ?: "image/jpeg", size, thumb) { out ->
        ctx.contentResolver.openInputStream(uri)?.use { it.copyTo(out) }
    }
}

/** Prendre une photo ou en choisir une ; onPhoto reçoit son Uri. */
@Composable
private fun PhotoButtons(takeLabel: Int, enabled: Boolean, onPhoto: (Uri) -> Unit) {
    val ctx = LocalContext.current
    // The capture Uri is kept in saveable state because the TakePicture result only reports
    // success or failure, not where the file was written. It must survive the activity being
    // recreated while the camera is open.
    var shot by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Only a successful capture forwards the remembered Uri. A cancelled or failed shot never
    // reaches onPhoto.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> shot?.takeIf { ok }?.let(onPhoto) }
    // The picker returns null when the user backs out, and that case is ignored.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { it?.let(onPhoto) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each capture gets a new file in the cache's captures folder, named after the current
        // time in milliseconds. The file is exposed through a FileProvider authority built from
        // the package name. shot is assigned before launch so that the result callback can find
        // it.
        Button(onClick = {
            val dir = File(ctx.cacheDir, "captures").apply { mkdirs() }
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", File(dir, "game_${System.currentTimeMillis()}.jpg"))
            shot = uri
            take.launch(uri)
        }, enabled = enabled) { Text(stringResource(takeLabel)) }
        // The gallery choice is restricted to images only.
        OutlinedButton(
            onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = enabled,
        ) { Text(stringResource(R.string.gallery_import)) }
    }
}

/**
 * Shows one game photo as a square clipped to its bounds, so a zoom above 1 enlarges the image
 * around its center and crops the edges instead of overflowing. At zoom 2, only the middle half of
 * each side stays visible.
 */
@Composable
private fun GamePhoto(id: Long, modifier: Modifier = Modifier, zoom: Float = 1f) =
    Box(modifier.aspectRatio(1f).clipToBounds()) {
        // The graphicsLayer scale acts at draw time, so the square keeps its laid-out size
        // whatever the zoom.
        MediaImage(MediaCache.fileUrl(id), "media-$id", 1200, Modifier.fillMaxSize().graphicsLayer(scaleX = zoom, scaleY = zoom))
    }

/** Deux photos côte à côte : le défi et la copie. */
@Composable
private fun PhotoPair(challenge: Long, answer: Long?) = Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // The challenge column always takes weight 1. When there is no answer id, it fills the whole
    // row alone; otherwise the two columns split the width equally.
    Column(Modifier.weight(1f)) { Text(stringResource(R.string.copycat_challenge)); GamePhoto(challenge, Modifier.fillMaxWidth()) }
    if (answer != null) Column(Modifier.weight(1f)) { Text(stringResource(R.string.copycat_answer)); GamePhoto(answer, Modifier.fillMaxWidth()) }
}

// ---- Copycat : un défi photo, une copie, un verdict ------------------------------------

@Composable
fun CopycatApp(copycat: Copycat, partnerName: String, enabled: Boolean, uploading: Boolean, vm: AppViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // send(answer) builds the onPhoto callback, and its flag tells uploadCopycat whether the photo
    // is a new challenge (false) or an answer (true). The job runs in the composition's scope, so
    // it is cancelled if this content leaves composition. An unreadable photo is dropped silently.
    // The trailing Unit makes the lambda match (Uri) -> Unit instead of returning the Job.
    fun send(answer: Boolean) = { uri: Uri ->
        scope.launch { readPhoto(ctx, uri)?.let { vm.uploadCopycat(it.mime, it.size, it.thumb, answer, it.write) } }
        Unit
    }
    val r = copycat.current
    when {
        // With no current round, the chosen photo becomes a new challenge. The buttons stay
        // disabled while an upload is running.
        r == null -> {
            StatusBanner(stringResource(R.string.copycat_new), StatusKind.MY_TURN)
            Text(stringResource(R.string.copycat_intro, partnerName), color = muted)
            PhotoButtons(R.string.gallery_photo, enabled && !uploading, send(false))
        }
        r.challengerIsMe && r.answerMediaId == null -> {
            StatusBanner(stringResource(R.string.status_waiting_for, partnerName), StatusKind.WAITING)
            PhotoPair(r.challengeMediaId, null)
        }
        r.challengerIsMe -> {
            StatusBanner(stringResource(R.string.copycat_judge, partnerName), StatusKind.MY_TURN)
            PhotoPair(r.challengeMediaId, r.answerMediaId)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { vm.judgeCopycat(true) }, enabled = enabled) { Text(stringResource(R.string.copycat_ok)) }
                OutlinedButton(onClick = { vm.judgeCopycat(false) }, enabled = enabled) { Text(stringResource(R.string.copycat_ko)) }
            }
        }
        // The partner's challenge is still unanswered, so my photo goes up as the answer.
        r.answerMediaId == null -> {
            StatusBanner(stringResource(R.string.copycat_your_turn, partnerName), StatusKind.MY_TURN)
            PhotoPair(r.challengeMediaId, null)
            Text(stringResource(R.string.copycat_hint), color = muted)
            PhotoButtons(R.string.gallery_photo, enabled && !uploading, send(true))
        }
        else -> {
            StatusBanner(stringResource(R.string.copycat_waiting_verdict, partnerName), StatusKind.WAITING)
            PhotoPair(r.challengeMediaId, r.answerMediaId)
        }
    }
    if (uploading) Text(stringResource(R.string.gallery_uploading), color = muted)
    if (copycat.past.isNotEmpty()) Text(stringResource(R.string.copycat_past), style = MaterialTheme.typography.titleMedium)
    // Past rounds are listed after the current one. Only ok == true selects the success text, so
    // both null and false show the failed text.
    copycat.past.forEach { p ->
        Text(stringResource(if (p.ok == true) R.string.copycat_done_ok else R.string.copycat_done_ko), color = muted)
        PhotoPair(p.challengeMediaId, p.answerMediaId)
    }
}

// ---- Photo mystère : une photo très zoomée, un mot à trouver ---------------------------

@Composable
fun MysteryApp(game: Mystery?, partnerName: String, enabled: Boolean, uploading: Boolean, vm: AppViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // creating reopens the creation form over a finished game. It survives recreation, as do the
    // chosen Uri and the typed word.
    var creating by rememberSaveable { mutableStateOf(false) }
    var picked by rememberSaveable { mutableStateOf<Uri?>(null) }
    var word by rememberSaveable { mutableStateOf("") }
    // One text field serves both the creator (the secret word) and the guesser (the guess), since
    // both write to word. Input is cut to 40 characters.
    val wordField = @Composable {
        OutlinedTextField(
            value = word, onValueChange = { word = it.take(40) }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.mystery_answer)) },
        )
    }
    // The creation form shows when there is no game, or when the game is over and new game was
    // pressed. The return stops the rest of the screen from drawing.
    if (game == null || (game.over && creating)) {
        StatusBanner(stringResource(R.string.mystery_create, partnerName), StatusKind.MY_TURN)
        // Picking only stores the Uri; the photo is not read until send is pressed.
        PhotoButtons(R.string.mystery_take, enabled && !uploading) { picked = it }
        if (picked != null) Text(stringResource(R.string.mystery_photo_chosen), color = MaterialTheme.colorScheme.primary)
        wordField()
        // Send needs a picked photo and a non-blank word. The trimmed word goes up with the photo,
        // and the form resets immediately without waiting for the launched upload to finish.
        Button(onClick = {
            val uri = picked ?: return@Button
            val answer = word.trim()
            scope.launch { readPhoto(ctx, uri)?.let { vm.uploadMystery(it.mime, it.size, it.thumb, answer, it.write) } }
            picked = null; word = ""; creating = false
        }, enabled = enabled && !uploading && picked != null && word.isNotBlank()) { Text(stringResource(R.string.mystery_send)) }
        if (uploading) Text(stringResource(R.string.gallery_uploading), color = muted)
        return
    }
    // When answer is null, a question mark is shown in its place.
    val answer = game.answer ?: "?"
    when {
        game.solved && game.mine -> StatusBanner(stringResource(R.string.mystery_partner_found, partnerName, answer), StatusKind.LOST)
        game.solved -> StatusBanner(stringResource(R.string.mystery_found, answer), StatusKind.WON)
        game.over -> StatusBanner(stringResource(R.string.mystery_given_up, answer), if (game.mine) StatusKind.WON else StatusKind.LOST)
        game.mine -> StatusBanner(stringResource(R.string.mystery_waiting, partnerName), StatusKind.WAITING)
        else -> StatusBanner(stringResource(R.string.mystery_your_turn, partnerName), StatusKind.MY_TURN)
    }
    // Le devineur voit la photo zoomée (un peu moins à chaque essai) jusqu'à la fin de la manche.
    val zoom = if (game.over || game.mine) 1f else (4f - game.attempts * 0.5f).coerceAtLeast(1.5f)
    GamePhoto(game.mediaId, Modifier.fillMaxWidth(), zoom)
    // The hint appears only while zoomed, which can only be the guesser during play.
    if (zoom > 1f) Text(stringResource(R.string.mystery_hint), color = muted)
    game.lastGuess?.let { Text(stringResource(R.string.mystery_last, it, game.attempts), color = muted) }
    // The creator sees their own word while the game runs.
    if (game.mine && !game.over) Text("« $answer »", color = muted)
    if (!game.mine && !game.over) {
        wordField()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A guess is sent trimmed and the field is cleared. Giving up needs no word, only the
            // enabled flag.
            Button(onClick = { vm.tryMystery(word.trim()); word = "" }, enabled = enabled && word.isNotBlank()) {
                Text(stringResource(R.string.mystery_send))
            }
            TextButton(onClick = vm::giveUpMystery, enabled = enabled) { Text(stringResource(R.string.mystery_give_up)) }
        }
    }
    if (game.over) OutlinedButton(onClick = { creating = true }, enabled = enabled) { Text(stringResource(R.string.mystery_new)) }
}
