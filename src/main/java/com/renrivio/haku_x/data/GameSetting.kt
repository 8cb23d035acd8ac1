package com.renrivio.haku_x.data

/**
 * The settings a game can override. [key] is what the override is stored under (after the game
 * key), so it must never change; it is the name of the matching app-wide setting.
 */
enum class GameSetting(val key: String) {
    UNCAPPED("uncap_fps"),
    ASPECT("aspect_ratio"),
    RENDER_SCALE("render_scale"),
    FXAA("fxaa"),
    UPSCALE("upscale_filter"),
    ASYNC_SHADERS("async_shaders"),
    PREBUILD_SHADERS("prebuild_shaders"),
    LANGUAGE("console_language"),
    SCREEN_FORMAT("video_screen_format"),
    VIDEO_480P("video_480p"),
    VIDEO_720P("video_720p"),
    VIDEO_1080I("video_1080i"),
    PAL60("video_pal60"),
    AV_PACK("video_av_pack"),
}
