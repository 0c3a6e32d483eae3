/*
 * Stand-in for the app's server, which cannot be had: the shared model of its small working
 * replacement (StubServer.kt answers HTTP, StubGames.kt plays the games). State lives in memory.
 */
package com.lo.couple.stub

import org.json.JSONObject

/** Answered as {"error": code} with this HTTP status. */
class StubError(val code: String, val status: Int = 400) : Exception(code)

class StubUser(val id: Long, var name: String) {
    var token: String = ""
    var couple: StubCouple? = null
}

class StubCouple(val id: Long, val a: StubUser, val b: StubUser) {
    fun partnerOf(u: StubUser): StubUser = if (u === a) b else a

    /** Each game's state, kept by StubGames under the game's key. */
    val games = HashMap<String, Any>()

    /** Wins per game key (ttt, c4, guess, dots, dames, copycat, truths, mystery, mastermind, battleship, hangman, motus), per user id. */
    val scores = HashMap<String, HashMap<Long, Int>>()

    fun win(game: String, winner: StubUser) {
        val s = scores.getOrPut(game) { HashMap() }
        s[winner.id] = (s[winner.id] ?: 0) + 1
    }
}

/** What the server lends the games. */
interface StubHooks {
    /** Adds an event of this kind (a Notifier kind) with its texts a/b to the partner's feed. */
    fun notify(from: StubUser, kind: String, a: String? = null, b: String? = null)
    /** The couple changed: its version rises and waiting /events answer. */
    fun changed(couple: StubCouple)
    fun now(): Long = System.currentTimeMillis()
}

/** One game request: its method, path (no query), JSON body, the caller and the couple. */
class StubCall(
    val method: String, val path: String, val body: JSONObject,
    val user: StubUser, val couple: StubCouple, val hooks: StubHooks,
)
