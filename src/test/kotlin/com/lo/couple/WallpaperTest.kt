package com.lo.couple

import android.app.WallpaperManager
import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {
    private val partner = TestServer.pairWith("Léa", "Alex")

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private fun enable() {
        rule.waitUntil(15_000) { WidgetPrefs(ctx).cachedData?.contains("Léa") == true }
        rule.onNode(isToggleable() and hasAnySibling(hasText(ctx.getString(R.string.wallpaper_enable))))
            .performScrollTo().performClick()
    }

    @Test
    fun enablingSetsTheWallpaperWithThePartnersNote() {
        runBlocking { partner.second.setWidgetNote("Bisous") }
        rule.waitUntil(15_000) { WidgetPrefs(ctx).cachedData?.contains("Bisous") == true }
        enable()
        val shadow = shadowOf(WallpaperManager.getInstance(ctx))
        rule.waitUntil(15_000) { shadow.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }
        val set = shadow.getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        val prefs = WallpaperPrefs(ctx)
        val content = FicelleWallpaper.content(ctx, seeded = false)!!
        assertEquals("Bisous", content.note)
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
        rule.onNodeWithContentDescription(ctx.getString(R.string.wallpaper_preview))
            .performTouchInput { down(center); moveBy(androidx.compose.ui.geometry.Offset(0f, 80f)); up() }
        rule.onNodeWithText(ctx.getString(R.string.wallpaper_save)).performClick()
        val moved = WallpaperPrefs(ctx).exportDesign()
        assertNotEquals(before, moved)
        rule.waitUntil(15_000) { runBlocking { partner.second.me() }.couple?.wallpaperDesign == moved }

        runBlocking { partner.second.putWallpaperDesign(JSONObject(moved).put("style", "berry").toString()) }
        rule.waitUntil(15_000) { WallpaperPrefs(ctx).style == WallpaperStyle.BERRY }
    }
}
