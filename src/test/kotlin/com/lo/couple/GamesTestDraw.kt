/*
 * Covers the drawing games and the shared pixel grid. Strokes are made by a swipe on a tagged
 * canvas, and partner-side drawings are sent as lists of coordinates through the partner Api. The
 * tests pass once the partner's stored state, or the app's texts, show the expected outcome.
 */
package com.lo.couple

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Test

class GamesTestDraw : GamesTestBase() {
    /**
     * Waits for the tagged surface to exist, then swipes 90 px right and 40 px down from its
     * centre over 300 ms, which gives one stroke of several points.
     */
    private fun draw(tag: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(tag).performScrollTo().performTouchInput { swipe(center, center + Offset(90f, 40f), 300) }
    }

    @Test fun canvasStrokeReachesPartner() {
        open(R.string.app_canvas); draw("canvas")
        // Passes once the partner holds a stroke that is not its own with at least 4 points, so a
        // stroke cut down to a single segment would fail.
        rule.waitUntil(20_000) { p { canvas() }.strokes.any { !it.mine && it.points.size >= 4 } }
    }

    @Test fun guessTheDrawing() {
        // The partner sets the word and a drawing of one stroke before the app opens the game, so
        // it appears at once.
        p { newGuess("Chat", listOf(listOf(0.1f, 0.1f, 0.5f, 0.5f))) }
        open(R.string.app_guess)
        // One wrong word, then the right word in another case; the solved text expects 2 tries.
        for (w in listOf("chien", "chat")) {
            rule.onNodeWithText(s(R.string.guess_try)).performTextInput(w); tap(s(R.string.guess_submit))
        }
        see(s(R.string.guess_solved_word, "Chat", 2))
    }

    @Test fun hiddenDrawingRevealsBothHalves() {
        open(R.string.app_hidden); tap(s(R.string.hidden_new))
        draw("pad"); tap(s(R.string.hidden_submit))
        see(s(R.string.hidden_waiting, "Léa")); p { submitHidden(listOf(listOf(0.2f, 0.2f, 0.8f, 0.8f))) }
        see(s(R.string.hidden_reveal))
        // The bottom half exists only after the reveal, so its presence shows that both halves
        // were combined.
        rule.onNodeWithTag("hiddenBottom").assertExists()
    }

    @Test fun pixelDuringTheWaitIsRefused() {
        open(R.string.app_pixels); cell(17)
        // The first pixel is stored as '1' in the partner's view of the grid.
        rule.waitUntil(20_000) { couple().pixels.grid[17] == '1' }
        // The wait text is formatted with a NUL placeholder and cut at it, leaving the fixed
        // prefix that matches whatever remaining time is shown.
        see(s(R.string.pixel_wait, "\u0000").substringBefore("\u0000"))
        idle(); cell(18)
        see(s(R.string.err_pixel_wait))
        // The refused pixel stays '0' on the server, not just hidden in the app.
        assertEquals('0', couple().pixels.grid[18])
    }
}
