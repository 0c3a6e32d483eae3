/*
 * Immutable user record grouping profile, tug counters, notification list and widget content, with
 * data-class equality and copy().
 */
package com.lo.couple

/**
 * Many fields are nullable, so callers must handle their absence.
 */
data class Me(
    val id: Long,
    val name: String,
    val mood: String?,
    val moodNote: String?,
    val refreshRequestedAt: Long?,
    val tugsSent: Int,
    val tugsReceived: Int,
    val tugsUnseen: Int,
    val lastNotificationId: Long,
    val notifications: List<PushEvent>,
    val pushActive: Boolean,
    val color: Int?,
    val avatarAt: Long?,
    val googleEmail: String?,
    val widgetNote: String?,
    val widgetDrawing: List<List<Float>>?,
    val widgetVoiceAt: Long?,
)
