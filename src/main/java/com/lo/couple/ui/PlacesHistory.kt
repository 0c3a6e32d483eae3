/*
 * Compose UI for two cards: a list of places with edit, delete and add controls, and a card that
 * opens a full-screen history page. PlacesCard keeps only the draft name itself and hands every
 * change to its callbacks, so the caller owns the list. HistoryCard's button calls onOpen, then
 * sets FullScreenPage.content to a lambda that renders HistoryPage. HistoryPage closes itself
 * through FullScreenPage.close(). HistoryPage shows a spinner while entries is null, a message
 * when the list is empty, or else a lazy list of rows built by historyItem.
 */
package com.lo.couple.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.HistoryEntry
import com.lo.couple.Place
import com.lo.couple.R
import kotlin.text.take

/**
 * Renders the given places and reports edits, deletes and adds; when enabled is false, every
 * button is disabled but the text field still accepts typing.
 */
@Composable
fun PlacesCard(
    places: List<Place>,
    enabled: Boolean,
    onAdd: (String) -> Unit,
    onDelete: (Long) -> Unit,
    onEdit: (Place) -> Unit,
) {
    // rememberSaveable keeps a half-typed name across configuration changes such as rotation.
    var name by rememberSaveable { mutableStateOf("") }

    FicelleCard {
        Text(
            stringResource(R.string.places_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            stringResource(R.string.places_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // A plain loop composes every place at once, with no lazy list, which suits a short list
        // inside a card.
        for (p in places) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "📍 ${p.name}",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                TextButton(onClick = { onEdit(p) }, enabled = enabled) {
                    Text(stringResource(R.string.edit))
                }
                // Only the id is passed, so the caller must resolve which place to remove.
                IconButton(onClick = { onDelete(p.id) }, enabled = enabled) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.delete)
                    )
                }
            }
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(30) },
            label = { Text(stringResource(R.string.places_add)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The blank check only gates the button; the name is passed untrimmed, so "  Park "
        // reaches onAdd with its spaces, and the field is cleared afterwards.
        OutlinedButton(
            onClick = {
                onAdd(name)
                name = ""
            },
            enabled = enabled && name.isNotBlank()
        ) {
            Text(stringResource(R.string.places_add))
        }
    }
}

/**
 * A null entries value means the history is still loading; the card passes it on to HistoryPage
 * rather than showing it.
 */
@Composable
fun HistoryCard(
    entries: List<HistoryEntry>?,
    partnerName: String,
    onOpen: () -> Unit
) {
    // The content lambda reads items through this State, so if entries changes from null to a
    // loaded list after the page opens, the open page recomposes with the new list instead of
    // keeping the value captured on click.
    val items by rememberUpdatedState(entries)
    FicelleCard {
        Text(
            stringResource(R.string.history_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            stringResource(R.string.history_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // onOpen runs before the full-screen content is set, and the page's back button clears
        // that content through FullScreenPage.close().
        OutlinedButton(
            onClick = {
                onOpen()
                FullScreenPage.content = {
                    HistoryPage(items, partnerName, onClose = { FullScreenPage.close() })
                }
            }
        ) {
            Text(stringResource(R.string.history_open))
        }
    }
}

// Full-screen list of history entries; a null list shows a loading indicator.
@Composable
private fun HistoryPage(
    entries: List<HistoryEntry>?,
    partnerName: String,
    onClose: () -> Unit,
) {
    // The context is read once here because historyItem is called inside the LazyColumn item scope
    // and needs it passed in.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.back),
                    modifier = Modifier.size(24.dp),
                )
            }
            Text(
                stringResource(R.string.history_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // Null shows a spinner and an empty list shows the empty message, so a finished load with
        // no entries is never mistaken for loading.
        if (entries == null) {
            CircularProgressIndicator(modifier = Modifier.padding(20.dp))
        } else if (entries.isEmpty()) {
            Text(
                stringResource(R.string.history_empty),
                modifier = Modifier.padding(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Entries have no keys, so rows are identified by position in the list.
                items(entries) { entry -> historyItem(entry, partnerName, context) }
            }
        }
    }
}
