/*
 * Part of the stand-in for the app's server, which cannot be had: the games. Each game keeps its
 * state in couple.games under its path's first segment and is shown from the viewer's side.
 * Boards travel as strings, one character a cell row by row ('.' empty); marks and winners are
 * letters, or "draw".
 */
package com.lo.couple.stub

import java.text.Normalizer
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StubGames {
    private val desks: List<GameDesk> = listOf(
        LineDesk("game", "game", "ttt", 3, 3, 3, gravity = false),
        LineDesk("c4", "connect4", "c4", 7, 6, 4, gravity = true),
        WyrDesk, PixelsDesk, HiddenDesk, GuessDesk, CopycatDesk, TruthsDesk, MysteryDesk,
        DotsDesk, DamesDesk, BattleshipDesk, MastermindDesk, HangmanDesk, MotusDesk,
    )
    private val scoreKeys = listOf(
        "ttt", "c4", "guess", "dots", "dames", "copycat", "truths", "mystery", "mastermind",
        "battleship", "hangman", "motus",
    )

    /** Answers a game request; null when call.path is not a game's path. */
    fun route(call: StubCall): JSONObject? {
        val parts = call.path.removePrefix("/").split("/")
        val desk = desks.firstOrNull { it.path == parts[0] } ?: return null
        if (parts.size != 2 || call.method != "POST") return null
        return synchronized(call.couple) {
            val out = try {
                desk.act(call, parts[1])
            } catch (e: JSONException) {
                throw StubError("bad_request")
            } ?: return null
            call.hooks.changed(call.couple)
            out
        }
    }

    /** Adds each game's section to the couple JSON as seen by viewer, and the scores. */
    fun putInto(json: JSONObject, couple: StubCouple, viewer: StubUser): Unit = synchronized(couple) {
        for (d in desks) d.view(couple, viewer)?.let { json.put(d.section, it) }
        val partner = couple.partnerOf(viewer)
        val scores = JSONObject()
        for (k in scoreKeys) {
            val s = couple.scores[k]
            scores.put(k, JSONObject().put("me", s?.get(viewer.id) ?: 0).put("partner", s?.get(partner.id) ?: 0))
        }
        json.put("scores", scores)
    }
}

/** One game: its path's actions and its section in the couple JSON. */
internal abstract class GameDesk(val path: String, val section: String) {
    /** Plays one action; null when the action is unknown. */
    abstract fun act(c: StubCall, action: String): JSONObject?
    /** The section as the viewer sees it; null when there is none. */
    abstract fun view(couple: StubCouple, me: StubUser): JSONObject?

    @Suppress("UNCHECKED_CAST")
    fun <T> state(couple: StubCouple): T? = couple.games[path] as T?
    fun <T> current(c: StubCall): T = state(c.couple) ?: fail("no_game")

    val OK get() = JSONObject()
    fun fail(code: String): Nothing = throw StubError(code)
    fun StubCall.note(kind: String, a: String? = null, b: String? = null) = hooks.notify(user, kind, a, b)
    val StubCall.partner get() = couple.partnerOf(user)
    fun StubUser.isU(other: StubUser?) = other != null && id == other.id
    fun JSONObject.putN(key: String, value: Any?): JSONObject = put(key, value ?: JSONObject.NULL)

    companion object {
        val roundIds = AtomicLong()

        /** Upper case without accents or surrounding blanks: "  Été " gives "ETE". */
        fun plain(s: String): String =
            Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").uppercase()
    }
}

// ---- Tu préfères

internal object WyrDesk : GameDesk("wyr", "wyr") {
    private class Wyr(var index: Int) { val choices = HashMap<Long, String>() }

    private val prompts = listOf(
        "Voyager dans le passé" to "Voyager dans le futur",
        "Un week-end à la mer" to "Un week-end à la montagne",
        "Ne plus jamais manger de chocolat" to "Ne plus jamais manger de fromage",
        "Lire dans les pensées" to "Être invisible",
        "Un dîner aux chandelles" to "Un pique-nique au soleil",
        "Toujours avoir trop chaud" to "Toujours avoir un peu froid",
        "Vivre à la campagne" to "Vivre en pleine ville",
        "Un film à la maison" to "Une soirée au restaurant",
        "Savoir cuisiner comme un chef" to "Savoir danser comme un pro",
        "Se lever tôt" to "Se coucher tard",
    )

    private fun wyr(couple: StubCouple) = couple.games.getOrPut(path) { Wyr((couple.id % prompts.size).toInt()) } as Wyr

    override fun act(c: StubCall, action: String): JSONObject? {
        val w = wyr(c.couple)
        when (action) {
            "answer" -> {
                val (a, b) = prompts[w.index]
                // "a" / "b", or the prompt's own text.
                w.choices[c.user.id] = when (c.body.getString("choice")) {
                    "a", a -> "a"
                    "b", b -> "b"
                    else -> fail("bad_choice")
                }
                c.note("wyr")
            }
            "next" -> { w.index = (w.index + 1) % prompts.size; w.choices.clear() }
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject {
        val w = wyr(couple)
        val mine = w.choices[me.id]
        val theirs = w.choices[couple.partnerOf(me).id]
        return JSONObject().put("a", prompts[w.index].first).put("b", prompts[w.index].second)
            .putN("myChoice", mine).put("partnerAnswered", theirs != null)
            .putN("partnerChoice", if (mine != null) theirs else null)
    }
}

// ---- Pixel art

internal object PixelsDesk : GameDesk("pixels", "pixels") {
    private class Pixels { val grid = CharArray(256) { '0' }; val nextAt = HashMap<Long, Long>() }

    const val WAIT_MS = 60_000L

    override fun act(c: StubCall, action: String): JSONObject? {
        val p = c.couple.games.getOrPut(path) { Pixels() } as Pixels
        when (action) {
            "place" -> {
                val i = c.body.getInt("index")
                val color = c.body.getInt("color")
                if (i !in 0..255 || color !in 0..15) fail("bad_pixel")
                val now = c.hooks.now()
                if (now < (p.nextAt[c.user.id] ?: 0L)) fail("pixel_wait")
                p.grid[i] = Character.forDigit(color, 16)
                // One pixel, then a wait that ends early once the partner places theirs.
                p.nextAt[c.user.id] = now + WAIT_MS
                p.nextAt.remove(c.partner.id)
                c.note("pixel")
            }
            "clear" -> p.grid.fill('0')
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject {
        val p = state<Pixels>(couple)
        return JSONObject().put("grid", p?.let { String(it.grid) } ?: "0".repeat(256))
            .put("nextAt", p?.nextAt?.get(me.id) ?: 0L)
    }
}

// ---- Dessin caché

internal object HiddenDesk : GameDesk("hidden", "hidden") {
    private class Hidden(val top: StubUser) { val halves = HashMap<Long, JSONArray>() }

    override fun act(c: StubCall, action: String): JSONObject? {
        when (action) {
            "new" -> c.couple.games[path] = Hidden(c.user)
            "submit" -> {
                val h = current<Hidden>(c)
                if (h.halves.containsKey(c.user.id)) fail("already_sent")
                h.halves[c.user.id] = c.body.getJSONArray("strokes")
            }
            else -> return null
        }
        c.note("hidden")
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val h = state<Hidden>(couple) ?: return null
        val both = h.halves.size == 2
        return JSONObject().put("myHalf", if (me.isU(h.top)) "top" else "bottom")
            .put("mySubmitted", h.halves.containsKey(me.id))
            .put("partnerSubmitted", h.halves.containsKey(couple.partnerOf(me).id))
            .putN("top", if (both) h.halves[h.top.id] else null)
            .putN("bottom", if (both) h.halves[couple.partnerOf(h.top).id] else null)
    }
}

// ---- Devine le dessin

internal object GuessDesk : GameDesk("guess", "guess") {
    private class Guess(val drawer: StubUser, val word: String, val strokes: JSONArray) {
        var attempts = 0; var last: String? = null; var solved = false
    }

    override fun act(c: StubCall, action: String): JSONObject? {
        when (action) {
            "new" -> {
                val word = c.body.getString("word").trim()
                if (word.isEmpty()) fail("bad_word")
                c.couple.games[path] = Guess(c.user, word, c.body.getJSONArray("strokes"))
                c.note("guess")
            }
            "try" -> {
                val g = current<Guess>(c)
                if (c.user.isU(g.drawer)) fail("not_your_turn")
                if (g.solved) fail("game_over")
                val word = c.body.getString("word").trim()
                g.attempts++
                g.last = word
                val correct = plain(word) == plain(g.word)
                if (correct) {
                    g.solved = true
                    c.couple.win("guess", c.user)
                    c.note("guess_solved", word)
                } else c.note("guess_try", word)
                return JSONObject().put("correct", correct)
            }
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val g = state<Guess>(couple) ?: return null
        val iDraw = me.isU(g.drawer)
        return JSONObject().put("iDraw", iDraw).put("drawing", g.strokes).put("attempts", g.attempts)
            .putN("lastGuess", g.last).put("solved", g.solved)
            .putN("word", if (iDraw || g.solved) g.word else null)
    }
}

// ---- Copycat

internal object CopycatDesk : GameDesk("copycat", "copycat") {
    private class Round(val id: Long, val challenger: StubUser, val challenge: Long) {
        var answer: Long? = null; var ok: Boolean? = null
    }

    private class CopycatState { var current: Round? = null; val past = ArrayList<Round>() }

    override fun act(c: StubCall, action: String): JSONObject? {
        val s = c.couple.games.getOrPut(path) { CopycatState() } as CopycatState
        val r = s.current
        when (action) {
            "new" -> {
                if (r != null) fail("round_open")
                s.current = Round(roundIds.incrementAndGet(), c.user, c.body.getLong("mediaId"))
                c.note("copycat_new")
            }
            "answer" -> {
                if (r == null) fail("no_game")
                if (c.user.isU(r.challenger) || r.answer != null) fail("not_your_turn")
                r.answer = c.body.getLong("mediaId")
                c.note("copycat_answer")
            }
            "judge" -> {
                if (r == null || r.answer == null) fail("no_game")
                if (!c.user.isU(r.challenger)) fail("not_your_turn")
                val ok = c.body.getBoolean("ok")
                r.ok = ok
                s.past.add(0, r)
                s.current = null
                // A good copy scores for the one who copied, a bad one for the challenger.
                c.couple.win("copycat", if (ok) c.partner else c.user)
                c.note(if (ok) "copycat_ok" else "copycat_ko")
            }
            else -> return null
        }
        return OK
    }

    private fun round(r: Round, me: StubUser) = JSONObject().put("id", r.id)
        .put("challengerIsMe", me.isU(r.challenger)).put("challengeMediaId", r.challenge)
        .putN("answerMediaId", r.answer).putN("ok", r.ok)

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val s = state<CopycatState>(couple) ?: return null
        return JSONObject().putN("current", s.current?.let { round(it, me) })
            .put("past", JSONArray(s.past.map { round(it, me) }))
    }
}

// ---- Deux vérités, un mensonge

internal object TruthsDesk : GameDesk("truths", "truths") {
    private class TruthsRound(val id: Long, val author: StubUser, val statements: List<String>, val lie: Int) {
        var guess: Int? = null
    }

    override fun act(c: StubCall, action: String): JSONObject? {
        val t = state<TruthsRound>(c.couple)
        when (action) {
            "new" -> {
                if (t != null && t.guess == null) fail("round_open")
                val a = c.body.getJSONArray("statements")
                val statements = List(a.length()) { a.getString(it).trim() }
                val lie = c.body.getInt("lie")
                if (statements.size != 3 || statements.any { it.isEmpty() } || lie !in 0..2) fail("bad_round")
                c.couple.games[path] = TruthsRound(roundIds.incrementAndGet(), c.user, statements, lie)
                c.note("truths")
            }
            "guess" -> {
                if (t == null) fail("no_game")
                if (c.user.isU(t.author) || t.guess != null) fail("not_your_turn")
                val i = c.body.getInt("index")
                if (i !in 0..2) fail("bad_round")
                t.guess = i
                val found = i == t.lie
                c.couple.win("truths", if (found) c.user else t.author)
                c.note(if (found) "truths_found" else "truths_missed")
            }
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val t = state<TruthsRound>(couple) ?: return null
        val mine = me.isU(t.author)
        return JSONObject().put("id", t.id).put("mine", mine).put("statements", JSONArray(t.statements))
            .putN("lie", if (mine || t.guess != null) t.lie else null).putN("guess", t.guess)
    }
}

// ---- Image mystère

internal object MysteryDesk : GameDesk("mystery", "mystery") {
    private class MysteryRound(val author: StubUser, val mediaId: Long, val answer: String) {
        var attempts = 0; var last: String? = null; var solved = false; var over = false
    }

    override fun act(c: StubCall, action: String): JSONObject? {
        val m = state<MysteryRound>(c.couple)
        when (action) {
            "new" -> {
                if (m != null && !m.over) fail("round_open")
                val answer = c.body.getString("answer").trim()
                if (answer.isEmpty()) fail("bad_word")
                c.couple.games[path] = MysteryRound(c.user, c.body.getLong("mediaId"), answer)
                c.note("mystery")
            }
            "try", "giveup" -> {
                if (m == null) fail("no_game")
                if (c.user.isU(m.author) || m.over) fail("not_your_turn")
                m.over = action == "giveup"
                if (m.over) {
                    // Giving up reveals the answer; the round goes to its author.
                    c.couple.win("mystery", m.author)
                    return OK
                }
                val word = c.body.getString("word").trim()
                m.attempts++
                m.last = word
                if (plain(word) == plain(m.answer)) {
                    m.solved = true; m.over = true
                    c.couple.win("mystery", c.user)
                    c.note("mystery_found", word)
                } else c.note("mystery_try", word)
            }
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val m = state<MysteryRound>(couple) ?: return null
        val mine = me.isU(m.author)
        return JSONObject().put("mine", mine).put("mediaId", m.mediaId).put("attempts", m.attempts)
            .putN("lastGuess", m.last).put("solved", m.solved).put("over", m.over)
            .putN("answer", if (mine || m.over) m.answer else null)
    }
}
