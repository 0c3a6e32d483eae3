/*
 * Plays each board game of the Games tab end to end, with the app on one side and the partner's
 * Api driven directly from the test. GamesTestBase's rule chain pairs a fresh partner before the
 * compose rule launches MainActivity, so every test starts already paired. Its helpers wait up to
 * 20 s for a text, for the view model to stop being busy, or for an enabled node before tapping
 * it. The `p` helper runs partner calls blocking on the test thread. Each test loops: wait for the
 * app's turn text, tap, wait for the partner's turn text, play the partner's move, then check the
 * result text.
 */
package com.lo.couple

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.lo.couple.ui.FullScreenPage
import com.lo.couple.ui.deName
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app paired with Léa (the partner's Api), on a tall screen; helpers to play through the Games tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
abstract class GamesTestBase {
    /**
     * Assigned in the outer rule's before(), so it can be read only once a test is running, not
     * from field initializers.
     */
    lateinit var partner: Api
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule runs before the compose rule starts the activity, so the pairing and the
     * closed full-screen page are in place before MainActivity launches.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { FullScreenPage.close(); partner = TestServer.pairWith("Léa").second }
    }).around(rule)

    fun s(id: Int, vararg a: Any): String = rule.activity.getString(id, *a)
    val theirTurn get() = s(R.string.ttt_their_turn, deName("Léa"))
    /**
     * Matches by substring, so a formatted text shown inside a longer one still counts; the wait
     * throws once 20 s pass with no match.
     */
    fun see(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun idle() = rule.waitUntil(20_000) { !rule.activity.vm.state.value.busy }
    /**
     * Waits for an enabled match and clicks the first one; a disabled copy of the same node is
     * never chosen.
     */
    fun tap(m: SemanticsMatcher) {
        rule.waitUntil(20_000) { rule.onAllNodes(m and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodes(m and isEnabled()).onFirst()
        // The scroll fails when the node has no scrollable parent, and runCatching ignores that so
        // the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    fun tap(text: String) = tap(hasText(text) and hasClickAction())
    fun cell(i: Int) = tap(hasTestTag("cell$i"))
    fun open(title: Int) { tap(s(R.string.tab_games)); tap(s(title)) }
    fun <T> p(block: suspend Api.() -> T): T = runBlocking { partner.block() }
    fun couple() = p { me(true).couple!! }
}

class GamesTest : GamesTestBase() {
    @Test fun ticTacToeWin() {
        open(R.string.ttt_title); tap(s(R.string.ttt_start))
        // The app plays 0 and then 1 while the partner answers 3 and then 4; after the loop the
        // app's cell 2 is expected to win before the partner completes anything.
        for ((mine, theirs) in listOf(0 to 3, 1 to 4)) { see(s(R.string.ttt_my_turn)); cell(mine); see(theirTurn); p { playMove(theirs) } }
        see(s(R.string.ttt_my_turn)); cell(2)
        see(s(R.string.ttt_won))
    }

    @Test fun connect4Win() {
        open(R.string.app_connect4); tap(s(R.string.ttt_start))
        // The app drops into column 0 and the partner into column 1, three times each; the fourth
        // drop in column 0 is expected to win.
        repeat(3) { see(s(R.string.c4_my_turn)); cell(0); see(theirTurn); p { playConnect4(1) } }
        see(s(R.string.c4_my_turn)); cell(0)
        see(s(R.string.ttt_won))
    }

    @Test fun dotsClosesABox() {
        open(R.string.app_dots); tap(s(R.string.dots_start))
        // The app draws edges 0, 4 and 20 and the partner answers 39, 38 and 37; edge 21 is then
        // expected to close one box for the app, giving the 1 to 0 score text.
        for ((e, t) in listOf(0 to 39, 4 to 38, 20 to 37)) { tap(hasTestTag("edge$e")); see(theirTurn); p { playDots(t) } }
        tap(hasTestTag("edge21"))
        see(s(R.string.dots_boxes, 1, "Léa", 0))
    }

    @Test fun damesMustCapture() {
        // Black (the app) sees its board turned: square i shows as cell 63 - i.
        open(R.string.app_dames); tap(s(R.string.dames_start))
        // Moves the app's piece from square 21 to square 28, each converted to its on-screen cell.
        cell(63 - 21); cell(63 - 28)
        // The partner moves 46 to 37, next to the app's piece on 28, which leaves the app a
        // capture.
        see(theirTurn); p { playDames(46, 37) }
        // The capture jumps from 28 to 46 over the partner's piece on 37.
        see(s(R.string.dames_must_capture)); cell(63 - 28); cell(63 - 46)
        see(theirTurn)
        // After the capture the partner's board holds 'b' on 46, where the app's piece landed, and
        // '.' on 37, the emptied square.
        assertEquals("b.", couple().dames!!.board.let { "${it[46]}${it[37]}" })
    }

    @Test fun battleshipSinksAShip() {
        open(R.string.app_battleship); tap(s(R.string.bs_start))
        see(s(R.string.bs_waiting_fleet, deName("Léa")))
        // The partner's fleet has ships of 5, 4, 3, 3 and 2 cells; the two-cell ship sits on 40
        // and 41.
        p { placeBattleship(listOf((0..4).toList(), (10..13).toList(), (20..22).toList(), (30..32).toList(), listOf(40, 41))) }
        // The partner's shot at 99 only passes the turn back; the app's two hits on 40 and 41 are
        // what sink the ship.
        shoot(40); see(theirTurn); p { shootBattleship(99) }; shoot(41)
        see(s(R.string.bs_sunk, 1, "Léa", 0))
    }

    /** Taps a cell of the enemy sea, the square drawn just under its label across the page's width. */
    private fun shoot(cell: Int) {
        // Waiting for idle keeps a refresh in progress from moving the grid between measuring and
        // clicking.
        see(s(R.string.bs_my_turn)); idle()
        val label = rule.onNodeWithText(s(R.string.bs_enemy_grid)).fetchSemanticsNode().boundsInRoot
        // Treats the grid as centred with the label's left margin on each side: a 360 px root with
        // the label at x = 20 gives a 320 px side.
        val side = rule.onRoot().fetchSemanticsNode().boundsInRoot.width - 2 * label.left
        val top = label.bottom + with(rule.density) { 10.dp.toPx() }
        // Clicks the centre of the cell: cell 41 is column 1 and row 4, so x = left + side × 1.5 /
        // 10 and y = top + side × 4.5 / 10.
        rule.onRoot().performTouchInput { click(Offset(label.left + side * (cell % 10 + .5f) / 10, top + side * (cell / 10 + .5f) / 10)) }
    }
}
