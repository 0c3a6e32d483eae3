/*
 * Wraps the server's JSON endpoints as suspend functions and turns replies into the app's data
 * classes. Most public methods build a JSONObject body and go through call, which serializes it
 * into an Upload, runs exchange on the IO dispatcher and parses the reply. Media, avatar and voice
 * uploads skip call and stream bytes through uploadFile or exchange. The Session supplies the
 * X-Session secret and the last seen notification id, which me and waitEvents send as an after=
 * parameter. Both of those decode through parseSnapshot and parseCouple, so the full state and a
 * live update come out in the same shape.
 */
package com.lo.couple

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Valeur texte-ou-null d'une clé JSON. */
internal fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else getString(key)

/**
 * Missing keys and JSON null both give null; a present value that cannot be read as a number still
 * throws JSONException.
 */
internal fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

/**
 * Same null rule as longOrNull, for decimals such as coordinates.
 */
internal fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else getDouble(key)

/**
 * Decodes an array of number arrays into nested float lists, one inner list per entry and in
 * order; for example [[1,2],[3]] gives [[1.0,2.0],[3.0]]. A missing or null key gives null, while
 * an empty array gives an empty list.
 */
internal fun JSONObject.drawingOrNull(key: String): List<List<Float>>? {
    if (isNull(key)) return null
    val strokes = getJSONArray(key)
    return List(strokes.length()) { s ->
        val stroke = strokes.getJSONArray(s)
        List(stroke.length()) { stroke.getDouble(it).toFloat() }
    }
}

/**
 * Same nesting as drawingOrNull but with ints, and a missing or null key gives an empty list
 * rather than null, so the battleship cell fields are never null.
 */
internal fun JSONObject.cellLists(key: String): List<List<Int>> {
    if (isNull(key)) return emptyList()
    val ships = getJSONArray(key)
    return List(ships.length()) { s ->
        val cells = ships.getJSONArray(s)
        List(cells.length()) { cells.getInt(it) }
    }
}

/**
 * myMark keeps only its first character, so it must be a non-empty string or the index throws;
 * board and myTurn are required, and winner may be null.
 */
internal fun JSONObject.gameOrNull(key: String): Game? {
    if (isNull(key)) return null
    val game = getJSONObject(key)
    return Game(
        game.getString("board"),
        game.getString("myMark")[0],
        game.getBoolean("myTurn"),
        game.stringOrNull("winner"),
    )
}

/**
 * mine comes from the caller because parseCanvas reads it from each stored stroke but forces false
 * for the live stroke; color falls back to 0 and width to 1 when absent.
 */
internal fun JSONObject.toStroke(mine: Boolean): CanvasStroke {
    val pts = getJSONArray("points")
    return CanvasStroke(
        mine,
        List(pts.length()) { pts.getDouble(it).toFloat() },
        optInt("color", 0),
        optInt("width", 1),
    )
}

/** Couche API JSON. */
class Api(internal val session: Session) {

    /** Crée le compte, renvoie le jeton. */
    suspend fun register(name: String): String {
        // A reply without a token key makes getString throw JSONException, which is not turned
        // into ApiException here.
        val body = JSONObject().put("name", name)
        val json = call("POST", "/register", body)
        return json.getString("token")
    }

    /** État complet : moi, partenaire, couple, notifications. */
    suspend fun me(foreground: Boolean = false): Snapshot {
        // Query parts are kept as nullable strings and joined after dropping nulls; for example,
        // foreground with last id 42 gives /me?fg=1&after=42, and neither gives /me? with an empty
        // query.
        val p = mutableListOf<String?>()
        if (foreground) p.add("fg=1")
        // ifEmpty turns the empty string from notificationsParam into null, so no stray & is
        // produced.
        p.add(notificationsParam().ifEmpty { null })
        val json = call("GET", "/me?" + p.filterNotNull().joinToString("&"))
        return parseSnapshot(json)
    }

    // Dernière notification reçue, pour ne demander que les suivantes.
    private fun notificationsParam(): String {
        // A negative id means none has been recorded, so no after parameter is sent; 0 and above
        // produce after=N.
        val last = session.lastNotificationId
        if (last < 0) return ""
        return "after=$last"
    }

    /**
     * Shared by me and waitEvents. Keys read with get* are required and throw JSONException when
     * missing, while opt* calls and the OrNull helpers tolerate absence.
     */
    private fun parseSnapshot(json: JSONObject): Snapshot {
        val meJson = json.getJSONObject("me")
        // isNull is true for both a missing key and JSON null, so partner stays null in either
        // case.
        val partnerJson = if (json.isNull("partner")) null else json.getJSONObject("partner")
        val me = meJson.let { o ->
            val id = o.getLong("id"); val name = o.getString("name")
            val mood = o.stringOrNull("mood"); val moodNote = o.stringOrNull("moodNote")
            val refreshAt = o.longOrNull("refreshRequestedAt")
            val lastId = o.getLong("lastNotificationId")
            // Défaut false si clé absente.
            val pushActive = o.optBoolean("pushActive", false)
            // There is no int OrNull helper, so the isNull guard reads color only when a real
            // value is present.
            val color = if (o.isNull("color")) null else o.getInt("color")
            val avatarAt = o.longOrNull("avatarAt")
            val googleEmail = o.stringOrNull("googleEmail")
            // défaut 0 si clé absente
            val tugsSent = o.optInt("tugsSent", 0)
            val tugsReceived = o.optInt("tugsReceived", 0)
            val tugsUnseen = o.optInt("tugsUnseen", 0)
            // notifications is a required array; each entry becomes a PushEvent in the order the
            // server sent them.
            val notifsArr = o.getJSONArray("notifications")
            val notifications = (0 until notifsArr.length()).map {
                val n = notifsArr.getJSONObject(it)
                PushEvent(
                    n.getLong("id"), n.getString("kind"),
                    n.stringOrNull("a"), n.stringOrNull("b"), n.getLong("at")
                )
            }
            val widgetNote = o.stringOrNull("widgetNote")
            val widgetDrawing = o.drawingOrNull("widgetDrawing")
            val widgetVoiceAt = o.longOrNull("widgetVoiceAt")
            // Arguments are positional, so their order must match the Me constructor exactly;
            // swapping two Long? or String? values would still compile.
            Me(
                id, name, mood, moodNote, refreshAt, tugsSent, tugsReceived, tugsUnseen, lastId,
                notifications, pushActive, color, avatarAt, googleEmail,
                widgetNote, widgetDrawing, widgetVoiceAt
            )
        }
        // Same positional-order rule as Me; battery and charging use isNull guards because no int
        // or boolean OrNull helper exists, and online falls back to false.
        val partner = partnerJson?.let { o ->
            Partner(
                o.getLong("id"), o.getString("name"),
                o.stringOrNull("mood"), o.stringOrNull("moodNote"), o.longOrNull("moodAt"),
                o.getString("level"), o.doubleOrNull("lat"), o.doubleOrNull("lon"),
                o.longOrNull("locAt"), if (o.isNull("battery")) null else o.getInt("battery"),
                if (o.isNull("charging")) null else o.getBoolean("charging"),
                o.stringOrNull("widgetNote"), o.drawingOrNull("widgetDrawing"),
                o.longOrNull("widgetVoiceAt"), o.stringOrNull("place"),
                o.longOrNull("lastTugAt"), o.optBoolean("online", false),
                if (o.isNull("color")) null else o.getInt("color"),
                o.longOrNull("avatarAt")
            )
        }
        val couple = if (json.isNull("couple")) null else parseCouple(json.getJSONObject("couple"))
        // Version de l'appli annoncée par le serveur (facultative).
        val app = json.optJSONObject("app")?.let {
            // versionCode falls back to 0 when absent, and a missing or non-object app entry
            // leaves app null.
            AppVersion(it.optInt("versionCode", 0), it.stringOrNull("versionName"))
        }
        return Snapshot(me, partner, couple, app)
    }

    /**
     * Builds the whole Couple from one object. dates, wishes, places, capsules, watchlist, agenda
     * and moodWeek are required arrays, and wyr, question, ritual and dailyPhoto are required
     * objects. Most game objects are optional and become null, while scores, copycat, pixels and
     * motus fall back to defaults; pixels, for instance, becomes 256 '0' characters with nextAt 0.
     */
    private fun parseCouple(j: JSONObject): Couple {
        val dates = j.getJSONArray("dates")
        val wishes = j.getJSONArray("wishes")
        val wyr = j.getJSONObject("wyr")
        // hidden may be missing or null, which leaves Couple.hidden null.
        val hidden = if (j.isNull("hidden")) null else j.getJSONObject("hidden")
        // Read up front although it is used last; a missing question object therefore fails before
        // any list is built.
        val q = j.getJSONObject("question")
        return Couple(
            since = j.stringOrNull("since"),
            dates = (0 until dates.length()).map {
                val d = dates.getJSONObject(it)
                // The date is kept as the server's string, with no parsing or validation here.
                ImportantDate(d.getLong("id"), d.getString("title"), d.getString("date"))
            },
            wishes = (0 until wishes.length()).map {
                val w = wishes.getJSONObject(it)
                Wish(w.getLong("id"), w.getString("text"), w.getBoolean("done"))
            },
            places = j.getJSONArray("places").let { a ->
                (0 until a.length()).map {
                    val p = a.getJSONObject(it)
                    // All five place fields are required, and radius is read as a double.
                    Place(
                        p.getLong("id"), p.getString("name"), p.getDouble("lat"),
                        p.getDouble("lon"), p.getDouble("radius")
                    )
                }
            },
            game = j.gameOrNull("game"),
            connect4 = j.gameOrNull("connect4"),
            wyr = WouldYouRather(
                wyr.getString("a"), wyr.getString("b"),
                wyr.stringOrNull("myChoice"), wyr.getBoolean("partnerAnswered"),
                wyr.stringOrNull("partnerChoice")
            ),
            canvasVersion = j.getLong("canvasVersion"),
            hidden = hidden?.let {
                // myHalf and both submitted flags are required; the top and bottom drawings may
                // each be null.
                HiddenDrawing(
                    it.getString("myHalf"), it.getBoolean("mySubmitted"),
                    it.getBoolean("partnerSubmitted"), it.drawingOrNull("top"),
                    it.drawingOrNull("bottom")
                )
            },
            wallpaperMediaId = j.longOrNull("wallpaperMediaId"),
            wallpaperDesign = j.stringOrNull("wallpaperDesign"),
            mediaVersion = j.getLong("mediaVersion"),

            ritual = j.getJSONObject("ritual").let {
                // The question is required; both answers may be null, with partnerAnswered as a
                // separate flag.
                Ritual(
                    it.getString("question"), it.stringOrNull("myAnswer"),
                    it.getBoolean("partnerAnswered"), it.stringOrNull("partnerAnswer")
                )
            },
            streak = j.getInt("streak"),
            moodWeek = j.getJSONArray("moodWeek").let { a ->
                (0 until a.length()).map {
                    // Each day keeps its label string, and either mood may be null.
                    val d = a.getJSONObject(it)
                    MoodDay(d.getString("day"), d.stringOrNull("mine"), d.stringOrNull("partner"))
                }
            },
            reunion = if (j.isNull("reunion")) null else j.getJSONObject("reunion").let {
                // A present reunion needs a date; place may be null.
                Reunion(it.getString("date"), it.stringOrNull("place"))
            },
            theme = if (j.isNull("theme")) null else j.getJSONObject("theme").let {
                // primary is required, and secondary falls back to 1 when absent.
                CoupleTheme(it.getInt("primary"), it.optInt("secondary", 1))
            },
            dailyPhoto = j.getJSONObject("dailyPhoto").let {
                // partnerSent is required; both media ids may be null.
                DailyPhoto(
                    it.longOrNull("mine"), it.getBoolean("partnerSent"), it.longOrNull("partner")
                )
            },
            guess = if (j.isNull("guess")) null else j.getJSONObject("guess").let {
                // A missing or null drawing becomes an empty list, so GuessGame always receives a
                // list; word may be null.
                GuessGame(
                    it.getBoolean("iDraw"), it.drawingOrNull("drawing") ?: emptyList(),
                    it.getInt("attempts"), it.stringOrNull("lastGuess"),
                    it.getBoolean("solved"), it.stringOrNull("word")
                )
            },
            capsules = j.getJSONArray("capsules").let { a ->
                (0 until a.length()).map {
                    val c = a.getJSONObject(it)
                    // Capsule text and mediaId are each optional, while openAt, opened and
                    // createdAt are required.
                    Capsule(
                        c.getLong("id"), c.getBoolean("mine"), c.getLong("openAt"),
                        c.getBoolean("opened"), c.stringOrNull("text"),
                        c.longOrNull("mediaId"), c.getLong("createdAt")
                    )
                }
            },
            watchlist = j.getJSONArray("watchlist").let { a ->
                (0 until a.length()).map {
                    val w = a.getJSONObject(it)
                    // Ratings use isNull guards, so an unrated item keeps null rather than 0.
                    WatchItem(
                        w.getLong("id"), w.getString("title"), w.getBoolean("watched"),
                        if (w.isNull("myRating")) null else w.getInt("myRating"),
                        if (w.isNull("partnerRating")) null else w.getInt("partnerRating")
                    )
                }
            },
            agenda = j.getJSONArray("agenda").let { a ->
                (0 until a.length()).map {
                    val e = a.getJSONObject(it)
                    // place is the only optional agenda field.
                    AgendaEvent(
                        e.getLong("id"), e.getString("title"), e.getLong("at"),
                        e.stringOrNull("place")
                    )
                }
            },
            scores = j.optJSONObject("scores").let { s ->
                fun score(name: String) = s?.optJSONObject(name)
                    .let { o ->
                        GameScore(
                            o?.optInt("me", 0) ?: 0,
                            o?.optInt("partner", 0) ?: 0
                        )
                    }
                // score never returns null: a missing scores object or a missing game entry gives
                // GameScore(0, 0). Its twelve keys are passed positionally and must stay in the
                // order of the Scores constructor.
                Scores(
                    score("ttt"), score("c4"), score("guess"), score("dots"), score("dames"),
                    score("copycat"), score("truths"), score("mystery"), score("mastermind"),
                    score("battleship"), score("hangman"), score("motus")
                )
            },
            dots = j.optJSONObject("dots")?.let { d ->
                DotsGame(
                    d.getString("edges"), d.getString("boxes"),
                    d.getString("myLetter")[0], d.getBoolean("myTurn"),
                    d.stringOrNull("winner"),
                    d.getInt("mine"), d.getInt("theirs")
                )
            },
            dames = j.optJSONObject("dames")?.let { d ->
                DamesGame(
                    d.getString("board"), d.getString("mySide")[0], d.getBoolean("myTurn"),
                    if (d.isNull("chain")) null else d.getInt("chain"),
                    d.stringOrNull("winner"),
                    d.getJSONArray("moves").let { mv ->
                        (0 until mv.length()).map {
                            // A present dames object needs a moves array; each entry becomes a
                            // DamesMove. chain above is null when the key is missing or null.
                            val m = mv.getJSONObject(it)
                            DamesMove(m.getInt("from"), m.getInt("to"), m.getBoolean("captured"))
                        }
                    }
                )
            },
            copycat = j.optJSONObject("copycat").let { cc ->
                fun round(r: JSONObject) = CopycatRound(
                    r.getLong("id"), r.getBoolean("challengerIsMe"), r.getLong("challengeMediaId"),
                    r.longOrNull("answerMediaId"), if (r.isNull("ok")) null else r.getBoolean("ok")
                )
                // Copycat is always built; without a copycat object, current is null and past is
                // empty. round needs id, challengerIsMe and challengeMediaId, and leaves
                // answerMediaId and ok null when they are missing.
                Copycat(
                    cc?.optJSONObject("current")?.let { round(it) },
                    cc?.optJSONArray("past")?.let { a ->
                        (0 until a.length()).map { round(a.getJSONObject(it)) }
                    } ?: emptyList()
                )
            },
            pixels = j.optJSONObject("pixels").let { p ->
                PixelArt(p?.getString("grid") ?: "0".repeat(256), p?.getLong("nextAt") ?: 0L)
            },
            truths = j.optJSONObject("truths")?.let { t ->
                Truths(
                    t.getLong("id"), t.getBoolean("mine"),
                    t.getJSONArray("statements").let { a ->
                        (0 until a.length()).map { a.getString(it) }
                    },
                    if (t.isNull("lie")) null else t.getInt("lie"),
                    if (t.isNull("guess")) null else t.getInt("guess")
                )
            },
            mystery = j.optJSONObject("mystery")?.let { m ->
                Mystery(
                    m.getBoolean("mine"), m.getLong("mediaId"), m.getInt("attempts"),
                    m.stringOrNull("lastGuess"),
                    m.getBoolean("solved"), m.getBoolean("over"), m.stringOrNull("answer")
                )
            },
            mastermind = j.optJSONObject("mastermind")?.let { m ->
                Mastermind(
                    m.getBoolean("mine"),
                    m.getJSONArray("guesses").let { g ->
                        (0 until g.length()).map {
                            // Each guess keeps its code string and the server's black and white
                            // counts, which are not checked here.
                            val x = g.getJSONObject(it)
                            MastermindGuess(x.getString("code"), x.getInt("black"), x.getInt("white"))
                        }
                    },
                    m.getBoolean("solved"), m.getBoolean("over"), m.stringOrNull("code")
                )
            },
            battleship = j.optJSONObject("battleship")?.let { b ->
                Battleship(
                    b.getString("phase"), b.getBoolean("myPlaced"),
                    b.cellLists("myShips"),
                    b.getString("myShots"), b.getString("shotsOnMe"),
                    b.cellLists("sunkByMe"), b.cellLists("sunkOnMe"), b.getBoolean("myTurn"),
                    b.stringOrNull("winner"),
                    b.cellLists("theirShips")
                )
            },
            hangman = j.optJSONObject("hangman")?.let { h ->
                Hangman(
                    h.getBoolean("mine"), h.getString("mask"), h.stringOrNull("word"),
                    h.getString("letters"), h.getInt("wrong"), h.getInt("maxWrong"),
                    h.stringOrNull("hint"), h.getBoolean("solved"), h.getBoolean("over")
                )
            },
            motus = j.optJSONObject("motus")?.let { m ->
                Motus(
                    m.getString("first").firstOrNull() ?: '?',
                    m.getInt("length"), m.getInt("tries"),
                    m.getJSONArray("myGuesses").let { g ->
                        (0 until g.length()).map { i ->
                            val x = g.getJSONObject(i)
                            // marks is an int array per guess. An empty first string gives '?',
                            // and a missing motus object is replaced by a default Motus with '?',
                            // length 6, 6 tries and no guesses.
                            MotusGuess(x.getString("guess"),
                                x.getJSONArray("marks").let { mk -> (0 until mk.length()).map { mk.getInt(it) } })
                        }
                    },
                    m.getBoolean("myDone"), m.getBoolean("mySolved"),
                    m.getBoolean("partnerDone"), m.getInt("partnerTries"),
                    m.getBoolean("partnerSolved"),
                    m.stringOrNull("answer"),
                    m.stringOrNull("result")
                )
            } ?: Motus('?', 6, 6, emptyList(), false, false, false, 0, false, null, null),
            question = Question(
                q.getString("text"), q.stringOrNull("myAnswer"),
                q.getBoolean("partnerAnswered"), q.stringOrNull("partnerAnswer")
            ),
        )
    }

    // LIVE
    /** Attente longue, version de canvas + ce qui a bougé. */
    suspend fun waitEvents(
        since: Long?, knownCanvasVersion: Long, foreground: Boolean = false
    ): LiveUpdate {
        // Each part is null when it does not apply; listOfNotNull drops them and keeps the order
        // since, canvas, fg, after. For example, since null, canvas 7, not foreground and last id
        // -1 give /events?canvas=7.
        val s = since?.let { "since=$it" }
        val n = notificationsParam().ifEmpty { null }
        val c = "canvas=$knownCanvasVersion"
        val f = if (foreground) "fg=1" else null
        val path = "/events?" + listOfNotNull(s, c, f, n).joinToString("&")
        // Uses the 40 s read timeout instead of 8 s, so a request the server holds open does not
        // fail early.
        val json = call("GET", path, readTimeoutMs = EVENTS_TIMEOUT_MS)
        // version is always required. The snapshot is parsed only when the reply has a me key, and
        // the canvas only when it is present and not null.
        return LiveUpdate(
            json.getLong("version"),
            if (json.has("me")) parseSnapshot(json) else null,
            if (json.isNull("canvas")) null else parseCanvas(json.getJSONObject("canvas"))
        )
    }

    /** Demande au partenaire de rafraîchir son statut. */
    suspend fun requestPartnerRefresh() {
        call("POST", "/refresh-partner")
    }

    // Widget d'accueil
    suspend fun setWidgetNote(note: String) {
        call("PUT", "/widget/note", JSONObject().put("note", note))
    }

    /**
     * Each float is widened to Double before going into JSONArray; the outer list keeps one inner
     * array per stroke.
     */
    suspend fun setWidgetDrawing(drawing: List<List<Float>>) {
        call("PUT", "/widget/drawing",
            JSONObject().put("strokes", JSONArray(drawing.map { s -> JSONArray(s.map { it.toDouble() }) })))
    }

    /** Message vocal déposé sur le widget. */
    suspend fun setWidgetVoice(bytes: ByteArray) {
        // Goes through exchange rather than call, so the reply is neither parsed nor checked as
        // JSON. The array length gives the fixed streaming size.
        exchange(
            "PUT", "/widget/voice", UPLOAD_TIMEOUT_MS,
            Upload("audio/mp4", bytes.size.toLong()) { it.write(bytes) }
        )
    }

    // COUPLE
    suspend fun setSince(date: String) {
        call("PUT", "/couple", JSONObject().put("since", date))
    }
    suspend fun addDate(title: String, date: String) {
        call("POST", "/dates", JSONObject().put("title", title).put("date", date))
    }
    suspend fun deleteDate(id: Long) {
        call("POST", "/dates/delete", JSONObject().put("id", id))
    }
    suspend fun addWish(text: String) {
        call("POST", "/wishes", JSONObject().put("text", text))
    }
    suspend fun toggleWish(id: Long) {
        call("POST", "/wishes/toggle", JSONObject().put("id", id))
    }
    suspend fun deleteWish(id: Long) {
        call("POST", "/wishes/delete", JSONObject().put("id", id))
    }

    // 2 VÉRITÉS 1 MENSONGE
    suspend fun newTruths(statements: List<String>, lie: Int) {
        // lie is sent as given; nothing here checks that it is a valid index into statements.
        call("POST", "/truths/new", JSONObject().put("statements", JSONArray(statements)).put("lie", lie))
    }
    suspend fun guessTruths(index: Int) {
        call("POST", "/truths/guess", JSONObject().put("index", index))
    }

    // IMAGE MYSTÈRE
    suspend fun newMystery(mediaId: Long, answer: String) {
        call("POST", "/mystery/new", JSONObject().put("mediaId", mediaId).put("answer", answer))
    }
    suspend fun tryMystery(word: String) {
        call("POST", "/mystery/try", JSONObject().put("word", word))
    }
    suspend fun giveUpMystery() {
        call("POST", "/mystery/giveup")
    }

    // MASTERMIND
    suspend fun newMastermind(code: String) {
        call("POST", "/mastermind/new", JSONObject().put("code", code))
    }
    suspend fun tryMastermind(code: String) {
        call("POST", "/mastermind/try", JSONObject().put("code", code))
    }

    // BATAILLE NAVALE
    suspend fun newBattleship(ships: List<List<Int>>) {
        // Each ship's cell list becomes its own JSON array inside ships.
        call("POST", "/battleship/new", JSONObject().put("ships", JSONArray(ships.map { JSONArray(it) })))
    }
    suspend fun placeBattleship(ships: List<List<Int>>) {
        // Same ships shape as newBattleship.
        call("POST", "/battleship/place", JSONObject().put("ships", JSONArray(ships.map { JSONArray(it) })))
    }
    suspend fun shootBattleship(cell: Int) {
        call("POST", "/battleship/shoot", JSONObject().put("cell", cell))
    }

    // PENDU
    suspend fun newHangman(word: String, hint: String?) {
        // JSONObject.NULL sends an explicit null. org.json's put with a plain null would remove
        // the hint key instead.
        call("POST", "/hangman/new", JSONObject().put("word", word).put("hint", hint ?: JSONObject.NULL))
    }
    suspend fun hangmanLetter(letter: Char) {
        // The char is sent as a one-character string.
        call("POST", "/hangman/letter", JSONObject().put("letter", letter.toString()))
    }

    // MOTUS
    suspend fun tryMotus(word: String) {
        call("POST", "/motus/try", JSONObject().put("word", word))
    }

    // DOTS AND BOXES
    suspend fun newDots() {
        call("POST", "/dots/new")
    }
    suspend fun playDots(edge: Int) {
        call("POST", "/dots/move", JSONObject().put("edge", edge))
    }

    // DAMES ANGLAISES
    suspend fun newDames() {
        call("POST", "/dames/new")
    }
    suspend fun playDames(from: Int, to: Int) {
        call("POST", "/dames/move", JSONObject().put("from", from).put("to", to))
    }

    // COPYCAT
    suspend fun copycatNew(mediaId: Long) {
        call("POST", "/copycat/new", JSONObject().put("mediaId", mediaId))
    }
    suspend fun copycatAnswer(mediaId: Long) {
        call("POST", "/copycat/answer", JSONObject().put("mediaId", mediaId))
    }
    suspend fun copycatJudge(ok: Boolean) {
        call("POST", "/copycat/judge", JSONObject().put("ok", ok))
    }

    // PIXEL ART
    suspend fun placePixel(index: Int, color: Int) {
        call("POST", "/pixels/place", JSONObject().put("index", index).put("color", color))
    }
    suspend fun clearPixels() {
        call("POST", "/pixels/clear")
    }

    // MORPION
    suspend fun newGame() {
        call("POST", "/game/new")
    }
    suspend fun playMove(cell: Int) {
        call("POST", "/game/move", JSONObject().put("cell", cell))
    }

    // LIEUX AIMÉS
    suspend fun addPlace(name: String, latitude: Double, longitude: Double, radiusMeters: Double) {
        // All five fields are always sent; the coordinates and radius are not range-checked here.
        call(
            "POST", "/places",
            JSONObject().put("name", name).put("lat", latitude).put("lon", longitude).put("radius", radiusMeters)
        )
    }

    suspend fun updatePlace(id: Long, name: String, latitude: Double, longitude: Double, radiusMeters: Double) {
        call(
            "POST", "/places/update",
            JSONObject().put("id", id).put("name", name).put("lat", latitude).put("lon", longitude).put("radius", radiusMeters)
        )
    }

    suspend fun deletePlace(id: Long) {
        call("POST", "/places/delete", JSONObject().put("id", id))
    }

    // Historique
    suspend fun history(): List<HistoryEntry> {
        // entries is a required array; a reply without it throws JSONException.
        val arr = call("GET", "/history").getJSONArray("entries")
        return (0 until arr.length()).map {
            val e = arr.getJSONObject(it)
            HistoryEntry(e.getBoolean("mine"), e.getString("kind"), e.stringOrNull("a"), e.stringOrNull("b"), e.getLong("at"))
        }
    }

    /** Puissance 4. */
    suspend fun newConnect4() {
        call("POST", "/c4/new")
    }
    suspend fun playConnect4(column: Int) {
        call("POST", "/c4/move", JSONObject().put("column", column))
    }

    // TU PRÉFÈRES
    suspend fun answerWyr(choice: String) {
        call("POST", "/wyr/answer", JSONObject().put("choice", choice))
    }
    suspend fun nextWyr() {
        call("POST", "/wyr/next")
    }

    // CANEVAS
    suspend fun canvas(): CanvasData = parseCanvas(call("GET", "/canvas"))

    private fun parseCanvas(json: JSONObject): CanvasData {
        val strokes = json.getJSONArray("strokes")
        return CanvasData(
            json.getLong("version"),
            (0 until strokes.length()).map {
                // Each stored stroke supplies its own mine flag, while the live stroke below is
                // always decoded with mine = false.
                strokes.getJSONObject(it).toStroke(strokes.getJSONObject(it).getBoolean("mine"))
            },
            if (json.isNull("live")) null else json.getJSONObject("live").toStroke(false)
        )
    }

    suspend fun addCanvasStroke(points: List<Float>, color: Int, width: Int) {
        // Shares strokeJson with sendLiveStroke, so both endpoints get the same points, color and
        // width shape.
        call("POST", "/canvas/stroke", strokeJson(points, color, width))
    }

    suspend fun sendLiveStroke(points: List<Float>, color: Int, width: Int) {
        call("POST", "/canvas/live", strokeJson(points, color, width))
    }

    private fun strokeJson(points: List<Float>, color: Int, width: Int) =
        JSONObject()
            .put("points", JSONArray(points.map { it.toDouble() }))
            .put("color", color).put("width", width)

    // TUG (défaut 1)
    suspend fun tug(count: Int = 1) {
        // Passes TIMEOUT_MS explicitly, the same value as call's default read timeout.
        call("POST", "/tug", JSONObject().put("count", count), TIMEOUT_MS)
    }

    // COMPTE
    // Code de récupération du compte.
    suspend fun recoveryCode(): String = call("POST", "/recovery/code").getString("code")

    /** Récupère le compte à l'aide d'un code, renvoie un nouveau jeton. */
    suspend fun recover(code: String): String {
        val json = call(
            "POST", "/recover",
            JSONObject().put("code", code)
        )
        return json.getString("token")
    }

    /** Enregistre le jeton push de l'appareil. */
    suspend fun registerPush(token: String) {
        call("PUT", "/push", JSONObject().put("token", token))
    }

    /** Échange un jeton Google contre un jeton de session ; indique aussi si le compte vient d'être créé. */
    suspend fun authGoogle(idToken: String): Pair<String, Boolean> {
        val json = call("POST", "/auth/google", JSONObject().put("idToken", idToken))
        // Returns the session token paired with the created flag; both keys are required.
        return json.getString("token") to json.getBoolean("created")
    }

    // RITUEL
    suspend fun answerRitual(text: String) {
        call("POST", "/ritual/answer", JSONObject().put("text", text))
    }

    // RETROUVAILLES
    suspend fun setReunion(date: String?, place: String?) {
        // Null arguments become explicit JSON nulls, so both keys are always present in the
        // request.
        call(
            "PUT", "/couple/reunion",
            JSONObject().put("date", date ?: JSONObject.NULL).put("place", place ?: JSONObject.NULL)
        )
    }

    // THÈME
    suspend fun setTheme(primary: Int?, secondary: Int?) {
        // As with setReunion, a null value is sent as JSON null rather than omitted.
        call(
            "PUT", "/couple/theme",
            JSONObject().put("primary", primary ?: JSONObject.NULL).put("secondary", secondary ?: JSONObject.NULL)
        )
    }

    // CAPSULES
    suspend fun addCapsule(openAt: Long, text: String?, mediaId: Long?) {
        // openAt is always sent; a missing text or mediaId is sent as JSON null.
        call(
            "POST", "/capsules",
            JSONObject().put("openAt", openAt).put("text", text ?: JSONObject.NULL)
                .put("mediaId", mediaId ?: JSONObject.NULL)
        )
    }
    suspend fun deleteCapsule(id: Long) {
        call("POST", "/capsules/delete", JSONObject().put("id", id))
    }

    // DEVINE LE DESSIN
    suspend fun newGuess(word: String, drawing: List<List<Float>>) {
        val strokes = JSONArray(drawing.map { s -> JSONArray(s.map { it.toDouble() }) })
        call("POST", "/guess/new", JSONObject().put("word", word).put("strokes", strokes))
    }

    /** Renvoie vrai si le mot est le bon. */
    suspend fun tryGuess(word: String): Boolean {
        val json = call("POST", "/guess/try", JSONObject().put("word", word))
        // A reply without correct throws JSONException rather than returning false.
        return json.getBoolean("correct")
    }

    // À REGARDER
    suspend fun addWatch(title: String) {
        call("POST", "/watch", JSONObject().put("title", title))
    }
    suspend fun updateWatch(id: Long, watched: Boolean?, rating: Int?) {
        // Only non-null arguments are added, so a null leaves that field out instead of sending
        // null; for example, updateWatch(3, null, 4) sends {"id":3,"rating":4}.
        val body = JSONObject().put("id", id)
        if (watched != null) body.put("watched", watched)
        if (rating != null) body.put("rating", rating)
        call("POST", "/watch/update", body)
    }
    suspend fun deleteWatch(id: Long) {
        call("POST", "/watch/delete", JSONObject().put("id", id))
    }

    // AGENDA
    suspend fun addAgenda(title: String, at: Long, place: String?) {
        call(
            "POST", "/agenda",
            JSONObject().put("title", title).put("at", at).put("place", place ?: JSONObject.NULL)
        )
    }
    suspend fun deleteAgenda(id: Long) {
        call("POST", "/agenda/delete", JSONObject().put("id", id))
    }

    // RÉTROSPECTIVE
    suspend fun retro(): Retro {
        val j = call("GET", "/retro")
        // Every count is required and passed positionally, so the order must match the Retro
        // constructor.
        return Retro(
            j.getInt("days"), j.getInt("moods"), j.getInt("tugs"), j.getInt("notes"),
            j.getInt("answers"), j.getInt("photos"), j.getInt("videos"), j.getInt("places"),
            j.getInt("activeDays"), j.stringOrNull("myTopMood"), j.stringOrNull("partnerTopMood"),
            j.longOrNull("firstPhotoId"), j.getInt("bestStreak")
        )
    }

    suspend fun deleteAccount() {
        call("DELETE", "/me")
    }

    suspend fun clearCanvas() {
        call("POST", "/canvas/clear")
    }

    // DESSIN CACHÉ
    suspend fun newHidden() {
        call("POST", "/hidden/new")
    }
    suspend fun submitHidden(drawing: List<List<Float>>) {
        call("POST", "/hidden/submit",
            JSONObject().put("strokes", JSONArray(drawing.map { s -> JSONArray(s.map { it.toDouble() }) })))
    }

    suspend fun answerQuestion(text: String) {
        call("POST", "/question/answer", JSONObject().put("text", text))
    }

    // MISE EN RELATION
    /** Génère un code d'appairage pour l'autre appareil. */
    suspend fun pairCode(): String {
        val json = call("POST", "/pair/code")
        return json.getString("code")
    }

    /** Rejoint le partenaire avec son code. */
    suspend fun join(code: String) {
        call("POST", "/pair/join", JSONObject().put("code", code))
    }

    /** Rompt l'appairage. */
    suspend fun unpair() {
        call("DELETE", "/pair")
    }

    // STATUT
    /** Envoie le niveau de partage, la position et la batterie. */
    suspend fun putStatus(level: String, position: Position?, battery: Int?, charging: Boolean?) {
        // Optional values are left out rather than sent as null; accuracy travels only together
        // with lat and lon.
        val body = JSONObject().put("level", level)
        if (position != null) {
            body.put("lat", position.latitude)
            body.put("lon", position.longitude)
            body.put("accuracy", position.accuracyMeters)
        }
        battery?.let { body.put("battery", it) }
        charging?.let { body.put("charging", it) }
        call("PUT", "/status", body)
    }

    /** Envoie l'humeur ; la note seulement si non vide. */
    suspend fun putMood(mood: String, note: String?) {
        val body = JSONObject().put("mood", mood)
        // isNullOrBlank also drops a note made only of spaces.
        if (!note.isNullOrBlank()) body.put("note", note)
        call("PUT", "/mood", body)
    }

    // RÉSEAU
    internal class Upload(
        val mime: String, val size: Long,
        val headers: Map<String, String> = emptyMap(),
        val write: (OutputStream) -> Unit
    )

    /**
     * Turns a JSON exchange into a JSONObject. An empty reply becomes an empty object, so
     * endpoints with no reply body still succeed. Text that does not parse becomes
     * ApiException("server_error").
     */
    private suspend fun call(
        method: String, path: String, body: JSONObject? = null,
        readTimeoutMs: Int = TIMEOUT_MS
    ): JSONObject {
        val upload = body?.let { b ->
            val size = b.toString().toByteArray(Charsets.UTF_8).size.toLong()
            // The body is serialized again at write time; this matches the size computed above as
            // long as b is not changed in between.
            Upload("application/json", size) { it.write(b.toString().toByteArray(Charsets.UTF_8)) }
        }
        val text = exchange(method, path, readTimeoutMs, upload)
        return try { if (text.isEmpty()) JSONObject() else JSONObject(text) }
        catch (e: JSONException) { throw ApiException("server_error") }
    }

    /** Envoie un fichier et renvoie l'identifiant attribué par le serveur. */
    private suspend fun uploadFile(path: String, upload: Upload): Long {
        // The reply must be a JSON object: an empty or non-JSON body gives
        // ApiException("server_error"), and a missing id gives 0.
        val text = exchange("POST", path, UPLOAD_TIMEOUT_MS, upload)
        return try { JSONObject(text).optLong("id", 0) }
        catch (e: JSONException) { throw ApiException("server_error") }
    }

    private suspend fun exchange(
        method: String, path: String, readTimeoutMs: Int,
        upload: Upload?
    ): String =
        withContext(Dispatchers.IO) {
            // path is appended to Session.serverUrl unchanged, so it must start with / and carry
            // any query string itself.
            val conn = (URL(Session.serverUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                this.readTimeout = readTimeoutMs
                setRequestProperty("X-Session", session.secret)
                setRequestProperty("Connection", "close")
                setRequestProperty("Cache-Control", "no-store")
                setRequestProperty("User-Agent", Session.USER_AGENT)
            }
            try {
                if (upload != null) {
                    // Streaming mode and request properties must be set before outputStream is
                    // opened, because HttpURLConnection rejects them once it is connected.
                    conn.doOutput = true
                    conn.setFixedLengthStreamingMode(upload.size)
                    conn.setRequestProperty("Content-Type", upload.mime)
                    // Extra headers are applied after Content-Type, so an entry with that name
                    // would replace it.
                    for ((k, v) in upload.headers) conn.setRequestProperty(k, v)
                    conn.outputStream.use { upload.write(it) }
                }
                // errorStream can be null, for example when there is no body, so the text falls
                // back to an empty string.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.readText() ?: ""
                // 401 avec un corps d'erreur de l'API : session invalide.
                if (conn.responseCode == 401 && text.contains("\"error\"")) {
                    // A 401 whose body has no "error" text skips this branch and becomes
                    // ApiException("http_401") below.
                    throw SessionInvalidException()
                }
                // Corps d'erreur structuré : {"error": code}, sinon code HTTP.
                if (conn.responseCode !in 200..299) {
                    // For example, a 404 with an HTML body fails to parse, gives "", and leaves
                    // the code http_404.
                    val code = runCatching { JSONObject(text).optString("error") }
                        .getOrDefault("").ifEmpty { "http_${conn.responseCode}" }
                    throw ApiException(code)
                }
                text
            } catch (e: IOException) {
                // Only IOException is mapped to network. ApiException is not an IOException, so
                // the ones thrown above pass through unchanged.
                throw ApiException("network")
            } finally {
                // Runs on success and on every exception path, so the connection is always
                // released.
                conn.disconnect()
            }
        }

    /** Métadonnées des médias, sans le binaire. */
    suspend fun mediaList(): MediaList {
        val o = call("GET", "/media")
        val arr = o.getJSONArray("items")
        return MediaList(
            o.getLong("quotaBytes"), o.getLong("usedBytes"),
            (0 until arr.length()).map {
                val m = arr.getJSONObject(it)
                // Fields are positional to match MediaItem; lat and lon may each be null
                // independently.
                MediaItem(
                    m.getLong("id"), m.getBoolean("mine"), m.getString("kind"),
                    m.getString("mime"), m.getLong("size"), m.stringOrNull("caption"),
                    m.getBoolean("hasThumb"), m.getLong("at"),
                    m.doubleOrNull("lat"), m.doubleOrNull("lon"),
                    // Défaut false si clé absente.
                    m.optBoolean("geoChecked", false)
                )
            }
        )
    }

    /** Le corps est écrit en flux par `write`. */
    suspend fun uploadMedia(
        mime: String, caption: String?, size: Long,
        write: (OutputStream) -> Unit, daily: Boolean = false, forGame: Boolean = false,
        geo: Pair<Double, Double>? = null, geoChecked: Boolean = false
    ): Long {
        // La légende est URL-encodée, espaces en %20.
        val headers = (caption?.let {
            // URLEncoder writes spaces as +, so they are turned into %20. A literal + in the
            // caption was already encoded as %2B and is not affected; "a b+c" becomes a%20b%2Bc.
            mapOf("X-Caption" to URLEncoder.encode(it, "UTF-8").replace("+", "%20"))
        } ?: emptyMap()) +
            (if (daily) mapOf("X-Daily" to "1") else emptyMap()) +
            (if (forGame) mapOf("X-Purpose" to "game") else emptyMap()) +
            (if (geo != null) mapOf(
                "X-Lat" to geo.first.toString(), "X-Lon" to geo.second.toString()
            ) else emptyMap()) +
            (if (geoChecked) mapOf("X-Geo-Checked" to "1") else emptyMap())
        // The optional headers are merged with +, and each absent option adds an empty map. The id
        // comes from uploadFile and is 0 if the reply has none.
        return uploadFile("/media", Upload(mime, size, headers, write))
    }

    /** Modifie la position d'une photo (null l'efface). */
    suspend fun setMediaGeo(id: Long, geo: Pair<Double, Double>?) {
        // A null geo sends explicit JSON nulls for both lat and lon.
        call("POST", "/media/geo", JSONObject().put("id", id)
            .put("lat", geo?.first ?: JSONObject.NULL)
            .put("lon", geo?.second ?: JSONObject.NULL))
    }

    suspend fun uploadThumb(id: Long, bytes: ByteArray) {
        // The media id goes in the query string, and the id returned by uploadFile is discarded.
        uploadFile("/media/thumb?id=$id", Upload("image/jpeg", bytes.size.toLong()) { it.write(bytes) })
    }

    suspend fun deleteMedia(id: Long) {
        call("POST", "/media/delete", JSONObject().put("id", id))
    }

    // Fond d'écran du couple (null pour remettre le défaut)
    suspend fun setCoupleWallpaper(mediaId: Long?) {
        // A null mediaId is sent as JSON null rather than omitted.
        call(
            "PUT", "/couple/wallpaper",
            JSONObject().put("mediaId", mediaId ?: JSONObject.NULL)
        )
    }

    suspend fun putWallpaperDesign(design: String) {
        call("PUT", "/couple/wallpaper-design", JSONObject().put("design", design))
    }

    // PROFIL : couleur, prénom, avatar
    suspend fun updateProfile(color: Int?, name: String?) {
        // If both arguments are null, the body is the empty object {}.
        val body = JSONObject()
        if (color != null) body.put("color", color)
        if (name != null) body.put("name", name)
        call("PUT", "/profile", body)
    }

    suspend fun uploadAvatar(bytes: ByteArray) {
        // Uses the same multi-part path as media uploads; the returned id is ignored.
        uploadFile("/profile/photo", Upload("image/jpeg", bytes.size.toLong()) { it.write(bytes) })
    }

    /** Export des données. */
    suspend fun export(): String = exchange("GET", "/export", TIMEOUT_MS, null)

    /**
     * Values are in milliseconds. The connect timeout is always TIMEOUT_MS; the read timeout is 8
     * s by default, 40 s for the events long poll and 10 minutes for uploads.
     */
    private companion object {
        const val TIMEOUT_MS = 8_000
        const val EVENTS_TIMEOUT_MS = 40_000
        const val UPLOAD_TIMEOUT_MS = 600_000
    }
}
