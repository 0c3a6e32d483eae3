/*
 * Holds one partner's identity and status as an immutable value; most fields are nullable, and
 * only id, name, level and online are always present.
 */
package com.lo.couple

data class Partner(
    val id: Long,
    val name: String,
    val mood: String?,
    val moodNote: String?,
    val moodAt: Long?,
    val level: String,
    val lat: Double?,
    val lon: Double?,
    val locAt: Long?,
    val battery: Int?,
    val charging: Boolean?,
    val widgetNote: String?,
    val widgetDrawing: List<List<Float>>?,
    val widgetVoiceAt: Long?,
    val place: String?,
    val lastTugAt: Long?,
    val online: Boolean,
    val color: Int?,
    val avatarAt: Long?
)
