/*
 * Part of the stand-in for the app's server, which cannot be had: the board games (tic-tac-toe,
 * connect 4, dots and boxes, English draughts, battleship). Boards: X/O cells (3×3, 7×6); dots'
 * 40 edges (20 across, then 20 down) and 16 boxes; draughts' 64 squares (b/w, a capital for a king);
 * battleship's 100 shots ('o' miss, 'x' hit).
 */
package com.lo.couple.stub

import org.json.JSONArray
import org.json.JSONObject

// ---- Morpion et puissance 4

/** Marks in a w×h grid, need in a row; with gravity a move names a column. */
internal class LineDesk(
    path: String, section: String, private val score: String,
    private val w: Int, private val h: Int, private val need: Int, private val gravity: Boolean,
) : GameDesk(path, section) {
    private class LineBoard(val x: StubUser, size: Int) {
        val cells = CharArray(size) { '.' }
        var turn = 'X'
        var winner: String? = null
        fun mark(u: StubUser) = if (u.id == x.id) 'X' else 'O'
    }

    override fun act(c: StubCall, action: String): JSONObject? {
        when (action) {
            "new" -> c.couple.games[path] = LineBoard(c.user, w * h)
            "move" -> play(c)
            else -> return null
        }
        return OK
    }

    private fun play(c: StubCall) {
        val g = current<LineBoard>(c)
        val mark = g.mark(c.user)
        if (g.winner != null) fail("game_over")
        if (g.turn != mark) fail("not_your_turn")
        val cell = if (gravity) {
            val col = c.body.getInt("column")
            if (col !in 0 until w) fail("bad_move")
            // The disc falls to the lowest free row.
            (h - 1 downTo 0).map { it * w + col }.firstOrNull { g.cells[it] == '.' } ?: fail("column_full")
        } else {
            c.body.getInt("cell").also { if (it !in g.cells.indices || g.cells[it] != '.') fail("bad_move") }
        }
        g.cells[cell] = mark
        when {
            lineThrough(g.cells, cell) -> { g.winner = mark.toString(); c.couple.win(score, c.user) }
            '.' !in g.cells -> g.winner = "draw"
            else -> g.turn = if (mark == 'X') 'O' else 'X'
        }
        c.note("game", score)
    }

    private fun lineThrough(cells: CharArray, i: Int): Boolean {
        val r = i / w
        val col = i % w
        fun run(dr: Int, dc: Int): Int {
            var n = 0
            var rr = r + dr
            var cc = col + dc
            while (rr in 0 until h && cc in 0 until w && cells[rr * w + cc] == cells[i]) { n++; rr += dr; cc += dc }
            return n
        }
        return listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1).any { (dr, dc) -> 1 + run(dr, dc) + run(-dr, -dc) >= need }
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val g = state<LineBoard>(couple) ?: return null
        val mark = g.mark(me)
        return JSONObject().put("board", String(g.cells)).put("myMark", mark.toString())
            .put("myTurn", g.winner == null && g.turn == mark).putN("winner", g.winner)
    }
}

// ---- Pipopipette (4×4 boîtes)

internal object DotsDesk : GameDesk("dots", "dots") {
    private class Dots(val a: StubUser) {
        val edges = CharArray(40) { '.' }
        val boxes = CharArray(16) { '.' }
        var turn = 'A'
        var winner: String? = null
        fun letter(u: StubUser) = if (u.id == a.id) 'A' else 'B'
    }

    /** Edges of box (r, c): top, bottom, left, right. */
    private fun sides(b: Int) = (b / 4).let { r -> (b % 4).let { c -> listOf(r * 4 + c, (r + 1) * 4 + c, 20 + r * 5 + c, 21 + r * 5 + c) } }

    override fun act(c: StubCall, action: String): JSONObject? {
        when (action) {
            "new" -> c.couple.games[path] = Dots(c.user)
            "move" -> {
                val g = current<Dots>(c)
                val me = g.letter(c.user)
                if (g.winner != null) fail("game_over")
                if (g.turn != me) fail("not_your_turn")
                val e = c.body.getInt("edge")
                if (e !in 0..39 || g.edges[e] != '.') fail("bad_move")
                g.edges[e] = me
                var closed = false
                for (b in 0..15) if (g.boxes[b] == '.' && sides(b).all { g.edges[it] != '.' }) { g.boxes[b] = me; closed = true }
                // Closing a box gives another turn.
                if (!closed) g.turn = if (me == 'A') 'B' else 'A'
                if ('.' !in g.boxes) {
                    val mine = g.boxes.count { it == me }
                    g.winner = if (mine == 8) "draw" else if (mine > 8) me.toString() else g.letter(c.partner).toString()
                    if (mine != 8) c.couple.win("dots", if (mine > 8) c.user else c.partner)
                }
                c.note("game", "dots")
            }
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val g = state<Dots>(couple) ?: return null
        val l = g.letter(me)
        return JSONObject().put("edges", String(g.edges)).put("boxes", String(g.boxes))
            .put("myLetter", l.toString()).put("myTurn", g.winner == null && g.turn == l)
            .putN("winner", g.winner).put("mine", g.boxes.count { it == l })
            .put("theirs", g.boxes.count { it != l && it != '.' })
    }
}

// ---- Dames anglaises

internal object DamesDesk : GameDesk("dames", "dames") {
    private class Move(val from: Int, val to: Int, val captured: Boolean)

    private class Dames(val black: StubUser) {
        // Row 0 at the top; black men on rows 0–2 go down, white men on rows 5–7 go up.
        val board = CharArray(64) { i -> if ((i / 8 + i % 8) % 2 == 0) '.' else if (i < 24) 'b' else if (i >= 40) 'w' else '.' }
        var turn = 'b'
        var chain: Int? = null
        var winner: String? = null
        fun side(u: StubUser) = if (u.id == black.id) 'b' else 'w'

        /** Legal moves of side: only captures when one exists, only from chain during a chain. */
        fun moves(side: Char): List<Move> {
            val steps = ArrayList<Move>()
            val caps = ArrayList<Move>()
            for (i in 0..63) {
                val p = board[i]
                if (p.lowercaseChar() != side || (chain != null && i != chain)) continue
                val rows = if (p.isUpperCase()) listOf(-1, 1) else if (p == 'b') listOf(1) else listOf(-1)
                for (dr in rows) for (dc in listOf(-1, 1)) {
                    val r = i / 8 + dr
                    val c = i % 8 + dc
                    if (r !in 0..7 || c !in 0..7) continue
                    val t = board[r * 8 + c]
                    if (t == '.') steps += Move(i, r * 8 + c, false)
                    else if (t.lowercaseChar() != side && r + dr in 0..7 && c + dc in 0..7 && board[(r + dr) * 8 + c + dc] == '.') {
                        caps += Move(i, (r + dr) * 8 + c + dc, true)
                    }
                }
            }
            return if (caps.isNotEmpty() || chain != null) caps else steps
        }
    }

    override fun act(c: StubCall, action: String): JSONObject? {
        when (action) {
            "new" -> c.couple.games[path] = Dames(c.user)
            "move" -> {
                val g = current<Dames>(c)
                val side = g.side(c.user)
                if (g.winner != null) fail("game_over")
                if (g.turn != side) fail("not_your_turn")
                val from = c.body.getInt("from")
                val to = c.body.getInt("to")
                val m = g.moves(side).firstOrNull { it.from == from && it.to == to } ?: fail("bad_move")
                g.board[to] = g.board[from]
                g.board[from] = '.'
                if (m.captured) g.board[(from + to) / 2] = '.'
                val crowned = g.board[to].isLowerCase() && to / 8 == (if (side == 'b') 7 else 0)
                if (crowned) g.board[to] = g.board[to].uppercaseChar()
                // After a capture the same piece jumps on while it can; crowning ends the move.
                g.chain = if (m.captured && !crowned) to else null
                if (g.chain == null || g.moves(side).isEmpty()) {
                    g.chain = null
                    val other = if (side == 'b') 'w' else 'b'
                    g.turn = other
                    if (g.moves(other).isEmpty()) { g.winner = side.toString(); c.couple.win("dames", c.user) }
                }
                c.note("game", "dames")
            }
            else -> return null
        }
        return OK
    }

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val g = state<Dames>(couple) ?: return null
        val side = g.side(me)
        val myTurn = g.winner == null && g.turn == side
        val moves = if (myTurn) g.moves(side) else emptyList()
        return JSONObject().put("board", String(g.board)).put("mySide", side.toString()).put("myTurn", myTurn)
            .putN("chain", g.chain).putN("winner", g.winner)
            .put("moves", JSONArray(moves.map { JSONObject().put("from", it.from).put("to", it.to).put("captured", it.captured) }))
    }
}

// ---- Bataille navale

internal object BattleshipDesk : GameDesk("battleship", "battleship") {
    private class Sea(val ships: List<List<Int>>) {
        /** Shots received: '.' none, 'o' miss, 'x' hit. */
        val shots = CharArray(100) { '.' }
        fun sunk() = ships.filter { s -> s.all { shots[it] != '.' } }
    }

    private class Battle(val creator: StubUser) {
        val seas = HashMap<Long, Sea>()
        var turn = creator.id
        var winner: Long? = null
        val phase get() = if (winner != null) "over" else if (seas.size < 2) "placing" else "playing"
    }

    private fun fleet(c: StubCall): List<List<Int>> {
        val a = c.body.getJSONArray("ships")
        val ships = List(a.length()) { i -> a.getJSONArray(i).let { s -> List(s.length()) { s.getInt(it) }.sorted() } }
        // Five straight ships of 5, 4, 3, 3, 2 cells on the 10×10 sea, not overlapping.
        val straight = ships.all { s ->
            s.all { it in 0..99 } && (s.zipWithNext().all { (p, q) -> q == p + 1 && q / 10 == p / 10 } ||
                s.zipWithNext().all { (p, q) -> q == p + 10 })
        }
        if (ships.map { it.size }.sorted() != listOf(2, 3, 3, 4, 5) || !straight ||
            ships.flatten().toSet().size != 17) fail("bad_fleet")
        return ships
    }

    override fun act(c: StubCall, action: String): JSONObject? {
        val g = state<Battle>(c.couple)
        when (action) {
            "new" -> {
                if (g != null && g.phase != "over") fail("round_open")
                c.couple.games[path] = Battle(c.user).also { it.seas[c.user.id] = Sea(fleet(c)) }
                c.note("battleship_new")
            }
            "place" -> {
                if (g == null || g.phase != "placing") fail("no_game")
                if (g.seas.containsKey(c.user.id)) fail("not_your_turn")
                g.seas[c.user.id] = Sea(fleet(c))
                c.note("game", "battleship")
            }
            "shoot" -> {
                if (g == null || g.phase != "playing") fail("no_game")
                if (g.turn != c.user.id) fail("not_your_turn")
                val sea = g.seas.getValue(c.partner.id)
                val cell = c.body.getInt("cell")
                if (cell !in 0..99 || sea.shots[cell] != '.') fail("bad_move")
                val before = sea.sunk().size
                sea.shots[cell] = if (sea.ships.any { cell in it }) 'x' else 'o'
                g.turn = c.partner.id
                when {
                    sea.sunk().size == sea.ships.size -> {
                        g.winner = c.user.id
                        c.couple.win("battleship", c.user)
                        c.note("battleship_won")
                    }
                    sea.sunk().size > before -> c.note("battleship_sunk")
                    else -> c.note("game", "battleship")
                }
            }
            else -> return null
        }
        return OK
    }

    private fun cells(l: List<List<Int>>?) = JSONArray((l ?: emptyList()).map { JSONArray(it) })

    override fun view(couple: StubCouple, me: StubUser): JSONObject? {
        val g = state<Battle>(couple) ?: return null
        val mine = g.seas[me.id]
        val theirs = g.seas[couple.partnerOf(me).id]
        val none = ".".repeat(100)
        return JSONObject().put("phase", g.phase).put("myPlaced", mine != null).put("myShips", cells(mine?.ships))
            .put("myShots", theirs?.let { String(it.shots) } ?: none)
            .put("shotsOnMe", mine?.let { String(it.shots) } ?: none)
            .put("sunkByMe", cells(theirs?.sunk())).put("sunkOnMe", cells(mine?.sunk()))
            .put("myTurn", g.phase == "playing" && g.turn == me.id)
            .putN("winner", g.winner?.let { if (it == me.id) "me" else "partner" })
            .put("theirShips", cells(if (g.phase == "over") theirs?.ships else null))
    }
}
