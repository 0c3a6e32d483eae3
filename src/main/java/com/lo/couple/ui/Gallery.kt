package com.lo.couple.ui

import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.MediaItem
import com.lo.couple.R

private const val GRID_THUMB_SIDE = 400
private const val MAX_IMAGE_BYTES = 40L * 1024 * 1024
private const val MAX_VIDEO_BYTES = 300L * 1024 * 1024
private const val VIEWER_SIDE = 1600

@Composable
fun GalleryPage(vm: AppViewModel, partnerName: String, onClose: (() -> Unit)?) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    var pendingUpload by remember { mutableStateOf<PendingUpload?>(null) }
    var caption by remember { mutableStateOf("") }
    var selectedItem by remember { mutableStateOf<MediaItem?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Kept with rememberSaveable because the camera app may run while this activity is recreated;
    // the result callback still needs the Uri that capture handed out before launching.
    var captureUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Fetches the gallery index once if it is not loaded yet.
    LaunchedEffect(Unit) {
        // The effect runs once per entry into composition; state is read at that moment, so media
        // loaded earlier is not fetched again.
        if (state.media == null) vm.loadMedia()
    }

    // The camera writes into captureUri, so a true result is queued with that Uri; false or a
    // missing Uri leaves pendingUpload unchanged.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) captureUri?.let { pendingUpload = PendingUpload(it, "image/jpeg") }
    }
    val takeVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        if (ok) captureUri?.let { pendingUpload = PendingUpload(it, "video/mp4") }
    }
    // A cancelled picker returns null and is ignored. When the resolver reports no type, the
    // upload is labelled image/jpeg.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val type = context.contentResolver.getType(uri)
            pendingUpload = PendingUpload(uri, type ?: "image/jpeg")
        }
    }

    val current = selectedItem
    if (current != null) {
        MediaViewer(
            item = current,
            partnerName = partnerName,
            isWallpaper = state.snapshot?.couple?.wallpaperMediaId == current.id,
            onClose = { selectedItem = null },
            onWallpaper = {
                viewerPrimaryAction(vm, current) { selectedItem = it }
            },
            onDelete = { viewerSecondaryAction(vm, current) },
            onShare = { message = it },
            onResolved = { pair -> viewerPairAction(vm, current, pair) },
        )
        // Returning here replaces the whole gallery with the viewer, so the back handler, grid and
        // upload dialog below are not composed while an item is open; closing the viewer sets
        // selectedItem to null and the gallery recomposes.
        return
    }

    // The back handler is only registered when a close callback exists, so with a null onClose the
    // system back is left to whatever encloses this page.
    if (onClose != null) BackHandler(onBack = onClose)
    val media = state.media
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(start = if (onClose != null) 8.dp else 20.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onClose != null) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            }
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.gallery_title),
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                )
                // Usage is shown only once the index has loaded, for example "12 MB of 1.0 GB"
                // from usedBytes and quotaBytes.
                if (media != null) {
                    Text(
                        stringResource(
                            R.string.gallery_usage,
                            Formatter.formatShortFileSize(context, media.usedBytes),
                            Formatter.formatShortFileSize(context, media.quotaBytes),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // All three sources are disabled during an upload, so a second upload cannot be
            // started until state.uploading clears.
            Button(
                onClick = { capture(context, takeVideo, takePhoto, video = false) { captureUri = it } },
                enabled = !state.uploading,
            ) { Text(stringResource(R.string.gallery_photo)) }
            Button(
                onClick = { capture(context, takeVideo, takePhoto, video = true) { captureUri = it } },
                enabled = !state.uploading,
            ) { Text(stringResource(R.string.gallery_video)) }
            OutlinedButton(
                onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                enabled = !state.uploading,
            ) { Text(stringResource(R.string.gallery_import)) }
        }
        // The uploading indicator is driven by the view model state, not by local dialog state, so
        // it stays visible after the dialog closes.
        if (state.uploading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 20.dp))
            Text(
                stringResource(R.string.gallery_uploading),
                Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        (message ?: state.error?.let { stringResource(galleryError(it)) })?.let {
            // A local message takes precedence over the view model error; the error shows only
            // while message is null.
            Text(it, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.error)
        }

        when {
            // Null media means the index is still loading; an empty list is a loaded gallery with
            // nothing in it.
            media == null -> CircularProgressIndicator(Modifier.padding(20.dp))
            media.items.isEmpty() -> Text(
                stringResource(R.string.gallery_empty, partnerName),
                Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Items are keyed by id so the grid keeps per-item state stable when items are
                // added or removed.
                items(media.items, key = { it.id }) { item ->
                    GalleryItem(item) {
                        selectedItem = item
                    }
                }
            }
        }
    }

    // Upload confirmation with optional caption.
    pendingUpload?.let { current ->
        AlertDialog(
            onDismissRequest = { pendingUpload = null },
            title = {
                Text(stringResource(
                    if (current.mime.startsWith("video/")) R.string.gallery_caption_video
                    else R.string.gallery_caption_photo
                ))
            },
            text = {
                OutlinedTextField(
                    value = caption,
                    onValueChange = { caption = it.take(200) },
                    label = { Text(stringResource(R.string.gallery_caption)) },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    send(scope, context, vm, current, caption) { message = it }
                        .also { pendingUpload = null; caption = "" }
                }) { Text(stringResource(R.string.gallery_send)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingUpload = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
