/*
 * Checks how per-game overrides and app-wide preferences combine into RunSettings, and how
 * GameOverrides builds, migrates and clears its keys. Overrides are stored as strings under a game
 * key; RunSettings reads the override when it exists and falls back to AppPrefs otherwise,
 * clamping values the device can't meet.
 */
package com.renrivio.haku_x.data

import com.renrivio.haku_x.GpuDriverHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RunSettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun gameOverridesWinOverTheAppSettings() {
        val app = AppPrefs(context).apply {
            // App-wide baseline: uncapped and FXAA on, render scale 1, normal format, both video
            // modes off.
            uncapped = true; fxaa = true; renderScale = 1; screenFormat = "normal"; video480p = false; video720p = false; language = "en"
        }
        // Title id 0x4D530064 and version 1 give "4D530064.1": the id as eight uppercase hex
        // digits, a dot, then the version. The path is not used when the id is non-zero.
        val key = GameOverrides.gameKey(0x4D530064, 1, "MC3/game.iso")
        assertEquals("4D530064.1", key)
        val game = GameOverrides(context, key)
        // Overrides are stored as strings, so "false" switches off what the app turned on.
        game[GameSetting.UNCAPPED] = "false"
        game[GameSetting.RENDER_SCALE] = "64"
        game[GameSetting.SCREEN_FORMAT] = "widescreen"
        game[GameSetting.VIDEO_720P] = "true"

        val run = RunSettings(app, game)

        assertFalse(run.uncapped)
        // FXAA has no override, so the app's value (on) carries through.
        assertTrue(run.fxaa)
        // The override is capped at what the device can render.
        assertEquals(GpuDriverHelper.maxRenderScale(), run.renderScale)
        // Widescreen plus 720p give bits 16 and 17, 0x30000 in all; 480p is off and adds nothing.
        assertEquals((1 shl 16) or (1 shl 17), run.videoFlags())
        // The app language "en" is mapped to the value AppPrefs uses for the console.
        assertEquals(AppPrefs.xboxLanguage("en"), run.xboxLanguage())
        // Without overrides the app's own settings are used.
        assertTrue(RunSettings(app, null).uncapped)
        assertEquals(1, RunSettings(app, null).renderScale)
    }

    @Test
    fun olderKeyIsMovedToTheReleaseKeyAndClearForgetsIt() {
        // Older entries sit in "per_game_settings" under "titleid/settingkey", without a version.
        val sp = context.getSharedPreferences("per_game_settings", 0)
        sp.edit().putString("4D530064/${GameSetting.FXAA.key}", "false").commit()

        // Opening the versioned key copies the old title-only value across and deletes the old
        // entry.
        val game = GameOverrides(context, "4D530064.2")

        assertEquals("false", game[GameSetting.FXAA])
        assertFalse(sp.contains("4D530064/${GameSetting.FXAA.key}"))
        game.clear()
        assertNull(game[GameSetting.FXAA])
        // A zero title id falls back to a key made from "path:" and the relative path.
        assertEquals("path:a/b.iso", GameOverrides.gameKey(0, 3, "a/b.iso"))
    }
}
