/*
 * Renders three two-player games in Compose: a 10×10 battleship game, a hangman game and a Motus
 * word game. Each public entry composable receives the current game state, the partner's name, an
 * enabled flag and the AppViewModel, and sends every move through a vm call. BattleshipApp and
 * HangmanApp switch between a creation view and a play view, with a local creating flag that can
 * reopen creation after a finished game. Battleship cells are indexed row * 10 + col, and shots
 * come as a string with one character per cell. Local drafts are held in remember or
 * rememberSaveable state and reset after each send.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.lo.couple.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lo.couple.AppViewModel
import com.lo.couple.Battleship
import com.lo.couple.Hangman
import com.lo.couple.Motus
import com.lo.couple.R
import java.text.Normalizer
import kotlin.random.Random

/**
 * Iterated in order to build the hangman keyboard, giving 26 letter keys.
 */
private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

// ---- Bataille navale --------------------------------------------------------------------

private const val SEA = 10
/**
 * Ship lengths, placed by randomFleet in this order and covering 17 cells in total.
 */
private val FLEET = listOf(5, 4, 3, 3, 2)

/** Randomly places the five ships, each as a list of cell indices. */
private fun randomFleet(): List<List<Int>> {
    // Every cell index already used by a placed ship. Candidates that overlap it are rejected, but
    // ships may still touch side by side.
    val taken = mutableSetOf<Int>()
    val ships = mutableListOf<List<Int>>()
    for (size in FLEET) {
        // Retries random positions until the ship overlaps nothing already placed. There is no
        // attempt limit, so the loop relies on the 100-cell sea always having room for the
        // remaining ships.
        while (true) {
            val horizontal = Random.nextBoolean()
            // Bounds the start so the whole ship stays inside the sea. A vertical ship of size 5
            // draws its row from nextInt(6), so rows 0..5 are possible and its last cell is at row
            // 9 at most.
            val row = Random.nextInt(if (horizontal) SEA else SEA - size + 1)
            val col = Random.nextInt(if (horizontal) SEA - size + 1 else SEA)
            // A horizontal ship of size 3 at row 2, col 3 gets cells 23, 24 and 25. A vertical one
            // at the same start gets 23, 33 and 43.
            val cells = List(size) { i ->
                if (horizontal) row * SEA + col + i else (row + i) * SEA + col
            }
            if (cells.none { it in taken }) {
                taken += cells
                ships += cells
                break
            }
        }
    }
    // One cell list per FLEET entry, in FLEET order.
    return ships
}

/**
 * The placement view is shown in three cases: when there is no game, when a finished game is being
 * replaced, or when the partner has started a game and our fleet is not placed yet. In that view,
 * a random draft fleet is sent either as our reply or as a new game. Otherwise the view shows the
 * enemy sea, where we shoot, above our own sea.
 */
@Composable
fun BattleshipApp(game: Battleship?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Uses plain remember, so a recreated composition draws a fresh random fleet. The creating
    // flag below survives recreation because it uses rememberSaveable.
    var draft by remember { mutableStateOf(randomFleet()) }
    var creating by rememberSaveable { mutableStateOf(false) }
    // A finished game with creating still false falls through to the play view so the result stays
    // visible.
    val placing = game == null ||
        (game.phase == "over" && creating) ||
        (game.phase == "placing" && !game.myPlaced)

    if (placing) {
        // True only when the partner started the game and we still have to place our fleet. When
        // false, the button starts a brand-new game instead.
        val replying = game != null && game.phase == "placing"
        StatusBanner(if (replying) stringResource(R.string.bs_place_yours, partnerName)
        else stringResource(R.string.app_battleship), StatusKind.MY_TURN)
        if (!replying) {
            Text(stringResource(R.string.bs_intro, partnerName), color = mutedColor, style = MaterialTheme.typography.bodySmall)
        }
        // An all-'.' string of 100 cells draws no shot marks. A null onTap makes the preview grid
        // non-interactive.
        SeaGrid(ships = draft, shots = ".".repeat(100), sunk = emptyList(), showShips = true, enemy = false, onTap = null)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { draft = randomFleet() }) { Text(stringResource(R.string.bs_shuffle)) }
            // Clears creating and draws a new draft after sending, so the next placement starts
            // from a fresh fleet.
            Button(
                onClick = {
                    if (replying) vm.placeBattleship(draft) else vm.newBattleship(draft)
                    creating = false
                    draft = randomFleet()
                },
                enabled = enabled,
            ) { Text(stringResource(if (replying) R.string.bs_place else R.string.bs_start)) }
            // Offered only when a finished game exists to return to.
            if (game != null && game.phase == "over") {
                // Leave creation and return to the finished game.
                TextButton(onClick = { creating = false }) { Text(stringResource(R.string.back)) }
            }
        }
        // Stops here so the play view below is never composed during placement.
        return
    }

    // Reached only with a non-null game, because placing is true whenever game is null.
    val over = game!!.phase == "over"
    // Still waiting for our partner to place their fleet.
    if (game.phase == "placing") {
        StatusBanner(stringResource(R.string.bs_waiting_fleet, deName(partnerName)), StatusKind.WAITING)
        Text(stringResource(R.string.bs_my_grid), fontWeight = FontWeight.SemiBold)
        // Shows our own fleet with the partner's shots already received while we wait.
        SeaGrid(ships = game.myShips, shots = game.shotsOnMe, sunk = game.sunkOnMe, showShips = true, enemy = false, onTap = null)
        return
    }
    when {
        // Any winner value other than "me" in a finished game is shown as a loss.
        over && game.winner == "me" -> StatusBanner(stringResource(R.string.bs_won), StatusKind.WON)
        over -> StatusBanner(stringResource(R.string.bs_lost, partnerName), StatusKind.LOST)
        game.myTurn -> StatusBanner(stringResource(R.string.bs_my_turn), StatusKind.MY_TURN)
        else -> StatusBanner(stringResource(R.string.ttt_their_turn, deName(partnerName)), StatusKind.WAITING)
    }
    // Shows how many ships we have sunk against how many of ours are sunk.
    Text(
        stringResource(R.string.bs_sunk, game.sunkByMe.size, partnerName, game.sunkOnMe.size),
        color = mutedColor, style = MaterialTheme.typography.bodySmall,
    )

    // Their sea: your shots land here.
    Text(stringResource(if (over) R.string.bs_enemy_grid_over else R.string.bs_enemy_grid), fontWeight = FontWeight.SemiBold)
    // During play only the ships we have sunk are revealed on the enemy grid; the partner's whole
    // fleet appears once the game is over.
    SeaGrid(
        ships = if (over) game.theirShips else game.sunkByMe,
        shots = game.myShots, sunk = game.sunkByMe, showShips = true, enemy = true,
        onTap = if (enabled && game.myTurn && !over) {
            { i -> if (game.myShots[i] == '.') vm.shootBattleship(i) }
        } else {
            // A null handler makes SeaGrid skip tap detection entirely, so the enemy grid cannot
            // be tapped off-turn, while disabled or after the game ends.
            null
        },
    )
    Text(stringResource(R.string.bs_my_grid), fontWeight = FontWeight.SemiBold)
    SeaGrid(ships = game.myShips, shots = game.shotsOnMe, sunk = game.sunkOnMe, showShips = true, enemy = false, onTap = null)

    // Setting creating makes placing true on the next composition, since the phase is "over".
    if (over) {
        OutlinedButton(onClick = { creating = true }, enabled = enabled) { Text(stringResource(R.string.ttt_new)) }
    }
}

/** A 10×10 sea: grid lines, shown ships, shot marks drawn from the one-per-cell string. */
@Composable
private fun SeaGrid(
    ships: List<List<Int>>,
    shots: String,
    sunk: List<List<Int>>,
    showShips: Boolean,
    enemy: Boolean = false,
    onTap: ((Int) -> Unit)?,
) {
    // Colors are read from the theme outside the Canvas lambda, because MaterialTheme is only
    // readable in composable scope.
    val water = MaterialTheme.colorScheme.surface
    val grid = MaterialTheme.colorScheme.outlineVariant
    val shipColor = if (enemy) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary
    val sunkFill = MaterialTheme.colorScheme.onSurface
    val hitColor = MaterialTheme.colorScheme.error
    val missColor = MaterialTheme.colorScheme.onSurfaceVariant
    // A flat set of every sunk cell, used to decide per ship whether all its cells are sunk.
    val sunkCells = sunk.flatten().toSet()
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(MaterialTheme.shapes.medium)
            .background(water)
            .pointerInput(onTap, shots) {
                // With no handler, no gesture detection is installed at all.
                if (onTap == null) return@pointerInput
                detectTapGestures { o ->
                    val cell = size.width / SEA.toFloat()
                    // Maps the tap to a cell and clamps it to 0..9. With a 300 px width, each cell
                    // is 30 px, so a tap at (95, 40) gives c = 3 and r = 1, which is index 13.
                    val c = (o.x / cell).toInt().coerceIn(0, SEA - 1)
                    val r = (o.y / cell).toInt().coerceIn(0, SEA - 1)
                    onTap(r * SEA + c)
                }
            },
    ) {
        // The cell size comes from the width alone; aspectRatio(1f) keeps the canvas square, so
        // rows match columns.
        val cell = size.width / SEA
        // The inclusive range draws 11 lines each way, outer borders included.
        for (i in 0..SEA) {
            drawLine(grid, Offset(cell * i, 0f), Offset(cell * i, size.height), 1.dp.toPx())
            drawLine(grid, Offset(0f, cell * i), Offset(size.width, cell * i), 1.dp.toPx())
        }
        if (showShips) {
            for (ship in ships) {
                // A ship counts as sunk only when every one of its cells is in the sunk set.
                val isSunk = ship.all { it in sunkCells }
                val rows = ship.map { it / SEA }
                val cols = ship.map { it % SEA }
                // Draws the ship as one rounded rectangle over the bounding box of its cells,
                // inset by 12% of a cell on each side. With 30 px cells, a horizontal ship on
                // columns 2..4 gets left 63.6 and width 82.8.
                val left = cols.min() * cell + cell * 0.12f
                val top = rows.min() * cell + cell * 0.12f
                val w = (cols.max() - cols.min() + 1) * cell - cell * 0.24f
                val h = (rows.max() - rows.min() + 1) * cell - cell * 0.24f
                // Sunk ships are filled opaque; afloat ships use a translucent ship color.
                drawRoundRect(
                    if (isSunk) sunkFill else shipColor.copy(alpha = 0.55f),
                    Offset(left, top), Size(w, h), CornerRadius(cell * 0.4f),
                )
            }
        }
        // One character per cell: '.' draws nothing, 'o' draws a miss dot, and any other character
        // draws a hit cross.
        for (i in shots.indices) {
            val m = shots[i]
            if (m == '.') continue
            // The center of cell i, using column i % 10 and row i / 10.
            val c = Offset(cell * (i % SEA + 0.5f), cell * (i / SEA + 0.5f))
            if (m == 'o') {
                drawCircle(missColor, cell * 0.12f, c)
            } else {
                val r = cell * 0.28f
                drawLine(hitColor, c + Offset(-r, -r), c + Offset(r, r), 3.dp.toPx(), cap = StrokeCap.Round)
                drawLine(hitColor, c + Offset(-r, r), c + Offset(r, -r), 3.dp.toPx(), cap = StrokeCap.Round)
            }
        }
    }
}

// ---- Pendu -----------------------------------------------------------------------------

/** The word's letters without accents, upper-cased, A–Z only. */
private fun baseLetters(word: String): Set<Char> =
    Normalizer.normalize(word, Normalizer.Form.NFD)
        .uppercase().filter { it in 'A'..'Z' }.toSet()

/**
 * Shows the creation form when there is no game, or when a finished game is being replaced;
 * otherwise it shows the play view. game.mine marks us as the word's creator, who watches while
 * the partner guesses, so the win and loss banners are inverted for the creator.
 */
@Composable
fun HangmanApp(game: Hangman?, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    // The word and hint are saveable, so typed text survives recreation. Input is capped at 30 and
    // 60 characters.
    var word by rememberSaveable { mutableStateOf("") }
    var helpText by rememberSaveable { mutableStateOf("") }
    var creating by rememberSaveable { mutableStateOf(false) }

    if (game == null || (game.over && creating)) {
        StatusBanner(stringResource(R.string.hm_create, partnerName), StatusKind.MY_TURN)
        OutlinedTextField(
            value = word, onValueChange = { word = it.take(30) },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.hm_word)) },
        )
        OutlinedTextField(
            value = helpText, onValueChange = { helpText = it.take(60) },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.hm_hint)) },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Enabled only when the word has at least two distinct letters after accent stripping.
            // "Été" gives {E, T} and can be sent, while "aa" gives {A} and cannot.
            Button(
                onClick = {
                    vm.newHangman(word, helpText)
                    word = ""; helpText = ""; creating = false
                },
                enabled = enabled && baseLetters(word).size >= 2,
            ) { Text(stringResource(R.string.hm_send)) }
            // Without an existing game there is nothing to go back to, so the button is hidden.
            if (game != null) {
                // Back out without sending anything: keep the finished game.
                TextButton(onClick = { creating = false }) { Text(stringResource(R.string.back)) }
            }
        }
        return
    }

    when {
        // A solved word is the guesser's win: the creator sees it as LOST, the guesser as WON. The
        // banner shows the word, or the mask when the word is null.
        game.over && game.solved -> StatusBanner(
            if (game.mine) stringResource(R.string.hm_partner_won, partnerName, game.word ?: game.mask)
            else stringResource(R.string.hm_won, game.word ?: game.mask),
            if (game.mine) StatusKind.LOST else StatusKind.WON,
        )
        game.over -> StatusBanner(
            if (game.mine) stringResource(R.string.hm_partner_lost, partnerName, game.word ?: game.mask)
            else stringResource(R.string.hm_lost, game.word ?: game.mask),
            if (game.mine) StatusKind.WON else StatusKind.LOST,
        )
        // The creator of a game still in progress only waits, and sees the partner's wrong count
        // against the limit.
        game.mine -> StatusBanner(stringResource(R.string.hm_waiting, partnerName, game.wrong, game.maxWrong), StatusKind.WAITING)
        else -> StatusBanner(stringResource(R.string.hm_your_turn, partnerName), StatusKind.MY_TURN)
    }

    // The gallows drawing follows the wrong-guess count scaled to maxWrong.
    Gallows(wrong = game.wrong, maxWrong = game.maxWrong)

    // The word as spaced letters: the mask while hidden, the word once revealed.
    val masked = if (game.mine && !game.over) game.mask else (game.word ?: game.mask)
    // A space in the mask becomes two spaces before joining with single spaces, so gaps between
    // words come out wider. "AB C" is shown as "A B    C".
    Text(
        masked.map { if (it == ' ') "  " else it.toString() }.joinToString(" "),
        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold,
        letterSpacing = 2.sp,
    )
    // The word's creator also sees the word itself.
    if (game.mine && !game.over) {
        // The word itself, or the mask when the word is null, in guillemets under the spaced
        // letters.
        Text(
            "« " + (game.word ?: game.mask) + " »",
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
            color = mutedColor, style = MaterialTheme.typography.bodySmall,
        )
    }
    // The hint line appears only when the game has one.
    game.hint?.let {
        Text(stringResource(R.string.hm_hint_label, it), color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }
    // Repeats the wrong-guess count against maxWrong below the word.
    Text(stringResource(R.string.hm_errors, game.wrong, game.maxWrong), color = mutedColor, style = MaterialTheme.typography.bodySmall)

    // The alphabet: used letters shaded, fresh ones tappable.
    val canPlay = enabled && !game.mine && !game.over
    // The word's accent-free letters, or null when the word is not known on this side.
    val wordLetters = game.word?.let { baseLetters(it) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (ch in ALPHABET) {
            // A letter is used when it is in game.letters, whether it hit or missed.
            val used = ch in game.letters
            // When the word is unknown, a hit is decided by whether the letter appears in the
            // uppercased mask.
            val hit = used && (wordLetters?.contains(ch) ?: game.mask.uppercase().contains(ch))
            // Unused keys stay plain, hits get a tertiary tint and misses get surfaceVariant.
            val bg = when {
                !used -> MaterialTheme.colorScheme.surface
                hit -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.35f)
                else -> MaterialTheme.colorScheme.surfaceVariant
            }
            // A key is clickable only for the guesser, in an unfinished game, and when the letter
            // is unused, so the UI never sends the same letter twice.
            Box(
                Modifier
                    .size(38.dp)
                    .clip(MaterialTheme.shapes.small)
                    .background(bg)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small)
                    .clickable(enabled = canPlay && !used) { vm.hangmanLetter(ch) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    ch.toString(), fontWeight = FontWeight.Bold,
                    color = if (used && !hit) mutedColor else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }

    // Sets creating, which switches to the creation form on the next composition because the game
    // is over.
    if (game.over) {
        OutlinedButton(onClick = { creating = true }, enabled = enabled) { Text(stringResource(R.string.hm_new)) }
    }
}

/** The gallows: ground and post always, then up to eight parts in proportion to the wrong guesses. */
@Composable
private fun Gallows(wrong: Int, maxWrong: Int) {
    val ink = MaterialTheme.colorScheme.onSurface
    val wood = MaterialTheme.colorScheme.secondary
    // Scales the wrong guesses to eight drawing steps, rounding down. With 3 of 6 wrong guesses, 4
    // parts are drawn: beam, rope, head and body. With 1 of 10, 0.8 rounds down to 0.
    val parts = (wrong * 8f / maxWrong).toInt()
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(160.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // Stroke width is converted from dp, so the drawing keeps its weight across screen
        // densities.
        val sw = 4.dp.toPx()
        val w = size.width
        val h = size.height
        // The post stands at 30% of the width; the beam, rope and figure hang at 60%.
        val baseX = w * 0.30f
        fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Color) =
            drawLine(color, Offset(x1, y1), Offset(x2, y2), sw, cap = StrokeCap.Round)

        // Ground and post always; beam and rope come with the first mistakes.
        line(baseX - w * 0.12f, h * 0.9f, baseX + w * 0.12f, h * 0.9f, wood)
        line(baseX, h * 0.9f, baseX, h * 0.1f, wood)
        // Parts 1 and 2 are the beam and the rope, drawn in wood color.
        if (parts >= 1) line(baseX, h * 0.1f, w * 0.60f, h * 0.1f, wood)
        if (parts >= 2) line(w * 0.60f, h * 0.1f, w * 0.60f, h * 0.25f, wood)

        val headR = h * 0.09f
        // The head hangs just below the rope end, which is at 25% of the height.
        val headCenter = Offset(w * 0.60f, h * 0.25f + headR)
        if (parts >= 3) drawCircle(ink, headR, headCenter, style = Stroke(sw, cap = StrokeCap.Round))
        // The body runs from the bottom of the head down to the hip line at 68% of the height.
        val neck = headCenter.y + headR
        val hip = h * 0.68f
        if (parts >= 4) line(w * 0.60f, neck, w * 0.60f, hip, ink)
        // Both arms start 6% of the height below the neck and reach down to 55% of the height.
        if (parts >= 5) line(w * 0.60f, neck + h * 0.06f, w * 0.52f, h * 0.55f, ink)
        if (parts >= 6) line(w * 0.60f, neck + h * 0.06f, w * 0.68f, h * 0.55f, ink)
        // Parts 7 and 8 are the legs, from the hip out to 88% of the height.
        if (parts >= 7) line(w * 0.60f, hip, w * 0.53f, h * 0.88f, ink)
        if (parts >= 8) line(w * 0.60f, hip, w * 0.67f, h * 0.88f, ink)
    }
}

// ---- Motus -----------------------------------------------------------------------------

// Marks: 2 = well placed, 1 = elsewhere in the word, anything else = absent.

@Composable
fun MotusApp(motus: Motus, partnerName: String, enabled: Boolean, vm: AppViewModel) {
    // The muted color is reused for the hint, the legend, the waiting note and the partner line.
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Keyed on the first letter, so a new word with a different first letter resets the draft. The
    // draft always begins with that letter.
    var draft by rememberSaveable(motus.first) { mutableStateOf(motus.first.toString()) }
    // Guessing is possible only while enabled and before our own game is done.
    val canGuess = enabled && !motus.myDone

    // A final result takes precedence over our own progress. Otherwise we see our solved or failed
    // state, or the tries left, such as 6 tries with 2 guesses showing 4.
    when {
        motus.result == "me" -> StatusBanner(stringResource(R.string.motus_win), StatusKind.WON)
        motus.result == "partner" -> StatusBanner(stringResource(R.string.motus_lose, partnerName), StatusKind.LOST)
        motus.result == "draw" -> StatusBanner(stringResource(R.string.motus_draw), StatusKind.NEUTRAL)
        motus.mySolved -> StatusBanner(stringResource(R.string.motus_solved, motus.myGuesses.size), StatusKind.WON)
        // Shows "?" when no answer is provided.
        motus.myDone -> StatusBanner(stringResource(R.string.motus_failed, motus.answer ?: "?"), StatusKind.LOST)
        else -> StatusBanner(stringResource(R.string.motus_my_turn, motus.tries - motus.myGuesses.size), StatusKind.MY_TURN)
    }
    Text(stringResource(R.string.motus_hint), color = mutedColor, style = MaterialTheme.typography.bodySmall)

    // My grid: one row per try — letters with colored marks, then the live draft row.
    val correctColor = MaterialTheme.colorScheme.primary       // well placed
    // The fixed yellow fill for the dot that marks a letter found elsewhere in the word.
    val presentColor = Color(0xFFF6C945) // yellow — elsewhere
    val absentColor = MaterialTheme.colorScheme.surface
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // One row per allowed try: past guesses first, then the draft row at index myGuesses.size,
        // then empty rows.
        for (row in 0 until motus.tries) {
            val guess = motus.myGuesses.getOrNull(row)
            // The draft row is shown only while we can still play.
            val isDraftRow = guess == null && row == motus.myGuesses.size && !motus.myDone
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (col in 0 until motus.length) {
                    // Both are null on the draft row and on empty rows, so those cells get no
                    // color.
                    val mark: Int? = guess?.marks?.getOrNull(col)
                    // Past rows show the guessed letter; the draft row shows what is typed; later
                    // rows stay blank.
                    val letter: Char? = guess?.guess?.getOrNull(col)
                        ?: if (isDraftRow) draft.getOrNull(col) else null
                    // Only mark 2 fills the cell; mark 1 is drawn as a circle behind the letter
                    // instead.
                    val bg = when (mark) {
                        2 -> correctColor
                        else -> absentColor
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(MaterialTheme.shapes.small)
                            .background(bg)
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (mark == 1) {
                            Box(Modifier.size(26.dp).background(presentColor, CircleShape))
                        }
                        letter?.let {
                            // onPrimary text is used on primary-filled cells, onSurface elsewhere.
                            Text(
                                it.toString(),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.ExtraBold,
                                color = if (mark == 2) MaterialTheme.colorScheme.onPrimary
                                else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            }
        }
    }
    Text(stringResource(R.string.motus_legend), color = mutedColor, style = MaterialTheme.typography.bodySmall)

    // The draft field: accents stripped, A–Z only, always starting with the given first letter.
    if (!motus.myDone) {
        // Strips accents, uppercases and keeps only A–Z, cut to the word length, then forces the
        // first letter. With first 'M' and length 5, "péché" becomes "PECHE", which does not start
        // with M, so it is replaced by "M" + "ECHE" = "MECHE". Empty input gives "M".
        OutlinedTextField(
            value = draft,
            onValueChange = { value ->
                val letters = Normalizer.normalize(value, Normalizer.Form.NFD)
                    .uppercase().filter { it in 'A'..'Z' }
                val clean = letters.take(motus.length)
                draft = if (clean.startsWith(motus.first)) clean
                else motus.first + clean.drop(if (clean.isEmpty()) 0 else 1).take(motus.length - 1)
            },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.motus_guess, motus.first)) },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
            ),
        )
        // Enabled only for a full-length draft. After sending, the draft resets to the first
        // letter alone.
        Button(
            onClick = { vm.tryMotus(draft); draft = motus.first.toString() },
            enabled = canGuess && draft.length == motus.length,
        ) { Text(stringResource(R.string.motus_submit)) }
    } else if (motus.result == null) {
        // Shown once our own game is done but no overall result is set yet.
        Text(stringResource(R.string.motus_tomorrow), color = mutedColor, style = MaterialTheme.typography.bodySmall)
    }

    // Where your partner is — attempts only, never their words or letters.
    val paLine = when {
        // Checked in order: partner solved, partner failed, partner still playing with at least
        // one try, then partner not started. Only try counts are shown, never the partner's words.
        motus.partnerSolved -> stringResource(R.string.motus_partner_done, partnerName, motus.partnerTries)
        motus.partnerDone -> stringResource(R.string.motus_partner_failed, partnerName)
        motus.partnerTries > 0 -> stringResource(R.string.motus_partner_playing, partnerName, motus.partnerTries)
        else -> stringResource(R.string.motus_partner_not_started, partnerName)
    }
    Text(paLine, color = mutedColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
}
