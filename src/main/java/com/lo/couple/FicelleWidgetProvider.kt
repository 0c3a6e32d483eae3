package com.lo.couple

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Widget home screen de la Ficelle.

    On affiche d'abord ce qu'on a en cache, puis, si une session existe, on
    va chercher l'état à jour via l'API dans la fenêtre de goAsync. */
open class FicelleWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        FicelleWidget.render(context)
        // Without a session token only the cached render is shown and no network call is made.
        if (Graph.session.token == null) return
        // goAsync keeps the broadcast alive past onUpdate so the suspended API call can complete.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                FicelleWidget.save(context, Graph.api.me())
            } catch (e: ApiException) {
                // Le cache reste affiché.
            } finally {
                // Runs on success and failure alike; skipping it would leave the broadcast
                // pending.
                pending.finish()
            }
        }
    }
}
