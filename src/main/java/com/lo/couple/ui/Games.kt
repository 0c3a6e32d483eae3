package com.lo.couple.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.Couple
import com.lo.couple.GameScore
import com.lo.couple.Me
import com.lo.couple.Partner
import com.lo.couple.R
import com.lo.couple.UiState

/**
 * Chooses the banner colours in StatusBanner. NEUTRAL is used when there is neither a turn nor a
 * winner, such as a draw.
 */
enum class StatusKind { MY_TURN, WAITING, WON, LOST, NEUTRAL }

@Composable
fun StatusBanner(text: String, kind: StatusKind) {
    val c = MaterialTheme.colorScheme
    val (bg, fg) = when (kind) {
        StatusKind.MY_TURN -> c.primary to c.onPrimary
        StatusKind.WAITING -> c.surfaceVariant to c.onSurfaceVariant
        // WON uses a fixed colour with white text rather than a theme colour, so it does not
        // follow the theme.
        StatusKind.WON -> Color(0xFF3B8F6E) to Color.White
        StatusKind.LOST -> c.error to c.onError
        StatusKind.NEUTRAL -> c.secondaryContainer to c.onSecondaryContainer
    }
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = bg) {
        Text(text, Modifier.padding(12.dp), color = fg, fontWeight = FontWeight.SemiBold)
    }
}

/** Les jeux, dans l'ordre de la liste : titre, score éventuel. */
private val GAMES = listOf(
    R.string.app_canvas, R.string.ttt_title, R.string.app_connect4, R.string.app_wyr, R.string.app_guess,
    R.string.app_hidden, R.string.app_dots, R.string.app_dames, R.string.app_copycat, R.string.app_pixels,
    R.string.app_truths, R.string.app_mystery, R.string.app_mastermind, R.string.app_battleship,
    R.string.app_hangman, R.string.app_motus,
)

private fun score(c: Couple, index: Int): GameScore? = with(c.scores) {
    // Positions must match GAMES. A null entry marks a game with no score. An index outside 0..15
    // throws.
    listOf(null, ttt, c4, null, guess, null, dots, dames, copycat, null, truths, mystery, mastermind, battleship, hangman, motus)[index]
}

/** État d'un jeu vu d'ici : null quand aucune partie n'existe. */
private fun status(c: Couple, index: Int, now: Long): Int? {
    val turn = R.string.status_your_turn
    val wait = R.string.status_waiting
    val done = R.string.status_finished
    // Finished takes priority over whose turn it is.
    fun t(over: Boolean, mine: Boolean) = if (over) done else if (mine) turn else wait
    // Indices follow GAMES order. Index 0, the canvas, has no status.
    return when (index) {
        1 -> c.game?.let { t(it.winner != null, it.myTurn) }
        2 -> c.connect4?.let { t(it.winner != null, it.myTurn) }
        // wyr is never null, so this game always has a status. status_both shows once both choices
        // are in.
        3 -> c.wyr.let { if (it.myChoice == null) turn else if (it.partnerChoice == null) wait else R.string.status_both }
        // It is this side's turn while the partner draws and this side guesses.
        4 -> c.guess?.let { t(it.solved, !it.iDraw) }
        // Once top is set, the reveal status replaces turn or waiting.
        5 -> c.hidden?.let { if (it.top != null) R.string.status_reveal else t(false, !it.mySubmitted) }
        6 -> c.dots?.let { t(it.winner != null, it.myTurn) }
        7 -> c.dames?.let { t(it.winner != null, it.myTurn) }
        8 -> c.copycat.current?.let { t(false, it.challengerIsMe == (it.answerMediaId != null)) }
        // Never null and never finished. It becomes my turn once nextAt has passed.
        9 -> t(false, c.pixels.nextAt <= now)
        10 -> c.truths?.let { t(it.guess != null, !it.mine) }
        11 -> c.mystery?.let { t(it.over, !it.mine) }
        12 -> c.mastermind?.let { t(it.over, !it.mine) }
        // While placing, it stays my turn until my fleet is placed.
        13 -> c.battleship?.let { t(it.phase == "over", if (it.phase == "placing") !it.myPlaced else it.myTurn) }
        14 -> c.hangman?.let { t(it.over, !it.mine) }
        // motus is never null.
        15 -> c.motus.let { t(it.result != null, !it.myDone) }
        else -> null
    }
}

@Composable
fun PlayScreen(state: UiState, me: Me, partner: Partner, couple: Couple, vm: AppViewModel) {
    // Read once per composition, so the pixel status flips at nextAt only when something
    // recomposes.
    val now = System.currentTimeMillis()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.play_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        GAMES.forEachIndexed { i, title ->
            @Suppress("UNCHECKED_CAST")
            FicelleCard(Modifier.clickable {
                // Captures the state at tap time. GamePage then follows vm.state while the page is
                // open.
                FullScreenPage.content = GamePageContent(state, me, partner, couple, vm, i) as @Composable () -> Unit
            }) {
                Text(stringResource(title), fontWeight = FontWeight.Bold)
                val s = status(couple, i, now)
                val sc = score(couple, i)
                // The row appears only when there is a status or a score to show.
                if (s != null || sc != null) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (s != null) Text(stringResource(s), color = MaterialTheme.colorScheme.primary)
                    if (sc != null) Text(stringResource(R.string.score_wins, sc.me, sc.partner), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Corps compilé de la page d'un jeu : compose GamePage avec le composer reçu. */
fun composeGamePage(
    state: UiState, me: Me, partner: Partner, couple: Couple, model: AppViewModel, index: Int,
    composer: Composer, changed: Int,
): Any? {
    // Wraps GamePage and calls it directly with the composer and change flags it was given.
    val page: @Composable () -> Unit = { GamePage(state, me, partner, couple, model, index) }
    @Suppress("UNCHECKED_CAST")
    return (page as (Composer, Int) -> Unit)(composer, changed)
}

/** Page plein écran d'un jeu ; suit l'état courant du modèle tant qu'elle est ouverte. */
@Composable
fun GamePage(state: UiState, me: Me, partner: Partner, couple: Couple, vm: AppViewModel, index: Int) {
    // Registered inside the host's page, so this handler receives Back before the host's own
    // handler.
    BackHandler { FullScreenPage.content = null }
    // Starts from the state captured at tap time, then tracks each new value.
    val current by vm.state.collectAsState(state)
    // Falls back to the captured couple and partner when the current state has no snapshot.
    val cp = current.snapshot?.couple ?: couple
    val name = (current.snapshot?.partner ?: partner).name
    // While the model is busy, every game's input is disabled.
    val enabled = !current.busy
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { FullScreenPage.content = null }) { Text(stringResource(R.string.back)) }
            Text(stringResource(GAMES[index]), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        ErrorText(current.error)
        // Same index order as GAMES. Index 0 receives the whole state rather than one game.
        when (index) {
            0 -> CanvasApp(current, vm)
            1 -> TicTacToeApp(cp.game, name, enabled, vm)
            2 -> Connect4App(cp.connect4, name, enabled, vm)
            3 -> WyrApp(cp.wyr, name, enabled, vm)
            4 -> GuessApp(cp.guess, name, enabled, vm)
            5 -> HiddenApp(cp.hidden, name, enabled, vm)
            6 -> DotsApp(cp.dots, name, enabled, vm)
            7 -> DamesApp(cp.dames, name, enabled, vm)
            8 -> CopycatApp(cp.copycat, name, enabled, current.uploading, vm)
            9 -> PixelApp(cp.pixels, enabled, vm)
            10 -> TruthsApp(cp.truths, name, enabled, vm)
            11 -> MysteryApp(cp.mystery, name, enabled, current.uploading, vm)
            12 -> MastermindApp(cp.mastermind, name, enabled, vm)
            13 -> BattleshipApp(cp.battleship, name, enabled, vm)
            14 -> HangmanApp(cp.hangman, name, enabled, vm)
            15 -> MotusApp(cp.motus, name, enabled, vm)
        }
    }
}
