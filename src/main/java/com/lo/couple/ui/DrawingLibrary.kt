package com.lo.couple.ui

import android.content.Context
import org.json.JSONArray

/** Les dessins reçus du partenaire, gardés sur le téléphone, du plus ancien au plus récent. */
class DrawingLibrary(context: Context) {
    private val prefs = context.getSharedPreferences("drawings", Context.MODE_PRIVATE)

    /**
     * The whole list is one JSON string under "list". An absent entry reads as [].
     */
    private fun stored() = JSONArray(prefs.getString("list", "[]"))

    /**
     * Each read parses the full stored string again.
     */
    val count: Int get() = stored().length()

    fun all(): List<List<List<Float>>> {
        val arr = stored()
        return List(arr.length()) { strokesOf(arr.getJSONArray(it)) }
    }

    /** Ajoute [drawing] s'il diffère du dernier gardé : chaque snapshot renvoie le même dessin. */
    fun add(drawing: List<List<Float>>) {
        // Empty drawings are never stored.
        if (drawing.isEmpty()) return
        val arr = stored()
        // Only the last entry is compared, so a drawing that repeats an older entry is still
        // added.
        if (arr.length() > 0 && strokesOf(arr.getJSONArray(arr.length() - 1)) == drawing) return
        arr.put(JSONArray(drawing.map(::JSONArray)))
        prefs.edit().putString("list", arr.toString()).apply()
    }
}
