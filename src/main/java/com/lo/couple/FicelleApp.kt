package com.lo.couple

import android.app.Application

import com.lo.couple.ui.ThemeState

/**
 * Graph.init runs first because the steps after it run once the graph exists.
 */
class FicelleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must precede the other startup steps, which come after the graph is set up.
        Graph.init(this)
        // Applique le thème choisi dans les réglages avant toute composition
        // de l'UI.
        ThemeState.setMode(AppSettings(this).theme)
        // Installe le gestionnaire de crash global le plus tôt possible.
        CrashLog.install(this)
        // Vide l'ancien cache des médias.
        MediaCache.clearLegacy(this)
        // Planifie les rappels rituels locaux.
        RitualReminder.schedule(this)
        // Une mise à jour téléchargée via Updater est installée ⇒ on
        // nettoie le fichier.
        Updater.clearIfInstalled(this)
    }
}
