package com.lo.couple.ui

import androidx.compose.runtime.Composer

import com.lo.couple.AppViewModel
import com.lo.couple.Couple
import com.lo.couple.Me
import com.lo.couple.Partner
import com.lo.couple.UiState

class GamesKtExternalSyntheticLambda17(val state: UiState, val me: Me, val partner: Partner, val couple: Couple, val model: AppViewModel, val index: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Casts the two arguments to the Composer and Int that gamesLambda expects; other types throw
     * ClassCastException.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        return gamesLambda(state, me, partner, couple, model, index, p0 as Composer, p1 as Int)
    }
}
