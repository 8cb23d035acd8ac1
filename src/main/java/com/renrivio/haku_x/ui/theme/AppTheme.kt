package com.renrivio.haku_x.ui.theme

import android.content.Context
import android.content.res.Configuration
import com.renrivio.haku_x.data.AppPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The theme the user picked; "system" follows the OS. */
object AppTheme {
    /**
     * Starts at "system" until load runs, so the UI follows the OS before prefs are read.
     */
    private val _mode = MutableStateFlow("system")
    val mode: StateFlow<String> = _mode

    fun load(context: Context) {
        // Call before composing; until then mode keeps its "system" default.
        _mode.value = AppPrefs(context).theme
    }

    fun set(context: Context, value: String) {
        // Persists before publishing, so a collector that reads prefs on emit sees the new value.
        AppPrefs(context).theme = value
        _mode.value = value
    }

    /** True for "dark", or for "system" while the OS is in dark mode. */
    fun isDark(mode: String, systemDark: Boolean): Boolean =
        mode == "dark" || (mode == "system" && systemDark)

    /**
     * Reads prefs directly, not mode, so it works outside composition and before load.
     */
    fun isDark(context: Context): Boolean =
        isDark(
            AppPrefs(context).theme,
            systemDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES,
        )
}
