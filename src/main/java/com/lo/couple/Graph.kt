package com.lo.couple

import android.content.Context

// Dépendances partagées du process, initialisées au démarrage.
object Graph {
    lateinit var session: Session
        private set
    lateinit var api: Api
        private set

    /**
     * Must run before session or api are read, or lateinit access throws.
     */
    fun init(context: Context) {
        // Keeps the application context, not a possibly short-lived Activity.
        val app = context.applicationContext
        session = Session(app)
        api = Api(session)
    }
}
