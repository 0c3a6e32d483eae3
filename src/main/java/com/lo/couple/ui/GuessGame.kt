/*
 * Renders one draw-and-guess screen from the shared GuessGame and local input state, and sends a
 * player's actions to AppViewModel. A round counts as in play while a game exists and is not
 * solved; then the drawer sees the word, the partner's last guess and the drawing, while the
 * guesser sees the drawing and a guess field. Otherwise, or while the local editing flag is set,
 * it shows the previous game's word and drawing plus a form for a new word and sketch. Strokes
 * cross into the view model as flat values via toFlat and return as points via toPoints.
 */
package com.lo.couple.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.GuessGame
import com.lo.couple.R

/** Draw-and-guess: one partner draws a word, the other guesses it from the drawing. */
@Composable
fun GuessApp(game: GuessGame?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    var word by rememberSaveable { mutableStateOf("") }
    // Unlike the other inputs, the sketch uses plain remember, so it outlives recomposition but
    // not recreation of the activity.
    var draft by remember { mutableStateOf(listOf<List<Offset>>()) }
    var guess by rememberSaveable { mutableStateOf("") }
    var editing by rememberSaveable { mutableStateOf(false) }
    val accent = MaterialTheme.colorScheme.secondary

    // A null game and a solved game both count as no active round.
    val active = game != null && !game.solved
    // Clearing editing here means the next active round opens in play view instead of the setup
    // form.
    if (!active) editing = false

    if (active && !editing) {
        if (game.iDraw) {
            Text(stringResource(R.string.guess_waiting, partnerName, game.word ?: ""), fontWeight = FontWeight.SemiBold)
            game.lastGuess?.let {
                Text(stringResource(R.string.guess_last_try, partnerName, it, game.attempts), color = muted)
            }
            // The canvas receives strokes already converted to points, all drawn in the primary
            // colour.
            StrokeCanvas(
                game.drawing.map { ColoredStroke(toPoints(it), MaterialTheme.colorScheme.primary) },
                penColor = MaterialTheme.colorScheme.primary,
            )
            // Setting editing only switches this screen to the setup form; the view model hears
            // nothing until a new word is sent.
            OutlinedButton(onClick = { editing = true }, enabled = enabled) { Text(stringResource(R.string.guess_new)) }
        } else {
            Text(stringResource(R.string.guess_your_turn, partnerName), fontWeight = FontWeight.SemiBold)
            StrokeCanvas(game.drawing.map { ColoredStroke(toPoints(it), accent) }, penColor = accent)
            // The count appears only once at least one guess has been made.
            if (game.attempts > 0) {
                Text(stringResource(R.string.guess_attempts, game.attempts), color = muted)
            }
            OutlinedTextField(
                value = guess,
                onValueChange = { guess = it.take(30) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.guess_try)) },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The guess is trimmed before it is sent, and the field is emptied right after the
                // call, whatever the outcome.
                Button(
                    onClick = { vm.tryGuess(guess.trim()); guess = "" },
                    enabled = enabled && guess.isNotBlank(),
                ) { Text(stringResource(R.string.guess_submit)) }
                TextButton(onClick = { editing = true }, enabled = enabled) { Text(stringResource(R.string.guess_new)) }
            }
        }
    } else {
        // no round in progress (or starting a new one) → show reveal + setup for a new round
        if (editing) TextButton(onClick = { editing = false }) { Text(stringResource(R.string.cancel)) }
        // This reveal appears whenever a game exists, including when a new round is being set up
        // during an unsolved one.
        game?.let {
            Text(
                stringResource(R.string.guess_solved_word, it.word ?: "", it.attempts),
                fontWeight = FontWeight.SemiBold,
            )
            StrokeCanvas(it.drawing.map { s -> ColoredStroke(toPoints(s), accent) }, penColor = accent)
        }
        Text(stringResource(R.string.guess_intro, partnerName), color = muted)
        OutlinedTextField(
            value = word,
            onValueChange = { word = it.take(30) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.guess_word)) },
            singleLine = true,
        )
        // DrawingPad receives the current strokes and hands back a full replacement list on each
        // change.
        DrawingPad(draft, { draft = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Sending needs a non-blank word and at least one stroke; each stroke is flattened
            // with toFlat, then both local inputs are reset.
            Button(
                onClick = {
                    vm.newGuess(word.trim(), draft.map { ps -> toFlat(ps) })
                    word = ""; draft = emptyList()
                },
                enabled = enabled && word.isNotBlank() && draft.isNotEmpty(),
            ) { Text(stringResource(R.string.guess_send)) }
            // This clears only the sketch, so the typed word stays.
            TextButton(onClick = { draft = emptyList() }) { Text(stringResource(R.string.canvas_clear)) }
        }
    }
}
