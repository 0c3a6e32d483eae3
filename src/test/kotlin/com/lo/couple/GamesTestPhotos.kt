/*
 * Plays the photo games by feeding a real JPEG through a shadowed content resolver and a faked
 * picker result. The partner's side uploads the same file as game media, and its returned id is
 * what the partner answers with. Each test then follows the waiting, judging and outcome texts.
 */
package com.lo.couple

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

class GamesTestPhotos : GamesTestBase() {
    /**
     * Lazy because it needs the launched activity's cache directory; the 64 × 48 bitmap is written
     * as a JPEG at quality 80 on first use.
     */
    private val jpeg by lazy {
        File(rule.activity.cacheDir, "p.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
    }

    /** Picks the test photo: the picker answers with a content Uri (its size and bytes served by the resolver), as on a phone. */
    private fun pickPhoto() {
        val uri = Uri.parse("content://photos/p.jpg")
        shadowOf(rule.activity.contentResolver).apply {
            // The cursor answers a query on the Uri with a single SIZE column holding the file's
            // length, and the stream supplier serves its bytes, so the app can read both size and
            // content.
            setCursor(uri, RoboCursor().apply { setColumnNames(listOf(OpenableColumns.SIZE)); setResults(arrayOf(arrayOf<Any>(jpeg.length()))) })
            registerInputStreamSupplier(uri) { jpeg.inputStream() }
        }
        tap(s(R.string.gallery_import))
        val sh = shadowOf(rule.activity)
        // Answers the picker started by the import tap with RESULT_OK and the Uri; this has to
        // come after the tap, because only then is an activity waiting for a result.
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Returns the uploaded media's id, which copycatAnswer takes in the test below.
     */
    private fun partnerPhoto() = p { uploadMedia("image/jpeg", null, jpeg.length(), { o -> jpeg.inputStream().use { it.copyTo(o) } }, forGame = true) }

    @Test fun copycatVerdict() {
        open(R.string.app_copycat); pickPhoto()
        see(s(R.string.status_waiting_for, "Léa"))
        val id = partnerPhoto(); p { copycatAnswer(id) }
        see(s(R.string.copycat_judge, "Léa")); tap(s(R.string.copycat_ok))
        see(s(R.string.copycat_done_ok))
    }

    @Test fun mysteryFound() {
        open(R.string.app_mystery); pickPhoto()
        see(s(R.string.mystery_photo_chosen))
        rule.onNodeWithText(s(R.string.mystery_answer)).performTextInput("Tour Eiffel"); tap(s(R.string.mystery_send))
        see(s(R.string.mystery_waiting, "Léa")); p { tryMystery("phare") }
        // The wrong guess is expected as the last try, with a count of 1.
        see(s(R.string.mystery_last, "phare", 1)); p { tryMystery("tour eiffel") }
        // The partner's lowercase guess is expected to match the answer typed with capitals.
        see(s(R.string.mystery_partner_found, "Léa", "Tour Eiffel"))
    }
}
