/*
 * Shows the couple's shared media gallery and its full-screen viewer, and runs the upload flow
 * from camera or picker to the view model. Capturing first makes a cache-file URI, stores it in
 * captureUri and launches the camera. A successful result becomes a PendingUpload, which opens the
 * caption dialog. Sending runs prepare() on the IO dispatcher to check the size limit, build a
 * thumbnail and read the GPS position, then hands AppViewModel.uploadMedia a lambda that streams
 * the file. Choosing a grid cell swaps the whole page for MediaViewer, which can save, set the
 * wallpaper, delete and look up a missing photo location.
 */
package com.lo.couple.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.lo.couple.AppViewModel
import com.lo.couple.MediaCache
import com.lo.couple.MediaItem
import com.lo.couple.R
import com.lo.couple.UiState
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passed as maxSide to MediaImage, and from there to MediaCache.image, for grid cells; VIEWER_SIDE
 * plays the same role in the full-screen viewer.
 */
private const val GRID_THUMB_SIDE = 400
/**
 * Size caps checked by prepare() before any upload: 40 MiB is 41,943,040 bytes for images, and 300
 * MiB applies to videos. A 50 MiB photo makes prepare return null, so the user sees
 * gallery_unreadable.
 */
private const val MAX_IMAGE_BYTES = 40L * 1024 * 1024
private const val MAX_VIDEO_BYTES = 300L * 1024 * 1024
private const val VIEWER_SIDE = 1600

@Composable
fun GalleryPage(vm: AppViewModel, partnerName: String, onClose: (() -> Unit)?) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    // A non-null value is what shows the caption dialog; setting it back to null closes the
    // dialog.
    var pendingUpload by remember { mutableStateOf<PendingUpload?>(null) }
    var caption by remember { mutableStateOf("") }
    var selectedItem by remember { mutableStateOf<MediaItem?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Kept with rememberSaveable so the capture target survives activity recreation while the
    // camera app is in front. The camera callbacks read it only after the result arrives.
    var captureUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Fetches the gallery index once if it is not loaded yet.
    LaunchedEffect(Unit) {
        // Reads state as it stands on first composition; once the index is loaded, this never
        // triggers another fetch.
        if (state.media == null) vm.loadMedia()
    }

    // TakePicture and CaptureVideo report only success or failure. The file is the URI given at
    // launch, so it is read back from captureUri, with a fixed mime of image/jpeg or video/mp4.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) captureUri?.let { pendingUpload = PendingUpload(it, "image/jpeg") }
    }
    val takeVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        if (ok) captureUri?.let { pendingUpload = PendingUpload(it, "video/mp4") }
    }
    // The picker gives a null URI when the user cancels. When the resolver cannot tell the type,
    // the file is treated as image/jpeg, so it goes through the image checks in prepare().
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val type = context.contentResolver.getType(uri)
            pendingUpload = PendingUpload(uri, type ?: "image/jpeg")
        }
    }

    // Copied into a local val so the null check smart-casts, and every viewer lambda refers to
    // this same item.
    val current = selectedItem
    // While an item is selected, the viewer replaces the whole page. The early return also skips
    // the grid and the upload dialog, so a pending upload reappears once the viewer closes.
    if (current != null) {
        MediaViewer(
            item = current,
            partnerName = partnerName,
            isWallpaper = state.snapshot?.couple?.wallpaperMediaId == current.id,
            onClose = { selectedItem = null },
            onWallpaper = {
                setCurrentWallpaper(vm, current)
            },
            onDelete = { deleteCurrentMedia(vm, current) { selectedItem = it } },
            onSaved = { message = it },
            onGeo = { pair -> setCurrentGeo(vm, current, pair) },
        )
        return
    }

    // Installed only after the viewer branch, so the viewer's own BackHandler is the one in force
    // while an item is open.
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
                // The usage line appears only once the index is loaded; both byte counts are
                // formatted short, for example "12 MB".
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
            // All three capture and import buttons are disabled while state.uploading is set, so a
            // second upload cannot start during the first.
            Button(
                onClick = { captureMedia(context, takeVideo, takePhoto, video = false) { captureUri = it } },
                enabled = !state.uploading,
            ) { Text(stringResource(R.string.gallery_photo)) }
            Button(
                onClick = { captureMedia(context, takeVideo, takePhoto, video = true) { captureUri = it } },
                enabled = !state.uploading,
            ) { Text(stringResource(R.string.gallery_video)) }
            OutlinedButton(
                onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                enabled = !state.uploading,
            ) { Text(stringResource(R.string.gallery_import)) }
        }
        if (state.uploading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 20.dp))
            Text(
                stringResource(R.string.gallery_uploading),
                Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        (message ?: state.error?.let { stringResource(galleryError(it)) })?.let {
            Text(it, Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.error)
        }

        when {
            // Branch order matters: a null index shows a spinner, an empty list shows the empty
            // text naming the partner, and only otherwise is the three-column grid built.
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
                // Cells are keyed by media id so a cell keeps its loaded bitmap when items are
                // added or removed around it.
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
                    sendUpload(scope, context, vm, current, caption) { message = it }
                        .also { pendingUpload = null; caption = "" }
                }) { Text(stringResource(R.string.gallery_send)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingUpload = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

private fun galleryState(state: State<UiState>): UiState = state.value

private fun pendingUpload(pending: MutableState<PendingUpload?>): PendingUpload? = pending.value

private fun setPendingUpload(pending: MutableState<PendingUpload?>, upload: PendingUpload?) {
    pending.value = upload
}

private fun caption(caption: MutableState<String>): String = caption.value

private fun setCaption(caption: MutableState<String>, s: String) {
    caption.value = s
}

private fun selectedMedia(selected: MutableState<MediaItem?>): MediaItem? = selected.value

private fun setSelectedMedia(selected: MutableState<MediaItem?>, item: MediaItem?) {
    selected.value = item
}

private fun message(message: MutableState<String?>): String? = message.value

private fun setMessage(message: MutableState<String?>, s: String?) {
    message.value = s
}

private fun captureUri(captureUri: MutableState<Uri?>): Uri? = captureUri.value

private fun setCaptureUri(captureUri: MutableState<Uri?>, uri: Uri?) {
    captureUri.value = uri
}

/**
 * The URI is handed to onUri before the launch so captureUri is already set when the launcher
 * callback reads it. Swapping these two steps would drop the result.
 */
private fun captureMedia(
    context: Context,
    takeVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    video: Boolean,
    onUri: (Uri) -> Unit,
) {
    val uri = captureFile(context, if (video) "mp4" else "jpg")
    onUri(uri)
    if (video) takeVideo.launch(uri) else takePhoto.launch(uri)
}

/**
 * Returns at once after launching the coroutine. The caption dialog's confirm button relies on
 * this: it clears pendingUpload and the caption right after the call, while this coroutine keeps
 * the copies it was given.
 */
private fun sendUpload(
    scope: CoroutineScope,
    context: Context,
    vm: AppViewModel,
    upload: PendingUpload,
    text: String,
    onMessage: (String) -> Unit,
) {
    scope.launch {
        // Reading and preparing the file happens off the main thread
        val prepared = withContext(Dispatchers.IO) { prepare(context, upload) }
        // prepare() returns null for an unknown size, a file over its cap, or an image without a
        // thumbnail. All three cases give the same gallery_unreadable message.
        if (prepared == null) {
            onMessage(context.getString(R.string.gallery_unreadable))
        } else {
            // The caption is trimmed and a blank one becomes null. prepared.open is passed as
            // write, so the file is only copied into whatever stream the view model supplies when
            // it calls it.
            vm.uploadMedia(
                prepared.mime, text.trim().ifEmpty { null },
                prepared.sizeBytes, prepared.thumbnail, geo = prepared.geo,
                geoChecked = prepared.geoChecked, write = prepared.open
            )
        }
    }
}

/**
 * Deletes and then clears selection, which leaves the viewer and returns to the grid.
 */
private fun deleteCurrentMedia(vm: AppViewModel, current: MediaItem, selected: (MediaItem?) -> Unit) {
    vm.deleteMedia(current.id)
    selected(null)
}

private fun setCurrentWallpaper(vm: AppViewModel, current: MediaItem) = vm.setCoupleWallpaper(current.id)

private fun setCurrentGeo(vm: AppViewModel, current: MediaItem, geo: Pair<Double, Double>?) =
    vm.setMediaGeo(current.id, geo)

@Composable
fun MediaViewerPage(vm: AppViewModel, item: MediaItem, partnerName: String, onClose: () -> Unit) {
    val state by vm.state.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        MediaViewer(
            item, partnerName,
            isWallpaper = state.snapshot?.couple?.wallpaperMediaId == item.id,
            onClose = onClose,
            onDelete = { vm.deleteMedia(item.id); onClose() },
            onWallpaper = { vm.setCoupleWallpaper(item.id) },
            onSaved = { message = it },
            onGeo = { vm.setMediaGeo(item.id, it) },
            modifier = Modifier.weight(1f)
        )
        message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
    }
}

// Plein écran d'un média : l'image ou la vidéo, sa légende, les boutons d'action
// et la confirmation de suppression.
@Composable
private fun MediaViewer(
    item: MediaItem, partnerName: String, isWallpaper: Boolean,
    onClose: () -> Unit, onDelete: () -> Unit, onWallpaper: () -> Unit,
    onSaved: (String) -> Unit, onGeo: ((Pair<Double, Double>?) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // Controls the delete confirmation dialog; nothing is deleted until that dialog is confirmed.
    var confirmingDelete by remember { mutableStateOf(false) }
    BackHandler(onBack = onClose)
    // Localisation de la photo, si elle n'a pas encore été vérifiée.
    LaunchedEffect(item.id) {
        // Keyed on item.id, so this runs once per shown item. Only images whose location has not
        // been checked are looked up, and only when the caller passed onGeo. The result, null
        // included, goes to onGeo from the main coroutine after the IO lookup.
        if (onGeo != null && item.kind == "image" && !item.geoChecked) {
            onGeo(kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                geoLookup(context, item)
            })
        }
    }
    // Demande de la permission d'écriture, lancée seulement au moment d'enregistrer.
    val storagePermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // This runs after the user grants the permission, through the same save path as the
            // button. runCatching turns any exception from saveToPublicGallery into "failed",
            // which picks gallery_save_failed.
            scope.launch {
                val msg = withContext(Dispatchers.IO) {
                    runCatching { saveToPublicGallery(context, item); "saved" }
                        .getOrDefault("failed")
                }
                onSaved(
                    if (msg == "saved") context.getString(R.string.gallery_saved)
                    else context.getString(R.string.gallery_save_failed),
                )
            }
        } else {
            // Refus : on le signale au lieu d'ignorer le clic.
            onSaved(context.getString(R.string.permission_denied))
        }
    }
    // The caller's modifier is applied first, so MediaViewerPage's weight(1f) bounds this column.
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.padding(start = 8.dp, top = 8.dp, end = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
            Column {
                Text(
                    if (item.mine)
                        stringResource(R.string.gallery_by_me)
                    else stringResource(R.string.gallery_by, partnerName),
                    fontWeight = FontWeight.Bold,
                )
                // The date and time come from item.at, formatted by the platform with an
                // abbreviated month.
                Text(
                    DateUtils.formatDateTime(context, item.at, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Any kind other than "image" is played in a VideoView. The image is decoded with
        // VIEWER_SIDE and fitted, not cropped.
        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            if (item.kind == "image") MediaImage(
                MediaCache.fileUrl(item.id), "media-" + item.id, VIEWER_SIDE,
                Modifier.fillMaxSize(), contentScale = ContentScale.Fit
            )
            else AndroidView(factory = { ctx ->
                android.widget.VideoView(ctx).apply {
                    // A MediaController anchored to the VideoView gives playback controls, and
                    // playback starts by itself once the stream is prepared.
                    val mc = android.widget.MediaController(ctx)
                    mc.setAnchorView(this)
                    setMediaController(mc)
                    setVideoURI(android.net.Uri.parse(MediaCache.fileUrl(item.id)))
                    setOnPreparedListener { start() }
                }
            }, modifier = Modifier.fillMaxSize())
        }
        // The caption is shown only when present, in French quotation marks.
        item.caption?.let { Text("« $it »", modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
        // Actions : enregistrer dans le téléphone, fond d'écran (images seulement) ;
        // la suppression est en dessous
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // On Android Q and later, saving needs no permission. Below Q it saves right away only
            // when WRITE_EXTERNAL_STORAGE is already granted; otherwise it asks, and the
            // storagePermission callback above does the save.
            OutlinedButton(
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                        androidx.core.content.ContextCompat.checkSelfPermission(
                            context,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    ) {
                        // Q+ : scoped storage, aucune permission requise | < Q : déjà accordée
                        scope.launch {
                            val msg = withContext(Dispatchers.IO) {
                                runCatching { saveToPublicGallery(context, item); "saved" }
                                    .getOrDefault("failed")
                            }
                            onSaved(
                                if (msg == "saved") context.getString(R.string.gallery_saved)
                                else context.getString(R.string.gallery_save_failed),
                            )
                        }
                    } else {
                        // < Q, permission absente : on demande d'abord (prompt système)
                        storagePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                },
                modifier = Modifier.weight(1f),
            ) {
                Text(stringResource(R.string.gallery_save))
            }
            // The wallpaper button exists only for images and is disabled when this item is
            // already the couple's wallpaper; its label then changes to gallery_is_wallpaper.
            if (item.kind == "image") {
                OutlinedButton(onClick = onWallpaper, enabled = !isWallpaper, modifier = Modifier.weight(1f)) {
                    Text(stringResource(if (isWallpaper) R.string.gallery_is_wallpaper else R.string.gallery_set_wallpaper), maxLines = 1)
                }
            }
        }
        TextButton(
            onClick = { confirmingDelete = true }, modifier = Modifier.padding(start = 12.dp, bottom = 8.dp)
        ) { Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error) }
    }
    // The dialog flag is cleared before onDelete runs, so the dialog is closed even if onDelete
    // also closes the viewer.
    if (confirmingDelete) AlertDialog(onDismissRequest = { confirmingDelete = false }, confirmButton = {
        TextButton(onClick = { confirmingDelete = false; onDelete() }) { Text(stringResource(R.string.gallery_delete_confirm)) }
    }, dismissButton = { TextButton(onClick = { confirmingDelete = false }) { Text(stringResource(R.string.cancel)) } },
        text = { Text(stringResource(R.string.gallery_delete_body)) })
}

/** Reads `uri`'s metadata and thumbnail and wraps the copy; null if unreadable/too big. */
private fun prepare(context: Context, upload: PendingUpload): Prepared? {
    val video = upload.mime.startsWith("video/")
    val size = MediaCache.sizeOf(context, upload.uri) ?: return null
    if (size > if (video) MAX_VIDEO_BYTES else MAX_IMAGE_BYTES) return null
    val thumbnail =
        if (video) MediaCache.videoThumbnail(context, upload.uri)
        else MediaCache.imageThumbnail(context, upload.uri)
    // An image without a decodable thumbnail is rejected.
    if (!video && thumbnail == null) return null
    return Prepared(
        mime = upload.mime,
        sizeBytes = size,
        thumbnail = thumbnail,
        // GPS position, read for images only.
        geo = if (video) null else MediaCache.gpsOf(context, upload.uri),
        geoChecked = !video,
        open = { out ->
            context.contentResolver.openInputStream(upload.uri)?.use { it.copyTo(out) }
        },
    )
}

/** Saves `item` to the phone's shared storage and returns the localised outcome message. */
private suspend fun save(context: Context, item: MediaItem): String =
    withContext(Dispatchers.IO) {
        val extension = item.mime.substringAfter('/').replace("jpeg", "jpg")
        val cached = MediaCache.file(context, MediaCache.fileUrl(item.id), "media-${item.id}")
        val saved = runCatching {
            MediaCache.saveToPhone(context, cached, item.mime, "ficelle_${item.id}.$extension")
        }.getOrDefault(false)
        context.getString(
            if (saved) R.string.gallery_saved else R.string.gallery_save_failed,
        )
    }

/**
 * Files go in cacheDir/captures, named from the current time in milliseconds. The authority must
 * match a FileProvider the app declares under packageName plus ".files", or getUriForFile throws.
 */
private fun captureFile(context: Context, extension: String): Uri {
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    val file = File(dir, "capture_${System.currentTimeMillis()}.$extension")
    return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}

/**
 * Maps an error code from state.error to a message; any code not listed falls back to err_generic,
 * for example "file_too_large" becomes gallery_too_large.
 */
private fun galleryError(code: String): Int = when (code) {
    "storage_full" -> R.string.gallery_full
    "unsupported_type" -> R.string.gallery_unsupported
    "file_too_large" -> R.string.gallery_too_large
    else -> R.string.err_generic
}

@Composable
fun MediaImage(
    url: String,
    key: String,
    maxSide: Int,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // produceState is keyed on url, so a new url restarts the load. A null result from
    // MediaCache.image keeps the placeholder box in place.
    val context = LocalContext.current
    // The bitmap is loaded on IO, off the main thread, before being shown.
    val bitmap by produceState<Bitmap?>(initialValue = null, url) {
        value = withContext(Dispatchers.IO) { MediaCache.image(context, url, key, maxSide) }
    }
    val shown = bitmap
    if (shown != null) {
        Image(
            bitmap = shown.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        // Placeholder while the bitmap loads.
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}

/** A picked or captured file waiting for its caption before it is sent. */
data class PendingUpload(val uri: Uri, val mime: String)

/** What prepare() read from a file: what uploadMedia sends, and how to stream its content. */
class Prepared(
    val mime: String,
    val sizeBytes: Long,
    val thumbnail: ByteArray?,
    val geo: Pair<Double, Double>?,
    val geoChecked: Boolean,
    val open: (OutputStream) -> Unit,
)

/** Grid cell: the item's thumbnail, with a play mark on videos. */
@Composable
fun GalleryItem(item: MediaItem, onClick: () -> Unit) {
    /**
     * aspectRatio(1f) makes each grid cell square. When the item has a caption, it becomes the
     * cell's content description; otherwise no description is set.
     */
    Box(
        Modifier.aspectRatio(1f).clickable(onClick = onClick)
            .semantics { item.caption?.let { contentDescription = it } },
    ) {
        // Items without a thumbnail show a plain surface-coloured square instead of loading
        // anything.
        if (item.hasThumb) MediaImage(MediaCache.thumbUrl(item.id), "thumb-${item.id}", GRID_THUMB_SIDE, Modifier.fillMaxSize())
        else Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant))
        // Videos get a white play icon centred over the thumbnail, described with the
        // gallery_video string.
        if (item.kind == "video") Icon(
            Icons.Filled.PlayArrow, stringResource(R.string.gallery_video),
            Modifier.align(Alignment.Center), tint = Color.White,
        )
    }
}

/** The photo's GPS position, read from the cached file; null without one or if it can't be fetched. */
private fun geoLookup(context: Context, item: MediaItem): Pair<Double, Double>? =
    runCatching { MediaCache.file(context, MediaCache.fileUrl(item.id), "media-${item.id}") }.getOrNull()
        ?.let { MediaCache.gpsOf(context, Uri.fromFile(it)) }

/** Saves the cached file to the phone's gallery; throws when that fails. */
private fun saveToPublicGallery(context: Context, item: MediaItem) {
    // The extension comes from the mime subtype, with "jpeg" shortened: image/jpeg gives jpg and
    // video/mp4 gives mp4.
    val extension = item.mime.substringAfter('/').replace("jpeg", "jpg")
    val cached = MediaCache.file(context, MediaCache.fileUrl(item.id), "media-${item.id}")
    // A false result from saveToPhone becomes an IOException, so callers see one failure path;
    // both save paths in MediaViewer catch it with runCatching.
    if (!MediaCache.saveToPhone(context, cached, item.mime, "ficelle_${item.id}.$extension")) throw IOException("save_failed")
}
