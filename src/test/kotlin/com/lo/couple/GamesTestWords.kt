/*
 * Plays the word and code games: either the partner plays first through the Api and the app
 * answers, or the app sets a secret and the partner guesses. The expected state is read straight
 * from the partner's couple record, so the tests do not depend on which word or question the
 * server picks.
 */
package com.lo.couple

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class GamesTestWords : GamesTestBase() {
    @Test fun wouldYouRatherSameChoice() {
        // The first option's text is both what the app taps and what the matching text must
        // contain.
        val a = couple().wyr.a
        p { answerWyr("a") }
        open(R.string.app_wyr); tap(a)
        see(s(R.string.wyr_same, "Léa", a))
    }

    @Test fun truthsPartnerMissesTheLie() {
        open(R.string.app_truths)
        listOf("J'ai un chat", "J'aime le thé", "J'ai vu la Lune").forEachIndexed { i, t ->
            rule.onNodeWithText(s(R.string.truths_statement, i + 1)).performTextInput(t)
        }
        // Selects the third radio button, while the partner's guess below picks index 0, so the
        // partner misses.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performClick()
        tap(s(R.string.truths_send))
        see(s(R.string.status_waiting_for, "Léa")); p { guessTruths(0) }
        see(s(R.string.truths_partner_missed, "Léa"))
    }

    @Test fun mastermindShowsTheMarks() {
        open(R.string.app_mastermind)
        rule.onNodeWithText(s(R.string.mm_code)).performTextInput("1234"); tap(s(R.string.mm_send))
        see(s(R.string.mm_waiting, "Léa")); p { tryMastermind("1243") }
        // For code 1234 and guess 1243, the 1 and 2 are in place (●●) and the 3 and 4 are present
        // but swapped (○○).
        see("●●○○")
        p { tryMastermind("1234") }
        // Solved on the second try, which gives the count of 2.
        see(s(R.string.mm_partner_solved, "Léa", 2))
    }

    @Test fun hangmanPartnerHangs() {
        open(R.string.app_hangman)
        rule.onNodeWithText(s(R.string.hm_word)).performTextInput("Abri"); tap(s(R.string.hm_send))
        // The waiting text starts at 0 of 6 misses; none of the six letters is in the word, which
        // uses up every miss.
        see(s(R.string.hm_waiting, "Léa", 0, 6)); p { "ZXWVUT".forEach { hangmanLetter(it) } }
        see(s(R.string.hm_partner_lost, "Léa", "Abri"))
    }

    @Test fun motusWinAfterPartnerFails() {
        val first = couple().motus.first
        // Six wrong tries by the partner end the round, and only then is the answer readable as
        // non-null.
        repeat(6) { p { tryMotus("${first}ZZZZZ") } }
        val word = couple().motus.answer!!
        open(R.string.app_motus)
        // Replacement rather than input, so whatever the field already holds is overwritten by the
        // full answer.
        rule.onNodeWithText(s(R.string.motus_guess, first)).performTextReplacement(word)
        tap(s(R.string.motus_submit))
        see(s(R.string.motus_win))
    }
}
