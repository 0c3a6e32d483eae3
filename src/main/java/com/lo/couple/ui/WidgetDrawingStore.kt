package com.lo.couple.ui

import android.content.Context
import com.lo.couple.WidgetPrefs
import org.json.JSONArray
import org.json.JSONObject

/** Le dessin reçu que montre le widget : le champ « drawing » des données en cache du widget. */
class WidgetDrawingStore(context: Context) {
    private val prefs = WidgetPrefs(context)

    fun read(): List<List<Float>> {
        // No cached data or no "drawing" field gives an empty list. Malformed cached JSON makes
        // JSONObject throw.
        val strokes = prefs.cachedData?.let(::JSONObject)?.optJSONArray("drawing") ?: return emptyList()
        return strokesOf(strokes)
    }

    /** Une liste vide retire le dessin ; sans données en cache, rien à écrire. */
    fun write(drawing: List<List<Float>>) {
        // The drawing is stored only inside existing cached data and never creates it.
        val data = prefs.cachedData?.let(::JSONObject) ?: return
        if (drawing.isEmpty()) data.remove("drawing")
        else data.put("drawing", JSONArray(drawing.map(::JSONArray)))
        prefs.cachedData = data.toString()
    }
}

/** [[x, y, x, y…], …] en listes de Float. */
internal fun strokesOf(strokes: JSONArray): List<List<Float>> = List(strokes.length()) { i ->
    val pts = strokes.getJSONArray(i)
    // Points are flat x,y pairs. An odd length is not checked, and numbers go through Double
    // before becoming Float.
    List(pts.length()) { j -> pts.getDouble(j).toFloat() }
}
