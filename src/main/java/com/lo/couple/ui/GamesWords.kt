/*
 * Draws three turn-based games between two partners: would you rather, two truths and a lie, and a
 * code breaker with 4 digits from 1 to 6. Each game is drawn from a state object passed in, and
 * every move is sent through AppViewModel. Typed inputs live in rememberSaveable state local to
 * each screen and are cleared as soon as their action is sent. Truths and Mastermind share one
 * shape: with no game, or a finished one after the user asks for a new one, they draw a creation
 * form and return early. Otherwise a when picks a status banner from who created the game (mine)
 * and how it ended, and input is shown only to the player whose turn it is.
 */
package com.lo.couple.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.Mastermind
import com.lo.couple.R
import com.lo.couple.Truths
import com.lo.couple.WouldYouRather

// ---- Tu préfères ------------------------------------------------------------------------

@Composable
fun WyrApp(wyr: WouldYouRather, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    Text(stringResource(R.string.wyr_question), fontWeight = FontWeight.Bold)
    for ((key, text) in listOf("a" to wyr.a, "b" to wyr.b)) {
        val picked = wyr.myChoice == key
        if (picked) Button(onClick = {}, Modifier.fillMaxWidth()) { Text(text) }
        else OutlinedButton(onClick = { vm.answerWyr(key) }, Modifier.fillMaxWidth(), enabled = enabled && wyr.myChoice == null) { Text(text) }
    }
    val theirs = wyr.partnerChoice
    when {
        wyr.myChoice == null -> Text(
            stringResource(if (wyr.partnerAnswered) R.string.wyr_partner_done else R.string.wyr_choose, partnerName),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        theirs == null -> StatusBanner(stringResource(R.string.status_waiting_for, partnerName), StatusKind.WAITING)
        else -> StatusBanner(
            stringResource(if (theirs == wyr.myChoice) R.string.wyr_same else R.string.wyr_different, partnerName, if (theirs == "a") wyr.a else wyr.b),
            if (theirs == wyr.myChoice) StatusKind.WON else StatusKind.NEUTRAL,
        )
    }
    // Once the partner has chosen, moving on is the main action. Before that, the same call is
    // offered as a plain skip.
    if (theirs != null) Button(onClick = vm::nextWyr, enabled = enabled) { Text(stringResource(R.string.wyr_next)) }
    else TextButton(onClick = vm::nextWyr, enabled = enabled) { Text(stringResource(R.string.wyr_skip)) }
}

// ---- Deux vérités, un mensonge ----------------------------------------------------------

@Composable
fun TruthsApp(game: Truths?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    // creating reopens the form over a game that already has a guess.
    var creating by rememberSaveable { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // A game counts as finished once guess is set. The form is drawn for no game, or for a
    // finished game after new game is pressed.
    if (game == null || (game.guess != null && creating)) {
        var s0 by rememberSaveable { mutableStateOf("") }
        var s1 by rememberSaveable { mutableStateOf("") }
        var s2 by rememberSaveable { mutableStateOf("") }
        // lie holds the index of the false statement. It stays -1 until a radio button is picked,
        // which keeps send disabled.
        var lie by rememberSaveable { mutableIntStateOf(-1) }
        // Rebuilt on each composition from the three saved strings; row index i maps back to s0,
        // s1 or s2 in onValueChange.
        val texts = listOf(s0, s1, s2)
        StatusBanner(stringResource(R.string.truths_write, partnerName), StatusKind.MY_TURN)
        Text(stringResource(R.string.truths_hint), color = muted)
        Text(stringResource(R.string.truths_pick_lie), color = muted)
        texts.forEachIndexed { i, t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = lie == i, onClick = { lie = i })
                // Each statement is capped at 120 characters.
                OutlinedTextField(
                    value = t, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    onValueChange = { v -> val c = v.take(120); if (i == 0) s0 = c else if (i == 1) s1 = c else s2 = c },
                    label = { Text(stringResource(R.string.truths_statement, i + 1)) },
                )
            }
        }
        // The statements go up trimmed along with the lie index, then all inputs are reset and the
        // form closes.
        Button(
            onClick = { vm.newTruths(texts.map { it.trim() }, lie); s0 = ""; s1 = ""; s2 = ""; lie = -1; creating = false },
            enabled = enabled && lie >= 0 && texts.all { it.isNotBlank() },
        ) { Text(stringResource(R.string.truths_send)) }
        return
    }
    val guess = game.guess
    when {
        guess == null && game.mine -> StatusBanner(stringResource(R.string.status_waiting_for, partnerName), StatusKind.WAITING)
        guess == null -> StatusBanner(stringResource(R.string.truths_guess, partnerName), StatusKind.MY_TURN)
        game.mine && guess == game.lie -> StatusBanner(stringResource(R.string.truths_partner_found, partnerName), StatusKind.LOST)
        game.mine -> StatusBanner(stringResource(R.string.truths_partner_missed, partnerName), StatusKind.WON)
        guess == game.lie -> StatusBanner(stringResource(R.string.truths_found), StatusKind.WON)
        else -> StatusBanner(stringResource(R.string.truths_missed), StatusKind.LOST)
    }
    // Rows other than the guessed one accept a tap only from the non-creator, and only while no
    // guess exists.
    game.statements.forEachIndexed { i, s ->
        // Le mensonge est marqué dès qu'il est connu ; la réponse choisie est pleine.
        val label = if (i == game.lie) "✗ $s" else if (game.lie != null) "✓ $s" else s
        if (i == guess) Button(onClick = {}, Modifier.fillMaxWidth()) { Text(label) }
        else OutlinedButton(
            onClick = { vm.guessTruths(i) }, Modifier.fillMaxWidth(),
            enabled = enabled && guess == null && !game.mine,
        ) { Text(label) }
    }
    if (guess != null) OutlinedButton(onClick = { creating = true }, enabled = enabled) { Text(stringResource(R.string.truths_new)) }
}

// ---- Mastermind : code de 4 chiffres de 1 à 6, 10 essais --------------------------------

@Composable
fun MastermindApp(game: Mastermind?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    var creating by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // One code field is used both to set the code and to guess it. It keeps only the digits 1 to
    // 6, up to 4 of them, so typing 1279634 leaves 1263.
    val field = @Composable { label: String ->
        OutlinedTextField(
            value = code, onValueChange = { v -> code = v.filter { it in '1'..'6' }.take(4) },
            singleLine = true, modifier = Modifier.fillMaxWidth(), label = { Text(label) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
    // The creation form appears for no game, or for a game that is over after new game was tapped.
    // Send needs exactly 4 digits.
    if (game == null || (game.over && creating)) {
        StatusBanner(stringResource(R.string.mm_create, partnerName), StatusKind.MY_TURN)
        Text(stringResource(R.string.mm_hint), color = muted)
        field(stringResource(R.string.mm_code))
        Button(onClick = { vm.newMastermind(code); code = ""; creating = false }, enabled = enabled && code.length == 4) {
            Text(stringResource(R.string.mm_send))
        }
        return
    }
    // The attempt count shown in the banners is the number of guesses made so far.
    val tries = game.guesses.size
    // For the creator, a solve is a loss and running out of tries is a win. solved is checked
    // before over in both cases, so a solved game never shows the failure text.
    when {
        game.mine && game.solved -> StatusBanner(stringResource(R.string.mm_partner_solved, partnerName, tries), StatusKind.LOST)
        game.mine && game.over -> StatusBanner(stringResource(R.string.mm_partner_failed, partnerName), StatusKind.WON)
        game.mine -> StatusBanner(stringResource(R.string.mm_waiting, partnerName), StatusKind.WAITING)
        game.solved -> StatusBanner(stringResource(R.string.mm_solved, tries), StatusKind.WON)
        game.over -> StatusBanner(stringResource(R.string.mm_failed, game.code ?: "?"), StatusKind.LOST)
        else -> StatusBanner(stringResource(R.string.mm_your_turn, partnerName), StatusKind.MY_TURN)
    }
    // Only the creator sees the secret code, and only when it is present.
    if (game.mine && game.code != null) Text("« ${game.code} »", color = muted)
    // Chaque essai : le code, puis ● bien placés et ○ mal placés.
    game.guesses.forEach { g ->
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(g.code.toList().joinToString(" "), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // For example, black 2 and white 1 render as ●●○.
            Text("●".repeat(g.black) + "○".repeat(g.white), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
        }
    }
    // Only the non-creator guesses, and only while the game runs. The field is cleared after each
    // try.
    if (!game.mine && !game.over) {
        field(stringResource(R.string.mm_code))
        Button(onClick = { vm.tryMastermind(code); code = "" }, enabled = enabled && code.length == 4) {
            Text(stringResource(R.string.mm_send))
        }
    }
    if (game.over) OutlinedButton(onClick = { creating = true }, enabled = enabled) { Text(stringResource(R.string.ttt_new)) }
}
