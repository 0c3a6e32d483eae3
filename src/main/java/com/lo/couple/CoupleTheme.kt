package com.lo.couple

/** Couleurs personnalisées du binôme (optionnelles). */
data class CoupleTheme(val primary: Int, val secondary: Int)
