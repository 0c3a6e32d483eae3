/*
 * Robolectric tests of the wallpaper feature for a paired couple: turning it on sets a bitmap
 * through WallpaperManager, and its design is shared with the partner through the server. The
 * partner is paired and writes a widget note at construction, before the activity starts.
 * RecordingWallpaperManager keeps the bitmap that the app sets, so a test can compare it with a
 * render made without the note. Waits go through waitLooping, so the app's coroutines on the main
 * looper keep running while the test polls.
 */
package com.lo.couple

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names API 36's WallpaperDescription and can't
 * load on SDK 35: this one only keeps the bitmap that is set.
 */
@Implements(WallpaperManager::class)
class RecordingWallpaperManager {
    /**
     * Stores the bitmap in the companion field instead of setting a wallpaper, and returns 1.
     */
    @Implementation
    fun setBitmap(fullImage: Bitmap?, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        set = fullImage
        return 1
    }

    companion object {
        @Volatile var set: Bitmap? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWallpaperManager::class])
class WallpaperTest {
    private val partner = TestServer.pairWith("Léa", "Alex")
    /**
     * Runs after pairing at construction, so the partner's note is on the server before the app
     * takes its first snapshot.
     */
    init { runBlocking { partner.second.setWidgetNote("Bisous") } }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun waitFor(condition: () -> Boolean) = rule.waitLooping(20_000, condition)

    private fun enable() {
        // Waits until the cached widget data holds the partner's name, showing that the app has a
        // snapshot, before switching the feature on.
        waitFor { WidgetPrefs(ctx).cachedData?.contains("Léa") == true }
        // The switch is found as the toggleable node next to the enable label.
        rule.onNode(isToggleable() and hasAnySibling(hasText(ctx.getString(R.string.wallpaper_enable))))
            .performScrollTo().performClick()
    }

    /**
     * NATIVE mode actually draws into bitmaps, so sameAs compares real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun enablingSetsTheWallpaperWithThePartnersNote() {
        waitFor { WidgetPrefs(ctx).cachedData?.contains("Bisous") == true }
        enable()
        waitFor { RecordingWallpaperManager.set != null }
        val set = RecordingWallpaperManager.set!!
        val prefs = WallpaperPrefs(ctx)
        // The content built from the current data must carry the partner's note.
        val content = FicelleWallpaper.content(ctx, seeded = false)!!
        assertEquals("Bisous", content.note)
        // Renders at the same size, with the same prefs and content but no note. If the set bitmap
        // differs from this render, the note was drawn into it.
        val withoutNote = FicelleWallpaper.render(
            set.width, set.height, prefs.style, content.copy(note = null), prefs.getLayout(), prefs.getSizes(),
            prefs.getRotations(), FicelleWallpaper.typefaces(ctx, prefs.getFonts()), null, null,
        )
        assertFalse(set.sameAs(withoutNote))
    }

    @Test
    fun editedLayoutIsSharedAndThePartnersDesignAdopted() {
        enable()
        val before = WallpaperPrefs(ctx).exportDesign()
        rule.onNodeWithText(ctx.getString(R.string.wallpaper_edit)).performScrollTo().performClick()
        // A drag of 80 px downward from the preview's centre changes the layout, so the exported
        // design must differ from before.
        rule.onNodeWithContentDescription(ctx.getString(R.string.wallpaper_preview))
            .performTouchInput { down(center); moveBy(androidx.compose.ui.geometry.Offset(0f, 80f)); up() }
        // The save label can match more than one node, so the last one is clicked.
        rule.onAllNodesWithText(ctx.getString(R.string.wallpaper_save)).onLast().performClick()
        val moved = WallpaperPrefs(ctx).exportDesign()
        assertNotEquals(before, moved)
        // The edited design must reach the server: the partner's snapshot carries exactly the same
        // JSON string.
        waitFor { runBlocking { partner.second.me() }.couple?.wallpaperDesign == moved }

        // The partner pushes the same design with only the style changed, and the app must adopt
        // it in its local prefs.
        runBlocking { partner.second.putWallpaperDesign(JSONObject(moved).put("style", "berry").toString()) }
        waitFor { WallpaperPrefs(ctx).style == WallpaperStyle.BERRY }
    }
}
