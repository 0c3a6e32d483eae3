/*
 * Stand-in for the app's server, which cannot be had: the JSON StubServer answers, seen from the
 * caller's side, with the keys Api.parseSnapshot / parseCouple / mediaList / retro read.
 */
package com.lo.couple.stub

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** me, partner, couple and app as parseSnapshot reads them. A foreground read sees the unseen tugs. */
internal fun StubServer.snapshot(u: StubUser, after: Long?, foreground: Boolean): JSONObject {
    val a = accounts.getValue(u.id)
    val feed = if (after != null) a.feed.filter { it.getLong("id") > after } else a.feed.takeLast(StubServer.FEED_DEFAULT)
    val me = JSONObject().put("id", u.id).put("name", u.name).put("mood", a.mood).put("moodNote", a.moodNote)
        .put("refreshRequestedAt", a.refreshRequestedAt).put("lastNotificationId", a.feed.lastOrNull()?.getLong("id") ?: 0L)
        .put("pushActive", a.pushToken != null).put("color", a.color).put("avatarAt", a.avatarAt)
        .put("googleEmail", a.googleEmail).put("tugsSent", a.tugsSent).put("tugsReceived", a.tugsReceived)
        .put("tugsUnseen", a.tugsUnseen).put("notifications", JSONArray(feed))
        .put("widgetNote", a.widgetNote).put("widgetDrawing", a.widgetDrawing).put("widgetVoiceAt", a.voiceAt)
    if (foreground) a.tugsUnseen = 0
    val c = u.couple
    return JSONObject().put("me", me)
        .put("partner", c?.let { partnerJson(accounts.getValue(it.partnerOf(u).id)) } ?: JSONObject.NULL)
        .put("couple", c?.let { coupleJson(shared.getValue(it.id), u) } ?: JSONObject.NULL)
        .put("app", app)
}

/** The partner as the viewer sees them: "paused" hides position, place and battery, "city" blurs it. */
private fun StubServer.partnerJson(p: StubAccount): JSONObject {
    val shown = p.level != "paused"
    fun blur(x: Double?) = if (x != null && p.level == "city") Math.round(x * 100) / 100.0 else x
    return JSONObject().put("id", p.user.id).put("name", p.user.name).put("mood", p.mood).put("moodNote", p.moodNote)
        .put("moodAt", p.moodAt).put("level", p.level)
        .put("lat", if (shown) blur(p.lat) else null).put("lon", if (shown) blur(p.lon) else null)
        .put("locAt", if (shown) p.locAt else null).put("place", if (shown) p.place else null)
        .put("battery", if (shown) p.battery else null).put("charging", p.charging)
        .put("widgetNote", p.widgetNote).put("widgetDrawing", p.widgetDrawing).put("widgetVoiceAt", p.voiceAt)
        .put("lastTugAt", p.lastTugAt).put("online", now() - p.lastFgAt < StubServer.ONLINE_MS)
        .put("color", p.color).put("avatarAt", p.avatarAt)
}

private fun StubServer.coupleJson(s: StubShared, u: StubUser): JSONObject {
    val partner = s.couple.partnerOf(u)
    val today = stubToday()
    val t = now()
    fun prompt(kind: String, list: List<String>, textKey: String): JSONObject {
        val answers = s.answers["$kind/$today"]
        val mine = answers?.get(u.id)
        val theirs = answers?.get(partner.id)
        return JSONObject().put(textKey, stubPrompt(list, today)).put("myAnswer", mine)
            .put("partnerAnswered", theirs != null).put("partnerAnswer", if (mine != null) theirs else null)
    }
    val daily = s.daily[today.toString()]
    val myDaily = daily?.get(u.id)
    val partnerDaily = daily?.get(partner.id)
    val j = JSONObject().put("since", s.since)
        .put("dates", JSONArray(s.dates)).put("wishes", JSONArray(s.wishes)).put("places", JSONArray(s.places))
        .put("canvasVersion", s.canvasVersion).put("mediaVersion", s.mediaVersion)
        .put("wallpaperMediaId", s.wallpaperMediaId).put("wallpaperDesign", s.wallpaperDesign)
        .put("question", prompt("question", STUB_QUESTIONS, "text"))
        .put("ritual", prompt("ritual", STUB_RITUALS, "question"))
        .put("streak", streaks(s).let { (current, _) -> current })
        .put("moodWeek", JSONArray((6L downTo 0L).map { today.minusDays(it).toString() }.map { d ->
            JSONObject().put("day", d).put("mine", accounts[u.id]?.moodDays?.get(d)).put("partner", accounts[partner.id]?.moodDays?.get(d))
        }))
        .put("reunion", s.reunion).put("theme", s.theme)
        .put("dailyPhoto", JSONObject().put("mine", myDaily).put("partnerSent", partnerDaily != null)
            .put("partner", if (myDaily != null) partnerDaily else null))
        .put("capsules", JSONArray(s.capsules.map { k ->
            val open = t >= k.openAt
            JSONObject().put("id", k.id).put("mine", k.by == u.id).put("openAt", k.openAt).put("opened", open)
                .put("text", if (open) k.text else null).put("mediaId", if (open) k.mediaId else null).put("createdAt", k.createdAt)
        }))
        .put("watchlist", JSONArray(s.watch.map { w ->
            JSONObject().put("id", w.id).put("title", w.title).put("watched", w.watched)
                .put("myRating", w.ratings[u.id]).put("partnerRating", w.ratings[partner.id])
        }))
        .put("agenda", JSONArray(s.agenda.sortedBy { it.getLong("at") }))
    StubGames.putInto(j, s.couple, u)
    return j
}

/** The streak of days both answered the question of the day (to today or yesterday), and the best one. */
private fun streaks(s: StubShared): Pair<Int, Int> {
    val days = s.answers.filter { it.key.startsWith("question/") && it.value.size >= 2 }
        .map { LocalDate.parse(it.key.substringAfter('/')) }.toSet()
    fun run(end: LocalDate): Int { var n = 0; var d = end; while (d in days) { n++; d = d.minusDays(1) }; return n }
    val today = stubToday()
    val current = if (today in days) run(today) else run(today.minusDays(1))
    return current to (days.maxOfOrNull { run(it) } ?: 0)
}

internal fun StubServer.canvasJson(s: StubShared, u: StubUser): JSONObject =
    JSONObject().put("version", s.canvasVersion)
        .put("strokes", JSONArray(s.strokes.map { st ->
            JSONObject().put("points", st.getJSONArray("points")).put("color", st.getInt("color"))
                .put("width", st.getInt("width")).put("mine", st.getLong("by") == u.id)
        }))
        .put("live", s.live[s.couple.partnerOf(u).id])

/** The gallery (game media stay out of it) with the couple's usage. */
internal fun StubServer.mediaList(s: StubShared, u: StubUser): JSONObject =
    JSONObject().put("quotaBytes", StubServer.QUOTA).put("usedBytes", s.media.sumOf { it.data.size.toLong() })
        .put("items", JSONArray(s.media.filter { !it.game }.asReversed().map { m ->
            JSONObject().put("id", m.id).put("mine", m.by == u.id).put("kind", m.kind).put("mime", m.mime)
                .put("size", m.data.size.toLong()).put("caption", m.caption).put("hasThumb", m.thumb != null)
                .put("at", m.at).put("lat", m.lat).put("lon", m.lon).put("geoChecked", m.geoChecked)
        }))

/** Counts computed from the couple's log, lists and media. */
internal fun StubServer.retro(s: StubShared, u: StubUser): JSONObject {
    val partner = s.couple.partnerOf(u)
    val start = s.since?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: stubDayOf(s.createdAt)
    fun kind(vararg k: String) = s.log.filter { it.getString("kind") in k }
    fun topMood(id: Long) = kind("mood").filter { it.getLong("by") == id }.groupingBy { it.getString("a") }
        .eachCount().maxByOrNull { it.value }?.key
    val gallery = s.media.filter { !it.game }
    return JSONObject().put("days", ChronoUnit.DAYS.between(start, stubToday()).coerceAtLeast(0))
        .put("moods", kind("mood").size)
        .put("tugs", kind("tug").sumOf { it.str("a")?.toIntOrNull() ?: 1 })
        .put("notes", kind("note").size)
        .put("answers", kind("answer", "ritual").size)
        .put("photos", gallery.count { it.kind == "image" }).put("videos", gallery.count { it.kind == "video" })
        .put("places", s.places.size)
        .put("activeDays", s.log.map { stubDayOf(it.getLong("at")) }.distinct().size)
        .put("myTopMood", topMood(u.id)).put("partnerTopMood", topMood(partner.id))
        .put("firstPhotoId", gallery.firstOrNull { it.kind == "image" }?.id)
        .put("bestStreak", streaks(s).second)
}

/** The caller's data: the snapshot, and with a couple its gallery list and history. */
internal fun StubServer.export(u: StubUser): JSONObject {
    val j = snapshot(u, null, false).put("exportedAt", now())
    val s = u.couple?.let { shared[it.id] } ?: return j
    return j.put("media", mediaList(s, u).getJSONArray("items"))
        .put("history", JSONArray(s.log.map { JSONObject(it.toString()).put("mine", it.getLong("by") == u.id) }))
}
