package com.lo.couple.ui

import androidx.compose.runtime.Composer

import com.lo.couple.AppViewModel
import com.lo.couple.Couple
import com.lo.couple.Me
import com.lo.couple.Partner
import com.lo.couple.UiState

class GamePageContent(val state: UiState, val me: Me, val partner: Partner, val couple: Couple, val model: AppViewModel, val index: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Casts the two arguments to the Composer and Int that composeGamePage expects; other types
     * throw ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return composeGamePage(state, me, partner, couple, model, index, composer as Composer, changed as Int)
    }
}
