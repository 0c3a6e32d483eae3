package com.lo.couple

/** Prochaines retrouvailles. */
data class Reunion(val date: String, val place: String?)
