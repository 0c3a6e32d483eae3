package com.lo.couple

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONObject

/**
 * Reacts to the download manager's completion broadcast for the pending update:
 * installs it while the app is visible, otherwise posts a ready notification.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // Different defaults (-1 and -2) keep a broadcast without an id from matching when no
        // download id is stored.
        if (id != context.getSharedPreferences("updater", Context.MODE_PRIVATE).getLong("downloadId", -2)) return
        // version name from the cached data, if it can be read
        val tag = WidgetPrefs(context).cachedData
            ?.let { runCatching { JSONObject(it).optString("appVersionName", null) }.getOrNull() }
        // Installs directly only when the app is visible; otherwise it posts a notification
        // carrying the version name, which may be null.
        if (Notifier.appVisible) Updater.install(context, id)
        else Updater.notifyReady(context, id, tag)
    }
}
