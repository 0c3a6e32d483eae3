package com.lo.couple

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import org.json.JSONArray

/** Draws normalized strokes (x, y pairs in 0..1) scaled into the square at [left], [top] of side [size]. */
fun drawStrokes(canvas: Canvas, strokes: JSONArray, left: Float, top: Float, size: Float, paint: Paint) {
    paint.style = Paint.Style.STROKE
    // Line width scales with the target square, so a 300 px bitmap gets 7.5 px lines.
    paint.strokeWidth = size / 40f
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    for (s in 0 until strokes.length()) {
        val pts = strokes.getJSONArray(s)
        val path = Path()
        // Points are flat x, y pairs, so an odd trailing value would make getDouble(i + 1) throw.
        for (i in 0 until pts.length() step 2) {
            val x = left + pts.getDouble(i).toFloat() * size
            val y = top + pts.getDouble(i + 1).toFloat() * size
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // A single point still gets a visible dot
        if (pts.length() == 2) path.rLineTo(0.1f, 0f)
        canvas.drawPath(path, paint)
    }
}
