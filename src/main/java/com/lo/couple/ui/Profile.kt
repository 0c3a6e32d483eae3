/*
 * Renders the local user's profile: a round avatar, an editable display name and a row of colour
 * swatches, with every change sent through the AppViewModel. userColor turns a stored palette
 * index into a Color, UserAvatar draws either a cached image or the name's initial, and
 * ProfileCard combines them. Picking a photo opens the system media picker, prepares the image on
 * the IO dispatcher, drops the old cached avatar, then uploads the bytes. Name and colour edits
 * both call updateProfile, each passing null for the value it leaves unchanged.
 */
package com.lo.couple.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.Me
import com.lo.couple.MediaCache
import com.lo.couple.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** La palette à 8 teintes des profils ; Me.color en est l'index, et un index
 *  hors de la palette retombe sur la couleur de repli. */
val USER_PALETTE = listOf(
    Color(0xFFDE2F4C), Color(0xFFFF9A5C), Color(0xFFF6C945),
    Color(0xFF1F9D74), Color(0xFF2F80DE), Color(0xFF8E44AD),
    Color(0xFFE91E8C), Color(0xFF00A8B5),
)

/**
 * getOrNull turns an out-of-range index into null, so the elvis falls through to fallback. For
 * example, 3 gives the fourth entry, while 8, -1 or a null index give fallback.
 */
fun userColor(index: Int?, fallback: Color): Color =
    index?.let { USER_PALETTE.getOrNull(it) } ?: fallback

/** Avatar rond : la photo quand l'URL et la clé sont connues, sinon
 *  l'initiale sur la couleur profil. La couleur est toujours dessinée dessous. */
@Composable
fun UserAvatar(
    name: String,
    color: Color,
    imageUrl: String?,
    imageKey: String?,
    size: Dp,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center
    ) {
        // The photo needs both the URL and the cache key. If either one is missing, the initial is
        // drawn instead.
        if (imageUrl != null && imageKey != null) {
            MediaImage(imageUrl, imageKey, 512, Modifier.fillMaxSize())
        } else {
            // take(1) on an empty name yields an empty string, which leaves only the coloured
            // circle. Avatars of 48dp or larger use titleLarge, so the 64dp profile avatar gets
            // the bigger style.
            Text(
                name.take(1).uppercase(),
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                style = if (size >= 48.dp) MaterialTheme.typography.titleLarge
                else MaterialTheme.typography.titleMedium
            )
        }
    }
}

/** Profil local : la photo se choisit dans la galerie (préparée hors du thread
 *  UI), le nom s'édite dans le champ. La couleur est envoyée au changement. */
@Composable
fun ProfileCard(me: Me, enabled: Boolean, vm: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying on me.name resets the draft whenever the stored name changes. Otherwise the typed
    // text survives recomposition and configuration changes.
    var name by rememberSaveable(me.name) { mutableStateOf(me.name) }
    var photoError by rememberSaveable { mutableStateOf(false) }

    // The picker passes a null uri when the user cancels. In that case nothing runs and photoError
    // keeps its previous value.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // The image is prepared off the main thread. A null result means the image could not
            // be read, which shows the error text below.
            val bytes = withContext(Dispatchers.IO) { MediaCache.prepareAvatar(context, uri) }
            photoError = bytes == null
            if (bytes != null) {
                // On oublie d'abord l'ancien avatar en cache, puis on envoie
                // le nouveau.
                MediaCache.forget(context, "avatar-${me.id}")
                // The upload only starts after the old "avatar-id" cache entry has been forgotten.
                vm.uploadAvatar(bytes)
            }
        }
    }

    FicelleCard {
        Text(
            stringResource(R.string.profile_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The URL and key exist only once avatarAt is set. Because the key embeds avatarAt, a
            // new upload time gives a new key and the old cached image is not reused. Tapping the
            // avatar opens the picker only while enabled is true.
            UserAvatar(
                name = me.name,
                color = userColor(me.color, MaterialTheme.colorScheme.primary),
                imageUrl = me.avatarAt?.let { MediaCache.avatarUrl(me.id, it) },
                imageKey = me.avatarAt?.let { "avatar-${me.id}-$it" },
                size = 64.dp,
                modifier = Modifier.clickable(enabled = enabled) {
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.profile_photo_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (photoError) {
                    Text(
                        stringResource(R.string.gallery_unreadable),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
        // Input is cut to 30 characters. For example, pasting 40 characters keeps the first 30.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(30) },
            singleLine = true,
            label = { Text(stringResource(R.string.welcome_name)) }
        )
        // The save button appears only when the trimmed draft differs from the stored name and is
        // not blank. For example, typing "Ana " when the stored name is "Ana" keeps it hidden.
        if (name.trim() != me.name && name.isNotBlank()) {
            OutlinedButton(
                onClick = { vm.updateProfile(null, name) },
                enabled = enabled
            ) { Text(stringResource(R.string.profile_save_name)) }
        }
        Text(
            stringResource(R.string.profile_color),
            fontWeight = FontWeight.SemiBold
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The swatch position is the index stored in Me.color. The selected swatch grows from
            // 30dp to 36dp and gets an onSurface border. Tapping any swatch sends its index with a
            // null name.
            USER_PALETTE.forEachIndexed { index, swatch ->
                val selected = me.color == index
                Box(
                    modifier = Modifier
                        .size(if (selected) 36.dp else 30.dp)
                        .clip(CircleShape)
                        .background(swatch)
                        .border(
                            2.dp,
                            if (selected) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.outlineVariant,
                            CircleShape
                        )
                        .clickable(enabled = enabled) { vm.updateProfile(index, null) }
                )
            }
        }
    }
}
