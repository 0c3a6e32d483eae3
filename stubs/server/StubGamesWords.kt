/*
 * Part of the stand-in for the app's server, which cannot be had: the code and word games
 * (mastermind, hangman, motus). Codes are four digits 1–6; motus marks a letter 2 (right place),
 * 1 (elsewhere) or 0 (absent).
 */
package com.lo.couple.stub

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

// ---- Mastermind

internal object MastermindDesk : GameDesk("mastermind", "mastermind") {
    private class MmGuess(val code: String, val black: Int, val white: Int)

    private class Mm(val author: StubUser, val code: String) {
        val guesses = ArrayList<MmGuess>()
        var solved = false
        val over get() = solved || guesses.size >= MastermindDesk.TRIES
    }

    const val TRIES = 10
    private fun code(c: StubCall) = c.body.getString("code").trim()
        .also { s -> if (s.length != 4 || s.any { it !in '1'..'6' }) fail("bad_code") }

    override fun act(c: StubCall, action: String): JSONObject? {
        val m = state<Mm>(c.couple)
        when (action) {
            "new" -> {
                if (m != null && !m.over) fail("round_open")
                c.couple.games[path] = Mm(c.user, code(c))
                c.note("mastermind")
            }
            "try" -> {
                if (m == null) fail("no_game")
                if (c.user.isU(m.author) || m.over) fail("not_your_turn")
                val g = code(c)
                val black = g.indices.count { g[it] == m.code[it] }
                val common = "123456".sumOf { s -> minOf(g.count { it == s }, m.code.count { it == s }) }
                m.guesses += MmGuess(g, black, common - black)
                m.solved = black == 4
                when {
                    m.solved -> { c.couple.win("mastermind", c.user); c.note("mastermind_solved") }
                    m.over -> { c.couple.win("mastermind", m.author); c.note("mastermind_try") }
                    else -> c.note("mastermind_try")
                }
            }
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val m = state<Mm>(couple) ?: return null
        val mine = me.isU(m.author)
        return JSONObject().put("mine", mine)
            .put("guesses", JSONArray(m.guesses.map { JSONObject().put("code", it.code).put("black", it.black).put("white", it.white) }))
            .put("solved", m.solved).put("over", m.over).putN("code", if (mine || m.over) m.code else null)
    }
}

// ---- Pendu

internal object HangmanDesk : GameDesk("hangman", "hangman") {
    /** A–Z base letter of ch, or null for a space, a hyphen… */
    private fun baseOf(ch: Char): Char? = plain(ch.toString()).singleOrNull()?.takeIf { it in 'A'..'Z' }

    private class HangmanRound(val author: StubUser, val word: String, val hint: String?) {
        val letters = StringBuilder()
        var wrong = 0
        val solved get() = word.all { ch -> baseOf(ch)?.let { it in letters } ?: true }
        val over get() = solved || wrong >= HangmanDesk.MAX_WRONG
        val mask get() = String(CharArray(word.length) { i ->
            val b = baseOf(word[i])
            if (b == null || b in letters) word[i].uppercaseChar() else '_'
        })
    }

    const val MAX_WRONG = 6

    override fun act(c: StubCall, action: String): JSONObject? {
        val h = state<HangmanRound>(c.couple)
        when (action) {
            "new" -> {
                if (h != null && !h.over) fail("round_open")
                val word = c.body.getString("word").trim()
                if (word.mapNotNull(::baseOf).toSet().size < 2) fail("bad_word")
                val hint = if (c.body.isNull("hint")) null else c.body.getString("hint").trim().ifEmpty { null }
                c.couple.games[path] = HangmanRound(c.user, word, hint)
                c.note("hangman")
            }
            "letter" -> {
                if (h == null) fail("no_game")
                if (c.user.isU(h.author) || h.over) fail("not_your_turn")
                val l = c.body.getString("letter").singleOrNull()?.let(::baseOf) ?: fail("bad_letter")
                if (l in h.letters) fail("bad_letter")
                h.letters.append(l)
                if (h.word.none { baseOf(it) == l }) h.wrong++
                when {
                    h.solved -> { c.couple.win("hangman", c.user); c.note("hangman_won") }
                    h.over -> { c.couple.win("hangman", h.author); c.note("hangman_lost") }
                    else -> c.note("hangman_letter", l.toString())
                }
            }
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val h = state<HangmanRound>(couple) ?: return null
        val mine = me.isU(h.author)
        return JSONObject().put("mine", mine).put("mask", h.mask).putN("word", if (mine || h.over) h.word else null)
            .put("letters", h.letters.toString()).put("wrong", h.wrong).put("maxWrong", MAX_WRONG)
            .putN("hint", h.hint).put("solved", h.solved).put("over", h.over)
    }
}

// ---- Motus (un mot par jour)

internal object MotusDesk : GameDesk("motus", "motus") {
    private class MotusDay(val day: Long, val word: String) {
        val guesses = HashMap<Long, ArrayList<Pair<String, List<Int>>>>()
        var scored = false
        fun of(u: StubUser) = guesses[u.id] ?: emptyList()
        fun solved(u: StubUser) = of(u).any { it.first == word }
        fun done(u: StubUser) = solved(u) || of(u).size >= MotusDesk.TRIES
    }

    const val TRIES = 6
    private val words = listOf(
        "MAISON", "JARDIN", "CHEVAL", "BATEAU", "SOLEIL", "NUAGES", "FLEURS", "CADEAU", "VOYAGE",
        "BONBON", "CHEMIN", "LAPINS", "MOUTON", "PLAGES", "RIVAGE", "SOURIS", "TENDRE", "VALISE",
        "ORANGE", "CERISE", "BOUGIE", "CAMION", "DESSIN", "AMOURS", "BAISER", "PRINCE", "BALCON",
    )

    /** Today's puzzle (the real day, the same in answers and views); yesterday's is dropped. */
    private fun today(c: StubCouple): MotusDay {
        val day = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
        val m = state<MotusDay>(c)
        if (m != null && m.day == day) return m
        return MotusDay(day, words[Math.floorMod(day, words.size)]).also { c.games[path] = it }
    }

    /** 2 = right place, 1 = elsewhere in the word (as many times as it is left there), 0 = absent. */
    private fun marks(guess: String, word: String): List<Int> {
        val m = IntArray(guess.length) { if (guess[it] == word[it]) 2 else 0 }
        val left = word.filterIndexed { i, _ -> m[i] != 2 }.groupingBy { it }.eachCount().toMutableMap()
        for (i in guess.indices) if (m[i] == 0 && (left[guess[i]] ?: 0) > 0) {
            m[i] = 1
            left[guess[i]] = left.getValue(guess[i]) - 1
        }
        return m.toList()
    }

    /** Who won once both are done: fewer tries among those who solved; else a draw. */
    private fun result(d: MotusDay, me: StubUser, other: StubUser): String? {
        if (!d.done(me) || !d.done(other)) return null
        val a = if (d.solved(me)) d.of(me).size else Int.MAX_VALUE
        val b = if (d.solved(other)) d.of(other).size else Int.MAX_VALUE
        return if (a < b) "me" else if (b < a) "partner" else "draw"
    }

    override fun act(c: StubCall, action: String): JSONObject? {
        if (action != "try") return null
        val d = today(c.couple)
        if (d.done(c.user)) fail("not_your_turn")
        val g = plain(c.body.getString("word")).filter { it in 'A'..'Z' }
        if (g.length != d.word.length || g[0] != d.word[0]) fail("bad_word")
        d.guesses.getOrPut(c.user.id) { ArrayList() } += g to marks(g, d.word)
        if (d.done(c.user)) {
            if (d.solved(c.user)) c.note("motus", "solved", d.of(c.user).size.toString()) else c.note("motus", "failed")
            val r = result(d, c.user, c.partner)
            if (r != null && !d.scored) {
                d.scored = true
                if (r != "draw") c.couple.win("motus", if (r == "me") c.user else c.partner)
            }
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject {
        val d = today(couple)
        val other = couple.partnerOf(me)
        return JSONObject().put("first", d.word[0].toString()).put("length", d.word.length).put("tries", TRIES)
            .put("myGuesses", JSONArray(d.of(me).map { (g, m) -> JSONObject().put("guess", g).put("marks", JSONArray(m)) }))
            .put("myDone", d.done(me)).put("mySolved", d.solved(me))
            .put("partnerDone", d.done(other)).put("partnerTries", d.of(other).size).put("partnerSolved", d.solved(other))
            .putN("answer", if (d.done(me)) d.word else null).putN("result", result(d, me, other))
    }
}
