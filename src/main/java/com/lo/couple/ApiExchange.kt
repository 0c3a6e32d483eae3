/*
 * Standalone HTTP helper that runs on the IO dispatcher. It appends the path to BASE, adds a
 * Bearer header from the Api's session, streams an optional Upload and returns the reply text.
 */
package com.lo.couple

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

private const val BASE = "https://server.example"

/** Échange HTTP authentifié : joint l'URL, pose le Bearer, envoie l'upload éventuel, transforme une erreur ≥ 400 en ApiException. */
internal suspend fun exchange(path: String, method: String, api: Api,
                              upload: Api.Upload?, readTimeoutMs: Int): String = withContext(Dispatchers.IO) {
    val conn = (URL(BASE + path).openConnection() as HttpURLConnection)
    try {
        conn.requestMethod = method
        conn.connectTimeout = 8_000
        conn.readTimeout = readTimeoutMs
        // No Authorization header is sent when the token is null.
        api.session.token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (upload != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", upload.mime)
            upload.headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            conn.setFixedLengthStreamingMode(upload.size)
            conn.outputStream.use { upload.write(it) }
        }
        val code = conn.responseCode
        // Codes below 400, redirects included, are read from inputStream; errorStream may be null,
        // which gives empty text.
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        if (code >= 400) {
            var err = "server_error"
            // A body that is not JSON, or has no error key, keeps server_error; a 502 HTML page is
            // one example.
            try { err = JSONObject(text).optString("error", "server_error") } catch (_: JSONException) {}
            throw ApiException(err)
        }
        return@withContext text
    } catch (e: IOException) {
        // Diagnostic exploitable via logcat.
        Log.w("Ficelle", "Réseau : $method $path → ${e.javaClass.simpleName}: ${e.message}")
        throw ApiException("network")
    } finally {
        conn.disconnect()
    }
}
