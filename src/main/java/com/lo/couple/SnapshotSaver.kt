package com.lo.couple

import com.lo.couple.ui.ThemeState

/** Enregistre la [snapshot] pour le widget (si présente) et applique les
 *  couleurs du thème du couple à [ThemeState]. */
class SnapshotSaver(private val snapshot: Snapshot?, private val activity: MainActivity) {
    operator fun invoke() {
        snapshot?.let { FicelleWidget.save(activity.applicationContext, it) }
        // A null snapshot, couple or theme sets null, which clears any earlier couple colours.
        ThemeState.couple = snapshot?.couple?.theme?.let { it.primary to it.secondary }
        // Demande d'actualisation du partenaire : LocationService renvoie position et batterie, une fois par demande.
        val asked = snapshot?.me?.refreshRequestedAt
        if (asked != null && asked > Graph.session.refreshAnsweredAt) {
            Graph.session.refreshAnsweredAt = asked
            LocationService.start(activity)
        }
    }
}
