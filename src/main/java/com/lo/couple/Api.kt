package com.lo.couple

import org.json.JSONObject

/** Valeur texte-ou-null d'une clé JSON. */
internal fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else getString(key)

/**
 * isNull is also true for an absent key, so a missing key gives null instead of throwing.
 */
internal fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

internal fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else getDouble(key)

/**
 * Each inner list is one stroke's numbers as floats. A null key gives null, not an empty list.
 */
internal fun JSONObject.drawingOrNull(key: String): List<List<Float>>? {
    if (isNull(key)) return null
    val strokes = getJSONArray(key)
    return List(strokes.length()) { s ->
        val stroke = strokes.getJSONArray(s)
        List(stroke.length()) { stroke.getDouble(it).toFloat() }
    }
}

/**
 * Unlike the other readers here, a null key gives an empty list.
 */
internal fun JSONObject.cellLists(key: String): List<List<Int>> {
    if (isNull(key)) return emptyList()
    val ships = getJSONArray(key)
    return List(ships.length()) { s ->
        val cells = ships.getJSONArray(s)
        List(cells.length()) { cells.getInt(it) }
    }
}

/**
 * Only the first character of myMark is kept, so an empty string throws.
 */
internal fun JSONObject.gameOrNull(key: String): Game? {
    if (isNull(key)) return null
    val game = getJSONObject(key)
    return Game(
        game.getString("board"),
        game.getString("myMark")[0],
        game.getBoolean("myTurn"),
        game.stringOrNull("winner"),
    )
}

/**
 * points is required; a missing color becomes 0 and a missing width becomes 1.
 */
internal fun JSONObject.toStroke(mine: Boolean): CanvasStroke {
    val pts = getJSONArray("points")
    return CanvasStroke(
        mine,
        List(pts.length()) { pts.getDouble(it).toFloat() },
        optInt("color", 0),
        optInt("width", 1),
    )
}
