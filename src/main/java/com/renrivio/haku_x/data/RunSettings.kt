package com.renrivio.haku_x.data

import com.renrivio.haku_x.GpuDriverHelper

/**
 * The settings a game runs with: its own overrides in [game] where set, the device defaults in [app] elsewhere.
 */
class RunSettings(
    private val app: AppPrefs,
    private val game: GameOverrides?,
) {
    /** The per-game value if it overrides this setting, otherwise [global]. */
    fun bool(s: GameSetting, global: Boolean): Boolean =
        game?.get(s)?.toBooleanStrictOrNull() ?: global

    /**
     * Any stored override wins, even an empty string.
     */
    fun text(s: GameSetting, global: String): String =
        game?.get(s) ?: global

    /**
     * Mali light mode forces this off, whatever the game or app setting says.
     */
    val uncapped: Boolean get() = !GpuDriverHelper.maliLightMode() && bool(GameSetting.UNCAPPED, app.uncapped)

    /** Render scale, capped at the device's maximum. */
    val renderScale: Int get() =
        (game?.get(GameSetting.RENDER_SCALE)?.toIntOrNull() ?: app.renderScale)
            .coerceAtMost(GpuDriverHelper.maxRenderScale())

    val asyncShaders: Boolean get() = bool(GameSetting.ASYNC_SHADERS, app.asyncShaders)

    val prebuildShaders: Boolean get() = bool(GameSetting.PREBUILD_SHADERS, app.prebuildShaders)

    val aspectRatio: String get() = text(GameSetting.ASPECT, app.aspectRatio)

    /**
     * Mali light mode forces FXAA off regardless of overrides.
     */
    val fxaa: Boolean get() = !GpuDriverHelper.maliLightMode() && bool(GameSetting.FXAA, app.fxaa)

    /**
     * Mali light mode always uses bilinear, ignoring per-game and app choices.
     */
    val upscaleFilter: String get() =
        if (GpuDriverHelper.maliLightMode()) "bilinear" else text(GameSetting.UPSCALE, app.upscaleFilter)

    val language: String get() = text(GameSetting.LANGUAGE, app.language)

    val screenFormat: String get() = text(GameSetting.SCREEN_FORMAT, app.screenFormat)

    val video480p: Boolean get() = bool(GameSetting.VIDEO_480P, app.video480p)

    val video720p: Boolean get() = bool(GameSetting.VIDEO_720P, app.video720p)

    val video1080i: Boolean get() = bool(GameSetting.VIDEO_1080I, app.video1080i)

    val pal60: Boolean get() = bool(GameSetting.PAL60, app.pal60)

    val avPack: String get() = text(GameSetting.AV_PACK, app.avPack)

    /** The video flags for the resolved video options. */
    fun videoFlags(): Int = AppPrefs.videoFlags(screenFormat, video480p, video720p, video1080i, pal60)

    /** The Xbox language index for the resolved language. */
    fun xboxLanguage(): Int = AppPrefs.xboxLanguage(language)
}
