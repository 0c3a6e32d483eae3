/*
 * Builds the « Nous » tab as one scrolling column of cards, each reading its part of the couple
 * snapshot and sending changes through AppViewModel methods. Text typed into a card stays in local
 * state until its button hands it to the view model, and the field is then cleared; the cards
 * never change the snapshot themselves. The busy flag of UiState turns off the actions of the
 * cards that receive it. Dates travel as ISO strings: the system pickers give LocalDate values
 * that are sent with toString and read back with parseDay, which turns a missing or malformed
 * string into null so the card just hides that part.
 */
package com.lo.couple.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.Couple
import com.lo.couple.Graph
import com.lo.couple.ImportantDate
import com.lo.couple.Me
import com.lo.couple.Partner
import com.lo.couple.Place
import com.lo.couple.R
import com.lo.couple.Reunion
import com.lo.couple.UiState
import com.lo.couple.Wish
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

/** Onglet « Nous » : tous les espaces partagés du couple, une carte par partie. */
@Composable
fun UsScreen(state: UiState, me: Me, partner: Partner, couple: Couple, vm: AppViewModel) {
    // While a request is running, the cards given this flag grey out their actions.
    val enabled = !state.busy
    // The place being edited, or null. PlacesCard sets it through onEdit and the editor's close
    // clears it, so at most one editor shows, right under the places card.
    var editing by remember { mutableStateOf<Place?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ErrorText(state.error)
        ProfileCard(me, enabled, vm)
        SinceCard(couple.since, enabled, vm)
        val q = couple.question
        PromptCard(
            stringResource(R.string.question_title),
            stringResource(when {
                q.myAnswer == null -> R.string.question_summary_todo
                q.partnerAnswered -> R.string.question_summary_done
                else -> R.string.question_summary_waiting
            }),
            q.text, q.myAnswer, q.partnerAnswered, q.partnerAnswer, enabled, vm::answerQuestion,
        )
        val r = couple.ritual
        // The ritual has no summary line, and its answers go to answerRitual instead of
        // answerQuestion.
        PromptCard(stringResource(R.string.ritual_title), null,
            r.question, r.myAnswer, r.partnerAnswered, r.partnerAnswer, enabled, vm::answerRitual)
        ReunionCard(couple.reunion, enabled, vm)
        DatesCard(couple.dates, enabled, vm)
        WishesCard(couple.wishes, enabled, vm)
        PlacesCard(couple.places, enabled, onAdd = vm::addPlace, onDelete = vm::deletePlace, onEdit = { editing = it })
        editing?.let { PlaceEditor(it, vm) { editing = null } }
        // The card gets loadHistory as its open callback; the entries it lists come from
        // state.history.
        HistoryCard(state.history, partner.name, onOpen = vm::loadHistory)
        DailyPhotoCard(couple.dailyPhoto, enabled, state.uploading, vm)
        CapsulesCard(couple.capsules, state.media, partner.name, enabled, vm)
        WatchCard(couple.watchlist, partner.name, enabled, vm)
        AgendaCard(couple.agenda, enabled, vm)
        RetroCard(state.retro, partner.name, enabled, vm)
        CoupleThemeCard(couple.theme, enabled, vm)
        ScoresCard(couple.scores)
        LinkCard(enabled, vm)
    }
}

/** Choix d'une date (aujourd'hui par défaut) avec la boîte de dialogue du système. */
internal fun pickDate(context: Context, onPicked: (LocalDate) -> Unit) {
    // The dialog opens on today. Its month is zero-based, so monthValue goes in minus one and the
    // picked month comes back plus one: March is 3 in LocalDate and 2 in the dialog.
    val today = LocalDate.now()
    DatePickerDialog(context, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d)) },
        today.year, today.monthValue - 1, today.dayOfMonth).show()
}

/** Une date puis une heure. */
internal fun pickDateTime(context: Context, onPicked: (LocalDateTime) -> Unit) = pickDate(context) { day ->
    TimePickerDialog(context, { _, h, min -> onPicked(day.atTime(h, min)) }, 20, 0, true).show()
}

/**
 * Uses the phone's current time zone, so the same picked hour gives different epoch milliseconds
 * on phones set to different zones.
 */
internal fun millisOf(t: LocalDateTime): Long = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Medium localized style, so the shape of the text follows the device locale.
 */
internal fun formatDay(date: LocalDate): String = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

/**
 * Expects the ISO form that LocalDate.parse reads by default; null, a malformed string or an
 * impossible day all give null instead of throwing, which lets each card skip the date.
 */
private fun parseDay(date: String?): LocalDate? = date?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

@Composable
internal fun Muted(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

/**
 * The content description is the localized delete string, so screen readers announce the action.
 */
@Composable
internal fun DeleteButton(enabled: Boolean, onClick: () -> Unit) = IconButton(onClick = onClick, enabled = enabled) {
    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.delete))
}

@Composable
private fun SinceCard(since: String?, enabled: Boolean, vm: AppViewModel) {
    val context = LocalContext.current
    // A missing or unreadable date makes the title ask the question and hides the count.
    val day = parseDay(since)
    FicelleCard {
        Text(stringResource(if (day == null) R.string.since_question else R.string.since_label),
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (day != null) {
            // Whole days from that day to today; the count both picks the plural form and fills
            // the number, so a date one day back reads with the « one » form and 1.
            val days = ChronoUnit.DAYS.between(day, LocalDate.now()).toInt()
            Text(context.resources.getQuantityString(R.plurals.since_days, days, days))
            Muted(formatDay(day))
        }
        // The picked day is sent as its ISO string; the card shows it only once the view model's
        // snapshot carries it.
        OutlinedButton(onClick = { pickDate(context) { vm.setSince(it.toString()) } }, enabled = enabled) {
            Text(stringResource(R.string.pick_date))
        }
    }
}

/** Question du jour ou rituel du soir : ma réponse, puis la sienne une fois les deux données. */
@Composable
private fun PromptCard(
    title: String, summary: String?, text: String, myAnswer: String?, partnerAnswered: Boolean,
    partnerAnswer: String?, enabled: Boolean, onAnswer: (String) -> Unit,
) {
    // The draft is cut to 300 characters as it is typed.
    var answer by rememberSaveable { mutableStateOf("") }
    CollapsibleCard(title, summary) {
        Text(text, fontWeight = FontWeight.SemiBold)
        // Once my answer exists it replaces the field, so the prompt is answered once from this
        // card.
        if (myAnswer == null) {
            OutlinedTextField(answer, { answer = it.take(300) }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.question_my_answer)) })
            // Send needs non-blank text; the draft is cleared right after it is handed over,
            // without waiting for the server.
            Button(onClick = { onAnswer(answer); answer = "" }, enabled = enabled && answer.isNotBlank()) {
                Text(stringResource(R.string.question_send))
            }
        } else {
            Muted(stringResource(R.string.question_you))
            Text(myAnswer)
        }
        when {
            // The partner's text wins whenever present; partnerAnswered without text gets the
            // pending line, and neither gets the waiting line.
            partnerAnswer != null -> { Muted(stringResource(R.string.question_partner)); Text(partnerAnswer) }
            partnerAnswered -> Muted(stringResource(R.string.question_partner_pending))
            else -> Muted(stringResource(R.string.question_partner_waiting))
        }
    }
}

@Composable
private fun reunionText(reunion: Reunion): String? {
    // No date, or an unreadable one, gives null and the card falls back to its hint as summary.
    val day = parseDay(reunion.date) ?: return null
    // Days from today to the reunion, negative once it has passed. A reunion three days ahead
    // gives n = 3, which fills the in_days string.
    val n = ChronoUnit.DAYS.between(LocalDate.now(), day)
    return when {
        n < 0 -> stringResource(R.string.reunion_past)
        n == 0L -> stringResource(R.string.reunion_today)
        n == 1L -> stringResource(R.string.reunion_tomorrow)
        else -> stringResource(R.string.reunion_in_days, n)
    }
}

@Composable
private fun ReunionCard(reunion: Reunion?, enabled: Boolean, vm: AppViewModel) {
    val context = LocalContext.current
    var place by rememberSaveable { mutableStateOf("") }
    val left = reunion?.let { reunionText(it) }
    CollapsibleCard(stringResource(R.string.reunion_title), left ?: stringResource(R.string.reunion_hint)) {
        if (reunion != null) {
            left?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            parseDay(reunion.date)?.let { Muted(formatDay(it)) }
            reunion.place?.let { Text("📍 $it") }
            // Clearing sends null for both the date and the place.
            OutlinedButton(onClick = { vm.setReunion(null, null) }, enabled = enabled) {
                Text(stringResource(R.string.reunion_clear))
            }
        }
        // Place draft, trimmed when sent; a blank one goes as null, so no pin line shows later.
        OutlinedTextField(place, { place = it.take(60) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.reunion_place)) })
        // The draft is sent and cleared only once a date is picked; cancelling the dialog keeps
        // it.
        Button(onClick = {
            pickDate(context) { vm.setReunion(it.toString(), place.trim().ifEmpty { null }); place = "" }
        }, enabled = enabled) { Text(stringResource(R.string.reunion_change)) }
    }
}

@Composable
private fun DatesCard(dates: List<ImportantDate>, enabled: Boolean, vm: AppViewModel) {
    val context = LocalContext.current
    var title by rememberSaveable { mutableStateOf("") }
    CollapsibleCard(stringResource(R.string.dates_title), null) {
        // Read once here and shared by every row, so all rows count from the same day.
        val today = LocalDate.now()
        for (d in dates) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(d.title, fontWeight = FontWeight.SemiBold)
                    parseDay(d.date)?.let { day ->
                        // Prochain retour de la date (chaque année).
                        var next = day.withYear(today.year)
                        if (next.isBefore(today)) next = next.plusYears(1)
                        val n = ChronoUnit.DAYS.between(today, next)
                        Muted(formatDay(day) + " · " +
                            if (n == 0L) stringResource(R.string.dates_today) else stringResource(R.string.dates_in_days, n))
                    }
                }
                DeleteButton(enabled) { vm.deleteDate(d.id) }
            }
        }
        OutlinedTextField(title, { title = it.take(60) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.dates_new_title)) })
        // The button stays off until the title has text; the title is sent with the picked day and
        // then cleared.
        Button(onClick = { pickDate(context) { vm.addDate(title, it.toString()); title = "" } },
            enabled = enabled && title.isNotBlank()) { Text(stringResource(R.string.pick_date)) }
    }
}

@Composable
private fun WishesCard(wishes: List<Wish>, enabled: Boolean, vm: AppViewModel) {
    var text by rememberSaveable { mutableStateOf("") }
    CollapsibleCard(stringResource(R.string.wishes_title), null) {
        for (w in wishes) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The box shows w.done from the snapshot, so it flips only when the view model's
                // state does.
                Checkbox(w.done, { vm.toggleWish(w.id) }, enabled = enabled)
                Text(w.text, Modifier.weight(1f))
                DeleteButton(enabled) { vm.deleteWish(w.id) }
            }
        }
        OutlinedTextField(text, { text = it.take(120) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.wishes_new)) })
        // The text, at most 120 characters, is sent and the field cleared at once.
        Button(onClick = { vm.addWish(text); text = "" }, enabled = enabled && text.isNotBlank()) {
            Text(stringResource(R.string.add))
        }
    }
}

/** Modifier un lieu : nom, rayon, et « ici » pour le placer à ma position. */
@Composable
private fun PlaceEditor(place: Place, vm: AppViewModel, onClose: () -> Unit) {
    // Each field is keyed by place.id, so opening the editor on another place resets them to that
    // place's values instead of keeping the previous draft.
    var name by remember(place.id) { mutableStateOf(place.name) }
    // The radius is edited as whole digits: the stored value is shown truncated, the field keeps
    // at most 5 digits, and an empty field saves the old radius.
    var radius by remember(place.id) { mutableStateOf(place.radius.toInt().toString()) }
    // Latitude and longitude stay as the place had them unless « here » replaces them.
    var spot by remember(place.id) { mutableStateOf(place.lat to place.lon) }
    var noPosition by remember(place.id) { mutableStateOf(false) }
    FicelleCard {
        Text(stringResource(R.string.place_edit_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(name, { name = it.take(30) }, Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(radius, { radius = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.places_radius)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // Takes the session's last known position; with none the spot is kept and the error line
        // appears, and a later success hides it again.
        OutlinedButton(onClick = {
            val here = Graph.session.lastPosition
            noPosition = here == null
            if (here != null) spot = here
        }) { Text(stringResource(R.string.place_edit_here)) }
        // Passes an error key, the same kind of value that state.error holds.
        if (noPosition) ErrorText("no_position")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save needs a name and closes the editor at once; spot.first is sent as latitude and
            // spot.second as longitude.
            Button(onClick = {
                vm.updatePlace(place.id, name, spot.first, spot.second, radius.toDoubleOrNull() ?: place.radius)
                onClose()
            }, enabled = name.isNotBlank()) { Text(stringResource(R.string.places_save)) }
            TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) }
        }
    }
}

/** Lien du couple : réglages, et se délier après confirmation. */
@Composable
private fun LinkCard(enabled: Boolean, vm: AppViewModel) {
    var confirm by remember { mutableStateOf(false) }
    FicelleCard {
        Text(stringResource(R.string.us_linked), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Settings replace the screen through FullScreenPage, whose content is set to the settings
        // page with a callback that closes it.
        Button(onClick = { FullScreenPage.content = { SettingsPage(vm) { FullScreenPage.close() } } }) {
            Text(stringResource(R.string.settings_title))
        }
        OutlinedButton(onClick = { confirm = true }, enabled = enabled) { Text(stringResource(R.string.us_unpair)) }
    }
    // Unpairing is sent only from the dialog's confirm button; dismissing or cancelling just
    // clears the flag.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        text = { Text(stringResource(R.string.us_unpair_confirm)) },
        confirmButton = {
            TextButton(onClick = { confirm = false; vm.unpair() }) { Text(stringResource(R.string.us_unpair)) }
        },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.cancel)) } },
    )
}
