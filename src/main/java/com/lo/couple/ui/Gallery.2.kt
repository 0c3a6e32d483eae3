package com.lo.couple.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.MediaItem
import com.lo.couple.R
import com.lo.couple.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

private fun captureMedia(
    context: Context,
    takeVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    captureUri: MutableState<Uri?>,
    video: Boolean
) {
    // The target file is created before launching, because the camera contracts write into a Uri
    // supplied up front.
    val uri = captureFile(context, if (video) "mp4" else "jpg")
    // The Uri is kept in state so the result callback, which only receives a Boolean, can tell
    // which file was written.
    setCaptureUri(captureUri, uri)
    if (video) takeVideo.launch(uri) else takePhoto.launch(uri)
}

private fun sendUpload(
    scope: CoroutineScope,
    context: Context,
    vm: AppViewModel,
    message: MutableState<String?>,
    upload: PendingUpload,
    text: String
) {
    // The coroutine is tied to the caller's scope, so if that scope is cancelled while the file is
    // still being read, no upload starts and no message is set.
    scope.launch {
        // Reading and preparing the file happens off the main thread
        val prepared = withContext(Dispatchers.IO) { preparedUpload(context, upload) }
        // A null result means the picked or captured file could not be read or prepared; the user
        // sees a message and the view model is never called.
        if (prepared == null) {
            setMessage(message, context.getString(R.string.gallery_unreadable))
        } else {
            // A caption that is empty or only whitespace is sent as null rather than as an empty
            // string.
            vm.uploadMedia(
                prepared.mime, text.trim().ifEmpty { null },
                prepared.size, prepared.thumb, geo = prepared.geo,
                geoChecked = prepared.geoChecked, write = prepared.write
            )
        }
    }
}

/**
 * The selection is cleared right after the delete request so the viewer does not keep showing an
 * item that is being removed.
 */
private fun deleteCurrentMedia(vm: AppViewModel, current: MediaItem, selected: MutableState<MediaItem?>) {
    vm.deleteMedia(current.id)
    setSelectedMedia(selected, null)
}

private fun setCurrentWallpaper(vm: AppViewModel, current: MediaItem) = vm.setCoupleWallpaper(current.id)

private fun setCurrentGeo(vm: AppViewModel, current: MediaItem, geo: Pair<Double, Double>) =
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
            onSetWallpaper = { vm.setCoupleWallpaper(item.id) },
            onExportError = { message = it },
            onSetLocation = { vm.setMediaGeo(item.id, it) },
            modifier = Modifier.weight(1f)
        )
        // Export errors are shown below the viewer and stay until the page leaves composition;
        // nothing else resets them.
        message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
    }
}
