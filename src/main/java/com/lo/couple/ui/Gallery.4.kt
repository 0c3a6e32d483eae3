package com.lo.couple.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.lo.couple.MediaCache
import com.lo.couple.MediaItem
import com.lo.couple.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

private const val MAX_IMAGE_BYTES = 40L * 1024 * 1024
private const val MAX_VIDEO_BYTES = 300L * 1024 * 1024

/** Reads `uri`'s metadata and thumbnail and wraps the copy; null if unreadable/too big. */
private fun prepare(context: Context, upload: PendingUpload): Prepared? {
    val video = upload.mime.startsWith("video/")
    // A file whose size cannot be read is rejected.
    val size = MediaCache.sizeOf(context, upload.uri) ?: return null
    // Limits are 40 MiB for images and 300 MiB for videos. A size exactly at the limit is
    // accepted.
    if (size > if (video) MAX_VIDEO_BYTES else MAX_IMAGE_BYTES) return null
    val thumbnail =
        if (video) MediaCache.videoThumbnail(context, upload.uri)
        else MediaCache.imageThumbnail(context, upload.uri)
    // An image without a decodable thumbnail is rejected.
    if (!video && thumbnail == null) return null
    // The content is not copied here; open streams it later and writes nothing if the resolver
    // returns no stream.
    return Prepared(
        mime = upload.mime,
        sizeBytes = size,
        thumbnail = thumbnail,
        // GPS position, read for images only.
        takenAt = if (video) null else MediaCache.gpsOf(context, upload.uri),
        keep = !video,
        open = { out ->
            context.contentResolver.openInputStream(upload.uri)?.use { it.copyTo(out) }
        },
    )
}

/** Saves `item` to the phone's shared storage and returns the localised outcome message. */
private suspend fun save(context: Context, item: MediaItem): String =
    withContext(Dispatchers.IO) {
        // Keeps the MIME subtype as the file extension, so "image/jpeg" gives "jpg" and
        // "video/mp4" gives "mp4".
        val extension = item.mime.substringAfter('/').replace("jpeg", "jpg")
        val cached = MediaCache.file(context, MediaCache.fileUrl(item.id), "media-${item.id}")
        // Any exception thrown while saving is reported as a failed save rather than propagated.
        val saved = runCatching {
            MediaCache.saveToPhone(context, cached, item.mime, "ficelle_${item.id}.$extension")
        }.getOrDefault(false)
        context.getString(
            if (saved) R.string.gallery_saved else R.string.gallery_save_failed,
        )
    }

private fun captureFile(context: Context, extension: String): Uri {
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    // Names are unique per millisecond only; two captures in the same millisecond share a file.
    val file = File(dir, "capture_${System.currentTimeMillis()}.$extension")
    // The authority must match the FileProvider declared for "<package>.files", or this call
    // throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}

/**
 * Any unrecognised server code falls back to the generic error.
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
    val context = LocalContext.current
    // The bitmap is loaded on IO, off the main thread, before being shown.
    val bitmap by produceState<Bitmap?>(initialValue = null, url) {
        // The load restarts only when url changes; a new key or maxSide alone keeps the bitmap
        // already produced.
        value = withContext(Dispatchers.IO) { MediaCache.image(context, url, key, maxSide) }
    }
    // Copied to a local so the null check can smart-cast the delegated state.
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
