/*
 * Replaces the app's server, which cannot be had: a small working server for the endpoints the
 * app's Api calls, read from what Api sends and parses (plus the media addresses MediaCache builds).
 * State lives in memory: a restart forgets it. JDK HttpServer on
 * 127.0.0.1, JSON with org.json. Games are played by StubGames.
 */
package com.lo.couple.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A binary answer (media, avatar, voice clip, apk). */
class StubFile(val mime: String, val data: ByteArray)

/** One HTTP request: method, path, query, raw body and its JSON. */
class StubRequest(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val raw: ByteArray by lazy { ex.requestBody.readBytes() }
    /** The JSON body; an upload (any other Content-Type) is left unread here. */
    val body: JSONObject by lazy {
        if (header("Content-Type")?.startsWith("application/json") != true) JSONObject()
        else String(raw, Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
    }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun long(name: String): Long? = query[name]?.toLongOrNull()
    /** Reads and drops what is left of the body. */
    fun drain() { ex.requestBody.transferTo(OutputStream.nullOutputStream()) }
}

class StubServer : StubHooks {
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    internal val lock = java.lang.Object()
    internal val accounts = LinkedHashMap<Long, StubAccount>()
    private val byToken = HashMap<String, StubUser>()
    internal val shared = HashMap<Long, StubShared>()
    private val mediaById = HashMap<Long, StubMedia>()
    private var nextId = 1L
    private var nextEvent = 1L
    private var clock = 0L
    private val random = SecureRandom()

    /** App version announced in snapshots as "app" ({versionCode, versionName}); null: none. */
    @Volatile var app: JSONObject? = null
    /** The package served at /app/latest.apk; null: 404. */
    @Volatile var apk: ByteArray? = null

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { serve(it) }
        s.start()
        http = s; pool = p
        return s.address.port
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    private fun serve(ex: HttpExchange) {
        val req = StubRequest(ex)
        var status = 200
        val out: Any = try {
            // Written out under the lock: the JSON shares the server's live objects.
            synchronized(lock) { handle(req).let { if (it is StubFile) it else it.toString() } }
        } catch (e: StubError) {
            status = e.status; JSONObject().put("error", e.code)
        } catch (e: JSONException) {
            status = 400; JSONObject().put("error", "bad_request")
        } catch (e: Exception) {
            status = 500; JSONObject().put("error", "server_error")
        }
        try {
            req.drain()
            val bytes = if (out is StubFile) out.data else out.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", if (out is StubFile) out.mime else "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    // ---- hooks --------------------------------------------------------------------------------

    override fun notify(from: StubUser, kind: String, a: String?, b: String?) {
        synchronized(lock) {
            val c = from.couple ?: return
            feed(c.partnerOf(from), kind, a, b)
            shared[c.id]?.log?.add(JSONObject().put("by", from.id).put("kind", kind).put("a", a).put("b", b).put("at", now()))
            bump(c.a, c.b)
        }
    }

    override fun changed(couple: StubCouple) {
        synchronized(lock) { bump(couple.a, couple.b) }
    }

    private fun bump(vararg users: StubUser?) {
        for (u in users) u?.let { accounts[it.id] }?.version = ++clock
        lock.notifyAll()
    }

    private fun feed(to: StubUser, kind: String, a: String?, b: String?) {
        val f = accounts[to.id]?.feed ?: return
        f.add(JSONObject().put("id", nextEvent++).put("kind", kind).put("a", a).put("b", b).put("at", now()))
        if (f.size > FEED_MAX) f.removeAt(0)
    }

    // ---- routing ------------------------------------------------------------------------------

    private fun handle(r: StubRequest): Any {
        val b = r.body
        val caller = byToken[r.header("X-Session").orEmpty()]
        when ("${r.method} ${r.path}") {
            "POST /register" -> return JSONObject().put("token", newUser(validName(b.optString("name"))).token)
            "POST /recover" -> return recover(b)
            "POST /auth/google" -> return authGoogle(b, caller)
            "GET /media/file" -> return media(r.long("id")).let { StubFile(it.mime, it.data) }
            "GET /media/thumb" -> return StubFile("image/jpeg", media(r.long("id")).thumb ?: notFound())
            "GET /avatar" -> return StubFile("image/jpeg", accounts[r.long("user")]?.avatar ?: notFound())
            "GET /widget/voice" -> return StubFile("audio/mp4", accounts[r.long("user")]?.voice ?: notFound())
            "GET /app/latest.apk" -> return StubFile("application/vnd.android.package-archive", apk ?: notFound())
        }
        val u = caller ?: throw StubError("unauthorized", 401)
        val a = accounts.getValue(u.id)
        if (r.query["fg"] == "1") a.lastFgAt = now()
        u.couple?.let { dueEvents(it) }
        val out = userCall(r, u, a)
        if (r.method != "GET") bump(u, u.couple?.partnerOf(u))
        return out
    }

    private fun userCall(r: StubRequest, u: StubUser, a: StubAccount): Any {
        val b = r.body
        when ("${r.method} ${r.path}") {
            "GET /me" -> return snapshot(u, r.long("after"), r.query["fg"] == "1")
            "GET /events" -> return events(r, u, a)
            "GET /export" -> return export(u)
            "DELETE /me" -> deleteAccount(u)
            "POST /recovery/code" -> {
                val code = newCode(12)
                a.recoveryCode = code
                return JSONObject().put("code", code.chunked(4).joinToString("-"))
            }
            "PUT /push" -> a.pushToken = b.getString("token")
            "PUT /profile" -> {
                if (b.has("color")) a.color = b.getInt("color")
                if (b.has("name")) u.name = validName(b.getString("name"))
            }
            "POST /profile/photo" -> {
                a.avatar = r.raw; a.avatarAt = now()
                return JSONObject().put("avatarAt", a.avatarAt)
            }
            "PUT /status" -> status(b, u, a)
            "PUT /mood" -> {
                val mood = b.str("mood")?.takeIf { it.isNotBlank() } ?: throw StubError("invalid_mood")
                a.mood = mood; a.moodNote = b.str("note")?.takeIf { it.isNotBlank() }; a.moodAt = now()
                a.moodDays[stubToday().toString()] = mood
                notify(u, "mood", mood, a.moodNote)
            }
            "POST /pair/code" -> {
                if (u.couple != null) throw StubError("already_paired")
                a.pairCode = newCode(6)
                return JSONObject().put("code", a.pairCode)
            }
            "POST /pair/join" -> join(u, a, b.getString("code"))
            "DELETE /pair" -> unpair(u)
            else -> return coupleCall(r, u, a)
        }
        return JSONObject()
    }

    /** Calls that need a couple (not_paired without one). */
    private fun coupleCall(r: StubRequest, u: StubUser, a: StubAccount): Any {
        val b = r.body
        val c = u.couple ?: throw StubError("not_paired")
        val s = shared.getValue(c.id)
        val p = accounts.getValue(c.partnerOf(u).id)
        when ("${r.method} ${r.path}") {
            "GET /history" -> return JSONObject().put("entries", JSONArray(s.log.asReversed().map {
                JSONObject().put("mine", it.getLong("by") == u.id).put("kind", it.getString("kind"))
                    .put("a", it.str("a")).put("b", it.str("b")).put("at", it.getLong("at"))
            }))
            "GET /retro" -> return retro(s, u)
            "GET /media" -> return mediaList(s, u)
            "GET /canvas" -> return canvasJson(s, u)
            "POST /tug" -> {
                val n = b.optInt("count", 1).coerceIn(1, 1000)
                a.tugsSent += n; a.lastTugAt = now()
                p.tugsReceived += n; p.tugsUnseen += n
                notify(u, "tug", "$n")
            }
            "POST /refresh-partner" -> {
                if (now() - a.refreshAskedAt < REFRESH_GAP_MS) throw StubError("too_fast")
                a.refreshAskedAt = now(); p.refreshRequestedAt = now()
            }
            "PUT /widget/note" -> {
                a.widgetNote = b.getString("note").takeIf { it.isNotBlank() }
                a.widgetNote?.let { notify(u, "note", it) }
            }
            "PUT /widget/drawing" -> { a.widgetDrawing = b.getJSONArray("strokes"); notify(u, "drawing") }
            "PUT /widget/voice" -> { a.voice = r.raw; a.voiceAt = now(); notify(u, "voice") }
            "PUT /couple" -> s.since = b.str("since")
            "POST /dates" -> s.dates.add(JSONObject().put("id", nextId++).put("title", b.getString("title")).put("date", b.getString("date")))
            "POST /dates/delete" -> remove(s.dates, b)
            "POST /wishes" -> s.wishes.add(JSONObject().put("id", nextId++).put("text", b.getString("text")).put("done", false))
            "POST /wishes/toggle" -> item(s.wishes, b).let { it.put("done", !it.getBoolean("done")) }
            "POST /wishes/delete" -> remove(s.wishes, b)
            "POST /places" -> s.places.add(place(JSONObject().put("id", nextId++), b))
            "POST /places/update" -> place(item(s.places, b), b)
            "POST /places/delete" -> remove(s.places, b)
            "POST /watch" -> s.watch.add(StubWatch(nextId++, b.getString("title")))
            "POST /watch/update" -> {
                val w = s.watch.firstOrNull { it.id == b.getLong("id") } ?: notFound()
                if (b.has("watched")) w.watched = b.getBoolean("watched")
                if (b.has("rating")) w.ratings[u.id] = b.getInt("rating")
            }
            "POST /watch/delete" -> if (!s.watch.removeIf { it.id == b.getLong("id") }) notFound()
            "POST /agenda" -> {
                val title = b.getString("title")
                s.agenda.add(JSONObject().put("id", nextId++).put("title", title).put("at", b.getLong("at")).put("place", b.str("place")))
                notify(u, "agenda_new", title)
            }
            "POST /agenda/delete" -> remove(s.agenda, b)
            "POST /capsules" -> {
                val mediaId = if (b.isNull("mediaId")) null else media(s, b.getLong("mediaId")).id
                s.capsules.add(StubCapsule(nextId++, u.id, b.getLong("openAt"), b.str("text"), mediaId, now()))
                notify(u, "capsule_new")
            }
            "POST /capsules/delete" -> if (!s.capsules.removeIf { it.id == b.getLong("id") && it.by == u.id }) notFound()
            "PUT /couple/reunion" -> s.reunion = b.str("date")?.let { JSONObject().put("date", it).put("place", b.str("place")) }
            "PUT /couple/theme" -> {
                s.theme = if (b.isNull("primary")) null else JSONObject().put("primary", b.getInt("primary"))
                    .put("secondary", if (b.isNull("secondary")) null else b.getInt("secondary"))
                notify(u, "theme")
            }
            "PUT /couple/wallpaper" -> {
                s.wallpaperMediaId = if (b.isNull("mediaId")) null else media(s, b.getLong("mediaId")).id
                notify(u, "wallpaper")
            }
            "PUT /couple/wallpaper-design" -> { s.wallpaperDesign = b.getString("design"); notify(u, "wallpaper") }
            "POST /question/answer" -> answer(s, u, "question", b.getString("text"), "answer")
            "POST /ritual/answer" -> answer(s, u, "ritual", b.getString("text"), "ritual")
            "POST /media" -> return upload(r, u, s)
            "POST /media/thumb" -> {
                val m = media(s, r.long("id"))
                m.thumb = r.raw; s.mediaVersion++
                return JSONObject().put("id", m.id)
            }
            "POST /media/geo" -> {
                val m = media(s, b.getLong("id"))
                m.lat = if (b.isNull("lat")) null else b.getDouble("lat")
                m.lon = if (b.isNull("lon")) null else b.getDouble("lon")
                m.geoChecked = true; s.mediaVersion++
            }
            "POST /media/delete" -> {
                val m = media(s, b.getLong("id"))
                s.media.remove(m); mediaById.remove(m.id); s.mediaVersion++
                if (s.wallpaperMediaId == m.id) s.wallpaperMediaId = null
                s.daily.values.forEach { d -> d.values.remove(m.id) }
            }
            "POST /canvas/stroke" -> { s.strokes.add(stroke(b).put("by", u.id)); s.live.remove(u.id); s.canvasVersion++ }
            "POST /canvas/live" -> { s.live[u.id] = stroke(b); s.canvasVersion++ }
            "POST /canvas/clear" -> { s.strokes.clear(); s.live.clear(); s.canvasVersion++ }
            else -> {
                if (r.path.removePrefix("/").substringBefore('/') !in GAME_PATHS) notFound()
                return StubGames.route(StubCall(r.method, r.path, b, u, c, this)) ?: notFound()
            }
        }
        return JSONObject()
    }

    // ---- accounts and pairing -----------------------------------------------------------------

    private fun newUser(name: String): StubUser {
        val u = StubUser(nextId++, name)
        u.token = newToken()
        byToken[u.token] = u
        accounts[u.id] = StubAccount(u)
        return u
    }

    private fun validName(name: String): String =
        name.trim().takeIf { it.length in 1..NAME_MAX } ?: throw StubError("invalid_name")

    private fun recover(b: JSONObject): JSONObject {
        val code = normCode(b.getString("code"))
        val a = accounts.values.firstOrNull { code.isNotEmpty() && it.recoveryCode == code } ?: throw StubError("invalid_code")
        byToken.remove(a.user.token)
        a.user.token = newToken()
        byToken[a.user.token] = a.user
        bump(a.user)
        return JSONObject().put("token", a.user.token)
    }

    /** The sign-in stand-in's id token is "stub-google:" + the Google account's email. */
    private fun authGoogle(b: JSONObject, caller: StubUser?): JSONObject {
        // Unlike a real Google ID token, which is a signed JWT checked against Google's keys for
        // signature, audience and expiry, this stub reads the email straight from the text and
        // accepts any value that starts with GOOGLE_PREFIX and contains an @, with no call to
        // Google and no signature check.
        val token = b.getString("idToken")
        val email = token.removePrefix(GOOGLE_PREFIX).trim().lowercase()
        if (!token.startsWith(GOOGLE_PREFIX) || '@' !in email) throw StubError("invalid_google_token")
        val linked = accounts.values.firstOrNull { it.googleEmail == email }?.user
        if (caller != null && linked != null && linked !== caller) throw StubError("google_already_used")
        val created = linked == null && caller == null
        val u = linked ?: caller ?: newUser(validName(email.substringBefore('@').take(NAME_MAX)))
        accounts.getValue(u.id).googleEmail = email
        bump(u)
        return JSONObject().put("token", u.token).put("created", created)
    }

    private fun join(u: StubUser, a: StubAccount, code: String) {
        val n = normCode(code)
        val owner = accounts.values.firstOrNull { n.isNotEmpty() && it.pairCode == n } ?: throw StubError("invalid_code")
        if (owner === a) throw StubError("own_code")
        if (u.couple != null || owner.user.couple != null) throw StubError("already_paired")
        val c = StubCouple(nextId++, owner.user, u)
        owner.user.couple = c; u.couple = c
        shared[c.id] = StubShared(c, now())
        owner.pairCode = null; a.pairCode = null
        notify(u, "paired", u.name)
    }

    private fun unpair(u: StubUser) {
        val c = u.couple ?: throw StubError("not_paired")
        notify(u, "left", u.name)
        c.a.couple = null; c.b.couple = null
        shared.remove(c.id)?.media?.forEach { mediaById.remove(it.id) }
        bump(c.a, c.b)
    }

    private fun deleteAccount(u: StubUser) {
        if (u.couple != null) unpair(u)
        accounts.remove(u.id); byToken.remove(u.token)
        lock.notifyAll()
    }

    // ---- status, prompts, media ---------------------------------------------------------------

    private fun status(b: JSONObject, u: StubUser, a: StubAccount) {
        a.level = b.optString("level", a.level)
        a.refreshRequestedAt = null
        if (b.has("charging")) a.charging = b.getBoolean("charging")
        if (b.has("battery")) {
            val old = a.battery
            val level = b.getInt("battery")
            a.battery = level
            if (level <= LOW_BATTERY && (old == null || old > LOW_BATTERY) && a.charging != true) notify(u, "battery", "$level")
        }
        if (b.has("lat") && b.has("lon")) {
            a.lat = b.getDouble("lat"); a.lon = b.getDouble("lon"); a.locAt = now()
            val places = u.couple?.let { shared[it.id]?.places }.orEmpty()
            val here = places.firstOrNull { metres(a.lat!!, a.lon!!, it.getDouble("lat"), it.getDouble("lon")) <= it.getDouble("radius") }
                ?.getString("name")
            if (here != null && here != a.place && a.level != "paused") notify(u, "arrived", here)
            a.place = here
        }
    }

    private fun answer(s: StubShared, u: StubUser, prompt: String, text: String, kind: String) {
        val answers = s.answers.getOrPut("$prompt/${stubToday()}") { HashMap() }
        val first = u.id !in answers
        answers[u.id] = text
        if (first) notify(u, kind)
    }

    private fun upload(r: StubRequest, u: StubUser, s: StubShared): JSONObject {
        val mime = r.header("Content-Type").orEmpty()
        val kind = when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            else -> throw StubError("unsupported_type")
        }
        val declared = r.header("Content-Length")?.toLongOrNull() ?: 0
        if (declared > if (kind == "video") MAX_VIDEO else MAX_IMAGE) throw StubError("file_too_large", 413)
        if (s.media.sumOf { it.data.size.toLong() } + declared > QUOTA) throw StubError("storage_full", 413)
        val game = r.header("X-Purpose") == "game"
        val daily = r.header("X-Daily") == "1"
        val caption = r.header("X-Caption")?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotBlank() }
        val m = StubMedia(nextId++, u.id, kind, mime, r.raw, caption, now(), game)
        m.lat = r.header("X-Lat")?.toDoubleOrNull(); m.lon = r.header("X-Lon")?.toDoubleOrNull()
        m.geoChecked = r.header("X-Geo-Checked") == "1"
        s.media.add(m); mediaById[m.id] = m; s.mediaVersion++
        when {
            daily -> { s.daily.getOrPut(stubToday().toString()) { HashMap() }[u.id] = m.id; notify(u, "daily") }
            !game -> notify(u, "media", kind, caption)
        }
        return JSONObject().put("id", m.id)
    }

    /** Opens capsules whose time has come and announces agenda events within the hour. */
    private fun dueEvents(c: StubCouple) {
        val s = shared[c.id] ?: return
        val t = now()
        var any = false
        for (k in s.capsules) if (!k.announced && t >= k.openAt) {
            k.announced = true; any = true
            val author = if (c.a.id == k.by) c.a else c.b
            feed(author, "capsule", "mine", null); feed(c.partnerOf(author), "capsule", null, null)
        }
        for (e in s.agenda) {
            val at = e.getLong("at")
            if (t in at - HOUR_MS..at && s.reminded.add(e.getLong("id"))) {
                any = true
                feed(c.a, "agenda", e.getString("title"), null); feed(c.b, "agenda", e.getString("title"), null)
            }
        }
        if (any) bump(c.a, c.b)
    }

    /** Holds until the caller's version differs from since (or HOLD_MS), then answers. */
    private fun events(r: StubRequest, u: StubUser, a: StubAccount): JSONObject {
        val since = r.long("since")
        val until = now() + HOLD_MS
        while (since != null && a.version == since && accounts[u.id] === a && byToken[u.token] === u) {
            val left = until - now()
            if (left <= 0) break
            lock.wait(left)
        }
        if (accounts[u.id] !== a || byToken[u.token] !== u) throw StubError("unauthorized", 401)
        val fg = r.query["fg"] == "1"
        if (fg) a.lastFgAt = now()
        val j = snapshot(u, r.long("after"), fg).put("version", a.version)
        val s = u.couple?.let { shared[it.id] }
        if (s != null && s.canvasVersion != r.long("canvas")) j.put("canvas", canvasJson(s, u))
        return j
    }

    // ---- small helpers ------------------------------------------------------------------------

    private fun media(id: Long?): StubMedia = mediaById[id] ?: notFound()
    private fun media(s: StubShared, id: Long?): StubMedia = s.media.firstOrNull { it.id == id } ?: notFound()
    private fun notFound(): Nothing = throw StubError("not_found", 404)
    private fun item(list: List<JSONObject>, b: JSONObject) = list.firstOrNull { it.getLong("id") == b.getLong("id") } ?: notFound()
    private fun remove(list: MutableList<JSONObject>, b: JSONObject) { list.remove(item(list, b)) }
    private fun place(p: JSONObject, b: JSONObject) = p.put("name", b.getString("name"))
        .put("lat", b.getDouble("lat")).put("lon", b.getDouble("lon")).put("radius", b.getDouble("radius"))
    private fun stroke(b: JSONObject) = JSONObject().put("points", b.getJSONArray("points"))
        .put("color", b.optInt("color", 0)).put("width", b.optInt("width", 1))
    private fun newToken() = ByteArray(18).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun newCode(n: Int) = String(CharArray(n) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] })
    private fun normCode(s: String) = s.uppercase().filter { it.isLetterOrDigit() }

    internal companion object {
        const val GOOGLE_PREFIX = "stub-google:"
        const val HOLD_MS = 25_000L
        const val ONLINE_MS = 45_000L
        const val HOUR_MS = 3_600_000L
        const val REFRESH_GAP_MS = 1_000L
        const val FEED_MAX = 200
        const val FEED_DEFAULT = 20
        const val NAME_MAX = 30
        const val LOW_BATTERY = 15
        const val MAX_IMAGE = 40L shl 20
        const val MAX_VIDEO = 300L shl 20
        const val QUOTA = 2L shl 30
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val GAME_PATHS = setOf(
            "game", "c4", "wyr", "hidden", "guess", "truths", "mystery", "mastermind", "battleship",
            "hangman", "motus", "dots", "dames", "copycat", "pixels",
        )

        fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val h = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
            return 2 * 6_371_000.0 * Math.asin(Math.sqrt(h))
        }
    }
}

/** Runs the server on 127.0.0.1 (system property stub.port, default 8787) until killed. */
fun main() {
    val port = StubServer().start(System.getProperty("stub.port")?.toIntOrNull() ?: 8787)
    println("Ficelle stub server on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
