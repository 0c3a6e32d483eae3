package com.lo.couple

import android.content.Context

/** Session locale : jeton, niveau de partage, curseurs, dernière position. */
class Session(context: Context, name: String = "session") {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Null tant que le compte n'existe pas (ou après déconnexion). */
    var token: String?
        get() = prefs.getString("token", null)
        set(value) { prefs.edit().putString("token", value).apply() }

    var level: String
        get() = prefs.getString("level", "precise") ?: "precise"
        set(value) { prefs.edit().putString("level", value).apply() }

    /** -1 : aucune notification vue. */
    var lastNotificationId: Long
        get() = prefs.getLong("lastNotificationId", -1L)
        set(value) { prefs.edit().putLong("lastNotificationId", value).apply() }

    /** Heure de la dernière demande d'actualisation du partenaire déjà servie ; 0 : aucune. */
    var refreshAnsweredAt: Long
        get() = prefs.getLong("refreshAnsweredAt", 0L)
        set(value) { prefs.edit().putLong("refreshAnsweredAt", value).apply() }

    var pushToken: String?
        get() = prefs.getString("pushToken", null)
        set(value) { prefs.edit().putString("pushToken", value).apply() }

    /** Latitude to longitude. */
    var lastPosition: Pair<Double, Double>?
        get() {
            if (!prefs.contains("lat") || !prefs.contains("lon")) return null
            return Double.fromBits(prefs.getLong("lat", 0)) to Double.fromBits(prefs.getLong("lon", 0))
        }
        set(value) {
            val e = prefs.edit()
            if (value == null) e.remove("lat").remove("lon")
            else e.putLong("lat", value.first.toRawBits()).putLong("lon", value.second.toRawBits())
            e.apply()
        }

    /** Ce que porte l'en-tête X-Session : le jeton, vide sans compte. */
    val secret: String
        get() = token ?: ""

    companion object {
        private const val DEFAULT_SERVER = "http://127.0.0.1:8787"

        /** Lu à chaque appel, pour que les tests puissent pointer l'app vers leur serveur. */
        val serverUrl: String
            get() = System.getProperty("ficelle.server") ?: DEFAULT_SERVER

        const val USER_AGENT = "Ficelle-Android/1"
    }
}
