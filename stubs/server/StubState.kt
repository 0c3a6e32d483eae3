/*
 * Stand-in for the app's server, which cannot be had: what StubServer keeps beside StubUser and
 * StubCouple (accounts, shared lists, media, canvas, feeds). State lives in memory.
 */
package com.lo.couple.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** One account's state. */
class StubAccount(val user: StubUser) {
    var color: Int? = null
    var avatar: ByteArray? = null
    var avatarAt: Long? = null
    var googleEmail: String? = null
    var pushToken: String? = null
    var recoveryCode: String? = null
    var pairCode: String? = null
    var mood: String? = null
    var moodNote: String? = null
    var moodAt: Long? = null
    /** Last mood key per day (yyyy-MM-dd), for moodWeek. */
    val moodDays = HashMap<String, String>()
    var level = "precise"
    var lat: Double? = null
    var lon: Double? = null
    var locAt: Long? = null
    var battery: Int? = null
    var charging: Boolean? = null
    var place: String? = null
    var widgetNote: String? = null
    var widgetDrawing: JSONArray? = null
    var voice: ByteArray? = null
    var voiceAt: Long? = null
    var tugsSent = 0
    var tugsReceived = 0
    var tugsUnseen = 0
    var lastTugAt: Long? = null
    var refreshRequestedAt: Long? = null
    var refreshAskedAt = 0L
    var lastFgAt = 0L
    /** Rises on every change this account sees; /events waits on it. */
    var version = 0L
    /** Notifications for this account: id, kind, a, b, at (ids rise). */
    val feed = ArrayList<JSONObject>()
}

class StubMedia(
    val id: Long, val by: Long, val kind: String, val mime: String, val data: ByteArray,
    val caption: String?, val at: Long, val game: Boolean,
) {
    var thumb: ByteArray? = null
    var lat: Double? = null
    var lon: Double? = null
    var geoChecked = false
}

class StubCapsule(val id: Long, val by: Long, val openAt: Long, val text: String?, val mediaId: Long?, val createdAt: Long) {
    var announced = false
}

class StubWatch(val id: Long, val title: String) {
    var watched = false
    val ratings = HashMap<Long, Int>()
}

/** One couple's shared state (the games keep theirs in StubCouple.games). */
class StubShared(val couple: StubCouple, val createdAt: Long) {
    var since: String? = null
    val dates = ArrayList<JSONObject>()   // id, title, date
    val wishes = ArrayList<JSONObject>()  // id, text, done
    val places = ArrayList<JSONObject>()  // id, name, lat, lon, radius
    val agenda = ArrayList<JSONObject>()  // id, title, at, place
    val reminded = HashSet<Long>()        // agenda ids already announced
    val watch = ArrayList<StubWatch>()
    val capsules = ArrayList<StubCapsule>()
    val media = ArrayList<StubMedia>()
    var mediaVersion = 0L
    var wallpaperMediaId: Long? = null
    var wallpaperDesign: String? = null
    var reunion: JSONObject? = null
    var theme: JSONObject? = null
    val strokes = ArrayList<JSONObject>() // points, color, width, by
    val live = HashMap<Long, JSONObject>()
    var canvasVersion = 0L
    /** Answers per prompt and day ("question/2025-01-31" → user id → text). */
    val answers = HashMap<String, HashMap<Long, String>>()
    /** Daily photo per day: user id → media id. */
    val daily = HashMap<String, HashMap<Long, Long>>()
    /** Every partner action, for /history and /retro: by, kind, a, b, at. */
    val log = ArrayList<JSONObject>()
}

/** Question of the day, one a day in turn. */
val STUB_QUESTIONS = listOf(
    "Quel est ton plus beau souvenir avec moi ?",
    "Qu'est-ce qui t'a fait sourire aujourd'hui ?",
    "Où aimerais-tu partir en voyage avec moi ?",
    "Quelle petite attention te fait le plus plaisir ?",
    "Quel plat aimerais-tu qu'on cuisine ensemble ?",
    "Quelle chanson te fait penser à nous ?",
    "Quel serait notre dimanche idéal ?",
    "Qu'est-ce que tu admires chez moi ?",
)

/** Evening ritual, one a day in turn. */
val STUB_RITUALS = listOf(
    "Quel a été le meilleur moment de ta journée ?",
    "Qu'est-ce qui t'a pesé aujourd'hui ?",
    "Pour quoi es-tu reconnaissant·e ce soir ?",
    "Qu'attends-tu de demain ?",
    "Qu'ai-je fait aujourd'hui qui t'a fait du bien ?",
)

internal fun stubToday(): LocalDate = LocalDate.now()
internal fun stubDayOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
internal fun stubPrompt(list: List<String>, day: LocalDate) = list[Math.floorMod(day.toEpochDay(), list.size.toLong()).toInt()]
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
