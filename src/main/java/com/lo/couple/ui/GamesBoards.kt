package com.lo.couple.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.AppViewModel
import com.lo.couple.DamesGame
import com.lo.couple.DotsGame
import com.lo.couple.Game
import com.lo.couple.R

/** Bandeau commun : gagné, perdu, nul, à toi, à l'autre. `mine` est ma marque (X, A, b…). */
@Composable
private fun TurnBanner(winner: String?, mine: Char, myTurn: Boolean, partnerName: String, myTurnText: Int) = when {
    winner == "draw" -> StatusBanner(stringResource(R.string.ttt_draw), StatusKind.NEUTRAL)
    winner == mine.toString() -> StatusBanner(stringResource(R.string.ttt_won), StatusKind.WON)
    winner != null -> StatusBanner(stringResource(R.string.ttt_lost, partnerName), StatusKind.LOST)
    myTurn -> StatusBanner(stringResource(myTurnText), StatusKind.MY_TURN)
    else -> StatusBanner(stringResource(R.string.ttt_their_turn, deName(partnerName)), StatusKind.WAITING)
}

/** Grille de cases carrées ; chaque case porte l'étiquette de test "cell<i>". */
@Composable
internal fun CellGrid(cols: Int, rows: Int, onTap: ((Int) -> Unit)?, cell: @Composable BoxScope.(Int) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        for (r in 0 until rows) Row {
            for (c in 0 until cols) {
                val i = r * cols + c
                Box(
                    Modifier.weight(1f).aspectRatio(1f)
                        .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                        .clickable(enabled = onTap != null) { onTap?.invoke(i) }
                        .testTag("cell$i"),
                    contentAlignment = Alignment.Center,
                ) { cell(i) }
            }
        }
    }
}

@Composable
private fun Disc(color: Color, king: Boolean = false) = Box(
    Modifier.fillMaxSize().padding(4.dp).background(color, CircleShape)
        .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
    contentAlignment = Alignment.Center,
) { if (king) Text("♛", color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.Bold) }

@Composable
private fun NewButton(started: Boolean, start: Int, enabled: Boolean, onClick: () -> Unit) =
    OutlinedButton(onClick = onClick, enabled = enabled) {
        Text(stringResource(if (started) R.string.ttt_new else start))
    }

// ---- Morpion ----------------------------------------------------------------------------

@Composable
fun TicTacToeApp(game: Game?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    if (game != null) {
        TurnBanner(game.winner, game.myMark, game.myTurn, partnerName, R.string.ttt_my_turn)
        val canPlay = enabled && game.myTurn
        CellGrid(3, 3, if (canPlay) { i -> if (game.board[i] == '.') vm.playMove(i) } else null) { i ->
            val m = game.board[i]
            if (m != '.') Text(
                m.toString(), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold,
                color = if (m == game.myMark) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
            )
        }
    }
    NewButton(game != null, R.string.ttt_start, enabled, vm::newGame)
}

// ---- Puissance 4 (7 colonnes × 6 rangées, rangée 0 en haut) ------------------------------

@Composable
fun Connect4App(game: Game?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    if (game != null) {
        TurnBanner(game.winner, game.myMark, game.myTurn, partnerName, R.string.c4_my_turn)
        CellGrid(7, 6, if (enabled && game.myTurn) { i -> if (game.board[i % 7] == '.') vm.playConnect4(i % 7) } else null) { i ->
            val m = game.board[i]
            if (m != '.') Disc(if (m == game.myMark) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary)
        }
    }
    NewButton(game != null, R.string.ttt_start, enabled, vm::newConnect4)
}

// ---- Pipopipette (4×4 boîtes ; arêtes 0–19 horizontales, 20–39 verticales) ---------------

@Composable
fun DotsApp(game: DotsGame?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    if (game != null) {
        TurnBanner(game.winner, game.myLetter, game.myTurn, partnerName, R.string.dots_my_turn)
        Text(stringResource(R.string.dots_boxes, game.mine, partnerName, game.theirs))
        val mineColor = MaterialTheme.colorScheme.primary
        val theirColor = MaterialTheme.colorScheme.secondary
        fun owner(ch: Char) = if (ch == game.myLetter) mineColor else theirColor
        Column(Modifier.fillMaxWidth().aspectRatio(1f)) {
            for (r in 0..8) Row(if (r % 2 == 0) Modifier.height(14.dp) else Modifier.weight(1f)) {
                for (c in 0..8) {
                    val m = if (c % 2 == 0) Modifier.width(14.dp).fillMaxSize() else Modifier.weight(1f).fillMaxSize()
                    when {
                        r % 2 == 0 && c % 2 == 0 -> Box(m.padding(3.dp).background(MaterialTheme.colorScheme.onSurface, CircleShape))
                        r % 2 == 1 && c % 2 == 1 -> {
                            val b = game.boxes[(r / 2) * 4 + c / 2]
                            Box(m.background(if (b == '.') Color.Transparent else owner(b).copy(alpha = 0.4f)))
                        }
                        else -> {
                            val e = if (r % 2 == 0) (r / 2) * 4 + c / 2 else 20 + (r / 2) * 5 + c / 2
                            val v = game.edges[e]
                            Box(
                                m.testTag("edge$e").clickable(enabled = enabled && game.myTurn && v == '.') { vm.playDots(e) }
                                    .padding(4.dp).background(if (v == '.') MaterialTheme.colorScheme.surfaceVariant else owner(v)),
                            )
                        }
                    }
                }
            }
        }
    }
    NewButton(game != null, R.string.dots_start, enabled, vm::newDots)
}

// ---- Dames anglaises (8×8, rangée 0 en haut ; b/w pions, B/W dames) -----------------------

@Composable
fun DamesApp(game: DamesGame?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    var selected by remember { mutableStateOf<Int?>(null) }
    if (game != null) {
        TurnBanner(game.winner, game.mySide, game.myTurn, partnerName, R.string.dames_my_turn)
        Text(stringResource(R.string.dames_sides, stringResource(if (game.mySide == 'w') R.string.dames_white else R.string.dames_black)))
        if (game.chain != null) Text(stringResource(R.string.dames_chain), color = MaterialTheme.colorScheme.primary)
        else if (game.myTurn && game.moves.any { it.captured }) Text(stringResource(R.string.dames_must_capture), color = MaterialTheme.colorScheme.primary)
        val from = game.chain ?: selected
        val targets = game.moves.filter { it.from == from }.map { it.to }
        // Les noirs voient le plateau retourné : leurs pions en bas.
        val flip = game.mySide == 'b'
        CellGrid(8, 8, if (enabled && game.myTurn) { d ->
            val i = if (flip) 63 - d else d
            when {
                i in targets -> { vm.playDames(from!!, i); selected = null }
                game.moves.any { it.from == i } -> selected = i
                else -> selected = null
            }
        } else null) { d ->
            val i = if (flip) 63 - d else d
            val dark = (i / 8 + i % 8) % 2 == 1
            Box(
                Modifier.fillMaxSize().background(
                    when {
                        i == from || i in targets -> MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
                        dark -> Color(0xFF8B6B4E)
                        else -> Color(0xFFEBD9C0)
                    },
                ),
            ) {
                val p = game.board[i]
                if (p != '.') Disc(if (p.lowercaseChar() == 'w') Color.White else Color(0xFF222222), p.isUpperCase())
            }
        }
    }
    NewButton(game != null, R.string.dames_start, enabled) { selected = null; vm.newDames() }
}
