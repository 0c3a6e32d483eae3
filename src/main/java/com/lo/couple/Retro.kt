package com.lo.couple

/** Rétrospective du couple. */
data class Retro(
    val days: Int,
    val moods: Int,
    val tugs: Int,
    val notes: Int,
    val answers: Int,
    val photos: Int,
    val videos: Int,
    val places: Int,
    val activeDays: Int,
    val myTopMood: String?,
    val partnerTopMood: String?,
    val firstPhotoId: Long?,
    val bestStreak: Int,
)
