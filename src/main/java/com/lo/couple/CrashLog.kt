package com.lo.couple

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Journal de plantage maison : on intercepte l'erreur fatale, on l'écrit dans
 * un fichier, puis on relance le gestionnaire précédent.
 */
object CrashLog {
    private const val FILE = "dernier_plantage.txt"
    private const val MAX_CHARS = 6000

    fun install(context: Context) {
        // Kept for the handler's lifetime, so the application context is used instead of the
        // caller's.
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val trace = StringWriter()
                error.printStackTrace(PrintWriter(trace))
                // Overwrites the file, so only the latest crash is kept, trimmed to the first 6000
                // characters of the trace.
                File(app.filesDir, FILE).writeText("${Date()}\n${trace.toString().take(MAX_CHARS)}")
            } catch (_: Exception) {}
            // Always hands the error on to the previous handler, even after a write failure, so
            // the usual crash handling and process exit still happen.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Dernier plantage enregistré, ou null s'il n'y en a pas. */
    fun read(context: Context): String? =
        File(context.filesDir, FILE).takeIf { it.exists() }?.readText()

    fun clear(context: Context) {
        File(context.filesDir, FILE).delete()
    }
}
