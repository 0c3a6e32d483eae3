/*
 * Turns partner events into Android notifications from two sources: sync snapshots and push
 * messages. onSnapshot filters a snapshot's events against the id stored in Graph.session,
 * advances that id, and passes only newer events to deliver. onPush passes its single event
 * straight to deliver. deliver vibrates for a tug, drops the event while appVisible is set or the
 * notification setting is off, then gets the wording from text and posts it through show. The
 * shared state is the session's lastNotificationId and the appVisible flag, which is written from
 * outside this object.
 */
package com.lo.couple

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/**
 * Notifications de l'app. Deux chemins :
 * • [onSnapshot] — événements reçus par la synchronisation ;
 * • [onPush]     — événement reçu par push.
 * [appVisible] coupe les notifications tant que l'app est visible.
 */
object Notifier {
    /**
     * The same id registers the channel in show and tags every notification built there, so both
     * uses must stay identical.
     */
    const val CHANNEL_ID = "partner_alerts"
    /**
     * For a non-negative event id, the posted id lies in 100..100_099. For example, event 250_007
     * gives 100 + 50_007 = 50_107. Two events whose ids differ by a multiple of 100_000 get the
     * same id, and the later one replaces the earlier.
     */
    private const val FIRST_NOTIFICATION_ID = 100
    private const val NOTIFICATION_ID_RANGE = 100_000

    /** L'app est-elle au premier plan et la vue visible ? */
    @Volatile var appVisible = false

    /** Chemin synchro : notifs des événements nouveaux depuis le dernier notifié. */
    @Synchronized
    fun onSnapshot(context: Context, snapshot: Snapshot) {
        // The method is @Synchronized, so two snapshots cannot both read the same stored id and
        // notify the same events twice. onPush never reads or writes this id.
        val session = Graph.session
        val last = session.lastNotificationId
        val baseline = snapshot.me.lastNotificationId
        // A negative stored id means nothing has been recorded yet. A baseline below the stored id
        // means the counter went backwards. For example, last = -1 and baseline = 42 stores 42 and
        // shows nothing. Likewise, last = 50 and baseline = 10 stores 10.
        if (last < 0 || baseline < last) {
            // Premier contact (ou base resetée) : on aligne sans spammer.
            session.lastNotificationId = baseline
            return
        }
        // Only ids strictly above the stored one count as new. For example, with last = 42 and ids
        // 41, 43 and 45, the fresh list is 43 and 45, and 45 is stored.
        val fresh = snapshot.me.notifications.filter { it.id > last }
        if (fresh.isEmpty()) return
        // The id advances before the pushActive check, so events already handled by push are
        // marked consumed. A later snapshot, taken after push stops, cannot show them again.
        session.lastNotificationId = fresh.maxOf { it.id }
        // Si le push est actif, c'est lui qui notifie.
        if (snapshot.me.pushActive) return

        // When the snapshot has no partner, the generic notif_someone string replaces the name.
        val partnerName = snapshot.partner?.name ?: context.getString(R.string.notif_someone)
        fresh.forEach { deliver(context, it, partnerName) }
    }

    /** Chemin push : le nom du partenaire vient du cache du widget. */
    fun onPush(context: Context, event: PushEvent) {
        // The cached widget data is parsed as JSON. optString yields an empty string for a missing
        // "name", and takeIf turns that into the fallback. A cache that is not valid JSON makes
        // the JSONObject constructor throw.
        val partnerName = WidgetPrefs(context).cachedData
            ?.let { JSONObject(it).optString("name") }?.takeIf { it.isNotEmpty() }
            ?: context.getString(R.string.notif_someone)
        deliver(context, event, partnerName)
    }

    private fun deliver(context: Context, event: PushEvent, partnerName: String) {
        // La vibration part même quand l'app est visible.
        if (event.kind == "tug") vibrate(context)
        // The visibility check comes after the vibration and before the settings lookup, so a
        // visible app still buzzes for a tug but posts nothing.
        if (appVisible) return
        if (!AppSettings(context).notifications) return
        // Kinds for which text returns null end here without posting anything.
        show(context, event.id, text(context, event, partnerName) ?: return)
    }

    /** Texte de la notification, null si l'événement n'en produit pas. */
    fun text(context: Context, event: PushEvent, name: String): String? {
        // Each kind reads its own meaning from the optional fields a and b. A missing numeric
        // value falls back to a default. For battery, a = "15" gives 15, while a = "abc" or null
        // gives 0.
        return when (event.kind) {
            "mood" -> {
                // An unknown mood key leaves moodText null. An empty string is then formatted in,
                // so the sentence is still produced without the mood part.
                val mood = Mood.fromKey(event.a)
                val moodText = if (mood != null) "${mood.emoji} ${context.getString(mood.label)}" else null
                // listOfNotNull drops the quoted note when event.b is null, so no empty quotes are
                // shown.
                listOfNotNull(
                    context.getString(R.string.notif_mood, name, moodText.orEmpty()),
                    event.b?.let { "« $it »" },
                ).joinToString(" ")
            }
            "battery" -> context.getString(R.string.notif_battery, name, event.a?.toIntOrNull() ?: 0)
            "paired" -> context.getString(R.string.notif_paired, event.a.orEmpty())
            "left" -> context.getString(R.string.notif_left, name, event.a.orEmpty())
            "voice" -> context.getString(R.string.notif_voice, name)
            "drawing" -> context.getString(R.string.notif_drawing, name)
            "media" -> listOfNotNull(
                context.getString(
                    if (event.a == "video") R.string.notif_media_video else R.string.notif_media_image, name),
                event.b?.let { "« $it »" },
            ).joinToString(" ")
            "note" -> context.getString(R.string.notif_note, name, event.a.orEmpty())
            "tug" -> {
                // The count decides between singular and plural wording. A null, non-numeric or
                // "1" value gives notif_tug, and so does "0". A value of "3" gives three hearts. A
                // value of "25" is capped at ten hearts while the number 25 is still passed to the
                // string.
                val count = event.a?.toIntOrNull() ?: 1
                if (count <= 1) context.getString(R.string.notif_tug, name)
                else context.getString(R.string.notif_tug_many, name, count, "💗".repeat(count.coerceAtMost(10)))
            }
            "daily" -> context.getString(R.string.notif_daily, name)
            "answer" -> context.getString(R.string.notif_answer, name)
            "capsule" -> context.getString(
                if (event.a == "mine") R.string.notif_capsule_mine else R.string.notif_capsule, name)
            "agenda" -> context.getString(R.string.notif_agenda, event.a.orEmpty())
            "anniversary" -> context.getString(R.string.notif_anniversary, event.a?.toIntOrNull() ?: 1)
            "date_today" -> context.getString(R.string.notif_date_today, event.a.orEmpty())
            "date_tomorrow" -> context.getString(R.string.notif_date_tomorrow, event.a.orEmpty())
            "pixel" -> context.getString(R.string.notif_pixel, name)
            "wyr" -> context.getString(R.string.notif_wyr, name)
            "copycat_ok" -> context.getString(R.string.notif_copycat_ok, name)
            "copycat_ko" -> context.getString(R.string.notif_copycat_ko, name)
            "game" -> context.getString(
                when (event.a) {
                    "c4" -> R.string.notif_game_c4
                    "dots" -> R.string.notif_game_dots
                    "dames" -> R.string.notif_game_dames
                    "battleship" -> R.string.notif_game_battleship
                    else -> R.string.notif_game_ttt
                }, name)
            "motus" -> if (event.a == "solved") {
                // A solved game with no b value shows "?" in place of it. Any a other than
                // "solved", including null, uses the failed wording.
                context.getString(R.string.notif_motus_solved, name, event.b ?: "?")
            } else context.getString(R.string.notif_motus_failed, name)
            "wallpaper" -> context.getString(R.string.notif_wallpaper, name)
            "theme" -> context.getString(R.string.notif_theme, name)
            "ritual" -> context.getString(R.string.notif_ritual, name)
            "guess" -> context.getString(R.string.notif_guess, name)
            "guess_try" -> context.getString(R.string.notif_guess_try, name, event.a.orEmpty())
            "guess_solved" -> context.getString(R.string.notif_guess_solved, name, event.a.orEmpty())
            "hangman" -> context.getString(R.string.notif_hangman, name)
            "hangman_letter" -> context.getString(R.string.notif_hangman_letter, name, event.a.orEmpty())
            "hangman_lost" -> context.getString(R.string.notif_hangman_lost, name)
            "battleship_won" -> context.getString(R.string.notif_battleship_won, name)
            "truths" -> context.getString(R.string.notif_truths, name)
            "truths_found" -> context.getString(R.string.notif_truths_found, name)
            "truths_missed" -> context.getString(R.string.notif_truths_missed, name)
            "mastermind" -> context.getString(R.string.notif_mastermind, name)
            "mastermind_solved" -> context.getString(R.string.notif_mastermind_solved, name)
            "mastermind_try" -> context.getString(R.string.notif_mastermind_try, name)
            "battleship_sunk" -> context.getString(R.string.notif_battleship_sunk, name)
            "copycat_answer" -> context.getString(R.string.notif_copycat_answer, name)
            "capsule_new" -> context.getString(R.string.notif_capsule_new, name)
            "copycat_new" -> context.getString(R.string.notif_copycat_new, name)
            "agenda_new" -> context.getString(R.string.notif_agenda_new, name, event.a.orEmpty())
            "hangman_won" -> context.getString(R.string.notif_hangman_won, name)
            "battleship_new" -> context.getString(R.string.notif_battleship_new, name)
            "mystery" -> context.getString(R.string.notif_mystery, name)
            "mystery_found" -> context.getString(R.string.notif_mystery_found, name, event.a.orEmpty())
            "mystery_try" -> context.getString(R.string.notif_mystery_try, name, event.a.orEmpty())
            "hidden" -> context.getString(R.string.notif_hidden, name)
            "arrived" -> context.getString(R.string.notif_arrived, name, event.a.orEmpty())
            else -> null
        }
    }

    /**
     * The channel is created on every call, so it exists before the first notify. Re-creating a
     * channel that already exists does not reset the user's changes to it.
     */
    private fun show(context: Context, eventId: Long, text: String) {
        // The !! makes the call throw if the system service is unavailable.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_alerts_channel),
            NotificationManager.IMPORTANCE_HIGH,
        )
        manager.createNotificationChannel(channel)

        // Request code 0 and an identical Intent are used every time, so all notifications share
        // one PendingIntent that opens MainActivity.
        val tapIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
            .build()
        // Id stable mais assez large : deux événements proches ne s'écrasent pas.
        val notifId = FIRST_NOTIFICATION_ID + (eventId % NOTIFICATION_ID_RANGE).toInt()
        // Posting again with an id already on screen replaces that notification rather than adding
        // a new one.
        manager.notify(notifId, notification)
    }

    /** « tug » reçu : double impulsion. */
    private fun vibrate(context: Context) {
        // API 31 and above use VibratorManager's default vibrator. Older versions fall back to the
        // deprecated VIBRATOR_SERVICE lookup.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        else
            @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val timings = longArrayOf(0, 120, 90, 240) // pause, buzz, pause, buzz
        // The repeat index -1 plays the waveform once. It starts at once and lasts 450 ms in
        // total: 120 ms on, 90 ms off, then 240 ms on.
        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
    }
}
