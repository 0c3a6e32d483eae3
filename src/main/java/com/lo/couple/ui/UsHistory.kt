package com.lo.couple.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lo.couple.HistoryEntry
import com.lo.couple.Notifier
import com.lo.couple.PushEvent
import com.lo.couple.R

/** « à l'instant », « il y a 5 min », « il y a 3 h », « il y a 2 j ». */
@Composable
fun relativeTime(at: Long): String {
    // Integer division truncates, so 59 seconds reads as "just now" and 90 minutes as 1 hour. A
    // timestamp in the future gives a negative count, which also falls into "just now".
    val minutes = ((System.currentTimeMillis() - at) / 60_000).toInt()
    return when {
        minutes < 1 -> stringResource(R.string.just_now)
        minutes < 60 -> stringResource(R.string.time_minutes_ago, minutes)
        minutes < 24 * 60 -> stringResource(R.string.time_hours_ago, minutes / 60)
        else -> stringResource(R.string.time_days_ago, minutes / (24 * 60))
    }
}

/** Une ligne d'historique : qui et quoi (comme la notification le dit), puis quand. */
@Composable
fun historyItem(entry: HistoryEntry, partnerName: String, ctx: Context) {
    val who = if (entry.mine) ctx.getString(R.string.question_you) else partnerName
    Column {
        // The event is built with id 0 only to reuse the notification's wording. When
        // Notifier.text returns null, the line shows just the name.
        Text(Notifier.text(ctx, PushEvent(0, entry.kind, entry.a, entry.b, entry.at), who) ?: who)
        Muted(relativeTime(entry.at))
    }
}
