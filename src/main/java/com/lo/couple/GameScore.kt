package com.lo.couple

// Le score du petit jeu : le mien et celui du partenaire.
data class GameScore(val me: Int, val partner: Int)
