package com.lo.couple

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.lo.couple.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * One stub server per JVM on a free 127.0.0.1 port; "ficelle.server" points the app at it.
 * Call start() before the app talks to the server (e.g. in the test class's init).
 * The partner's phone is a second Session named "partner" with its own Api.
 */
object TestServer {
    val server = StubServer()
    /**
     * Lazy, so start(0) runs once per JVM; port 0 lets it pick a free port.
     */
    val url: String by lazy {
        "http://127.0.0.1:${server.start(0)}".also { System.setProperty("ficelle.server", it) }
    }

    /**
     * Sets the property on every call, not only when url is first computed.
     */
    fun start(): String = url.also { System.setProperty("ficelle.server", it) }

    /** A fresh partner account on the server: its Session (cleared, then registered) and Api. */
    fun partner(name: String = "Léa"): Pair<Session, Api> {
        start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Cleared first, so each call makes a new account instead of reusing a previous token.
        ctx.getSharedPreferences("partner", Context.MODE_PRIVATE).edit().clear().commit()
        val session = Session(ctx, "partner")
        val api = Api(session)
        session.token = runBlocking { api.register(name) }
        return session to api
    }

    /** Registers the app's own Graph.session (if it has no account yet) under this name. */
    fun register(name: String = "Alex") {
        start()
        // Only without a token, so repeated calls keep one account.
        if (Graph.session.token == null) Graph.session.token = runBlocking { Graph.api.register(name) }
    }

    /** Registers the app's session if needed, then pairs it with a new partner (code from the app, partner joins). */
    fun pairWith(partnerName: String = "Léa", myName: String = "Alex"): Pair<Session, Api> {
        register(myName)
        val partner = partner(partnerName)
        // The partner joins with a code asked for by the app's own Graph.api.
        runBlocking { partner.second.join(Graph.api.pairCode()) }
        return partner
    }
}

/** Waits until [ok] holds, running the main looper between polls: the app's coroutines resume there. */
fun ComposeTestRule.waitLooping(timeoutMs: Long, ok: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); ok() }
