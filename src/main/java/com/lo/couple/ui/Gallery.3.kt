package com.lo.couple.ui

import android.content.Context
import android.os.Build
import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lo.couple.MediaCache
import com.lo.couple.MediaItem
import com.lo.couple.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    var confirmingDelete by remember { mutableStateOf(false) }
    // The system back gesture closes the viewer just as the arrow does.
    BackHandler(onBack = onClose)
    // Localisation de la photo, si elle n'a pas encore été vérifiée.
    LaunchedEffect(item.id) {
        // Only images that have not yet been checked are looked up. When onGeo is null, no lookup
        // happens at all.
        if (onGeo != null && item.kind == "image" && !item.geoChecked) {
            // The lookup runs on the IO dispatcher, and the callback runs back on the effect's own
            // context. Because the effect is keyed on item.id, a different item cancels a lookup
            // still in flight, so its result is never delivered.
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
            // This path runs only once the system prompt has granted the permission. It repeats
            // the direct save path used by the button below.
            scope.launch {
                val msg = withContext(Dispatchers.IO) {
                    // Any exception thrown while saving becomes "failed", so the user always gets
                    // a toast and the coroutine never crashes.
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
                Text(
                    DateUtils.formatDateTime(context, item.at, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The weight makes the media take all the height the header, caption and actions leave
        // free.
        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            if (item.kind == "image") MediaImage(
                MediaCache.fileUrl(item.id), "media-" + item.id, 1600,
                Modifier.fillMaxSize(), contentScale = ContentScale.Fit
            )
            else AndroidView(factory = { ctx ->
                android.widget.VideoView(ctx).apply {
                    val mc = android.widget.MediaController(ctx)
                    mc.setAnchorView(this)
                    setMediaController(mc)
                    setVideoURI(android.net.Uri.parse(MediaCache.fileUrl(item.id)))
                    // Playback starts on its own once the video is prepared. The controller is
                    // anchored to the view itself so its controls show over the video.
                    setOnPreparedListener { start() }
                }
            }, modifier = Modifier.fillMaxSize())
        }
        // The caption is shown only if there is one. It is wrapped in French quotes.
        item.caption?.let { Text("« $it »", modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
        // Actions : enregistrer dans le téléphone, fond d'écran (images seulement) ;
        // la suppression est en dessous
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // From Q onward the save goes through scoped storage without any permission. Below Q
            // it saves directly if WRITE_EXTERNAL_STORAGE is already granted, and otherwise it
            // asks for it first.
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
                            // The same save as in the permission callback. Both paths must map the
                            // result to the same two toasts.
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
            // The wallpaper button exists only for images. It is disabled once the image is
            // already the wallpaper, so it cannot be set twice.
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
    // Deletion goes through this confirmation first. Both buttons and a dismiss close the dialog,
    // and only the confirm button calls onDelete.
    if (confirmingDelete) AlertDialog(onDismissRequest = { confirmingDelete = false }, confirmButton = {
        TextButton(onClick = { confirmingDelete = false; onDelete() }) { Text(stringResource(R.string.gallery_delete_confirm)) }
    }, dismissButton = { TextButton(onClick = { confirmingDelete = false }) { Text(stringResource(R.string.cancel)) } },
        text = { Text(stringResource(R.string.gallery_delete_body)) })
}
