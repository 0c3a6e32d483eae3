package com.lo.couple

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap compress and decode real image bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    /**
     * The couple is paired when the test class is constructed, before the activity rule launches
     * the app.
     */
    private val partner = TestServer.pairWith("Léa", "Alex")

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int) = rule.activity.getString(id)
    private fun wait(ok: () -> Boolean) = rule.waitLooping(30_000, ok)
    /**
     * The last matching node is used, since a label can appear more than once on screen.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    private fun partnerMedia() = runBlocking { partner.second.mediaList() }.items

    /** Chooses [file] in the photo picker the import button opens: a content:// Uri, its bytes served as plain streams. */
    private fun pick(file: File) {
        tap(s(R.string.gallery_import))
        // The authority must match the FileProvider the app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(rule.activity, "com.lo.couple.files", file)
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        val sh = shadowOf(rule.activity)
        // This answers the picker intent the import button started, with the file's Uri as the
        // result.
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun uploadWallpaperDeleteAndUnreadable() {
        val jpeg = File(rule.activity.cacheDir, "plage.jpg").apply {
            // A real 64×48 JPEG, so the upload can be decoded and given a thumbnail.
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        rule.onAllNodesWithText(s(R.string.gallery_title)).onFirst().performClick()
        pick(jpeg)
        rule.onNodeWithText(s(R.string.gallery_caption)).performTextInput("Plage")
        tap(s(R.string.gallery_send))
        wait { partnerMedia().any { it.caption == "Plage" && it.hasThumb } }
        val id = partnerMedia().single().id
        // La vignette de la grille vient du serveur et reste en cache.
        wait { File(rule.activity.cacheDir, "media/thumb-$id").exists() }

        rule.onNodeWithContentDescription("Plage").performClick()
        tap(s(R.string.gallery_set_wallpaper))
        wait { runBlocking { partner.second.me() }.couple?.wallpaperMediaId == id }
        tap(s(R.string.delete))
        tap(s(R.string.gallery_delete_confirm))
        wait { partnerMedia().isEmpty() && rule.onAllNodesWithContentDescription("Plage").fetchSemanticsNodes().isEmpty() }

        // Text bytes with a .jpg name must show the "unreadable" message.
        pick(File(rule.activity.cacheDir, "pas-une-image.jpg").apply { writeText("pas une image") })
        tap(s(R.string.gallery_send))
        wait { rule.onAllNodesWithText(s(R.string.gallery_unreadable)).fetchSemanticsNodes().isNotEmpty() }
    }
}
