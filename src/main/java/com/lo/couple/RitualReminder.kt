package com.lo.couple

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** Rappel local du rituel du soir, à l'heure choisie dans AppSettings. */
object RitualReminder {
    private const val REQUEST_CODE = 21

    /** Programme le prochain rappel, ou l'annule si le rappel est coupé. */
    fun schedule(context: Context) {
        val settings = AppSettings(context)
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        val operation = PendingIntent.getBroadcast(
            context, REQUEST_CODE, Intent(context, RitualReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        if (!settings.ritualReminder) {
            alarms.cancel(operation)
            return
        }
        val now = LocalDateTime.now()
        var next = LocalDate.now().atTime(settings.ritualHour, settings.ritualMinute)
        // L'heure du jour est passée : demain.
        if (!next.isAfter(now)) next = next.plusDays(1)
        val at = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Alarme non exacte : pas besoin de la permission SCHEDULE_EXACT_ALARM.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
    }
}
