package com.renrivio.haku_x.ui.settings

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Label functions below map any unrecognised value to the label of each list's first entry, so
 * keep the default first.
 */
val ASPECTS = listOf("auto", "4:3", "16:9", "stretch")
val UPSCALERS = listOf("bilinear", "sgsr")
val FORMATS = listOf("normal", "letterbox", "widescreen")
val CABLES = listOf("hdtv", "standard", "svideo")
/** Language choices: "auto" followed by the Xbox languages. */
val LANGUAGES = listOf("auto") + AppPrefs.XBOX_LANGUAGES
/** Render-scale choices, from native resolution up to [GpuDriverHelper.maxRenderScale]. */
val SCALES get() = (1..GpuDriverHelper.maxRenderScale()).toList()

/** Returns the right label for the aspect ratio option value. */
fun aspectLabel(value: String): Int = when (value) {
    "4:3" -> R.string.settings_aspect_4_3
    "16:9" -> R.string.settings_aspect_16_9
    "stretch" -> R.string.settings_aspect_stretch
    else -> R.string.settings_aspect_auto
}

/** Returns the right label for the upscaler option value. */
fun upscaleLabel(value: String): Int = when (value) {
    "sgsr" -> R.string.settings_upscale_sgsr
    else -> R.string.settings_upscale_bilinear
}

/** Returns the right label for the cable option value. */
fun cableLabel(value: String): Int = when (value) {
    "standard" -> R.string.settings_av_standard
    "svideo" -> R.string.settings_av_svideo
    else -> R.string.settings_av_hdtv
}

/** Returns the right label for the format option value. */
fun formatLabel(value: String): Int = when (value) {
    "letterbox" -> R.string.settings_format_letterbox
    "widescreen" -> R.string.settings_format_widescreen
    else -> R.string.settings_format_normal
}

/** Returns the right label for the theme option value. */
fun themeLabel(value: String?): Int = when (value) {
    "light" -> R.string.settings_theme_light
    "dark" -> R.string.settings_theme_dark
    else -> R.string.settings_theme_system
}

/**
 * Opens the date then time pickers preset at [from]; [onSet] gets the chosen millis.
 */
fun pickClock(context: Context, dark: Boolean, from: Long, onSet: (Long) -> Unit) {
    // One calendar both seeds the pickers from the stored value and builds the result; its months
    // are 0-based, as are the pickers'.
    val cal = Calendar.getInstance().apply { timeInMillis = from }
    val theme = if (dark) R.style.Theme_HakuX_Picker_Dark else R.style.Theme_HakuX_Picker
    // The time picker opens only after a date is confirmed, so onSet is never called if either
    // dialog is dismissed.
    val datePicker = DatePickerDialog(context, theme, { _, y, m, d ->
        TimePickerDialog(context, theme, { _, hour, minute ->
            cal.set(y, m, d, hour, minute, 0)
            // set(y, m, d, hour, minute, 0) keeps the milliseconds carried over from the starting
            // value, so they are cleared to land on a whole minute.
            cal.set(Calendar.MILLISECOND, 0)
            onSet(cal.timeInMillis)
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(context)).show()
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
    // Limit the selectable dates to 2001 through 2099.
    datePicker.datePicker.minDate = GregorianCalendar(2001, 0, 1).timeInMillis
    // Months are 0-based here: 11 is December, 0 is January.
    datePicker.datePicker.maxDate = GregorianCalendar(2099, 11, 31).timeInMillis
    datePicker.show()
}

/** Returns the string to show as the render-scale option’s value. */
@Composable
fun scaleLabel(value: Int): String =
    if (value == 1) stringResource(R.string.settings_scale_native) else "${value}x"

/** Returns the string to show as the language option’s value. */
@Composable
fun languageLabel(value: String): String =
    if (value == "auto") stringResource(R.string.settings_language_auto,
        LANGUAGE_NAMES.getValue(AppPrefs.autoLanguage()))
    else LANGUAGE_NAMES[value] ?: value

/**
 * The label shown on the GPU driver setting row, or its off-state explanation on SoCs that can't load
 * custom drivers.
 */
fun driverLabel(context: Context): String {
    // The helper is initialised with this context before any query below.
    GpuDriverHelper.init(context)
    if (!GpuDriverHelper.supportsCustomDriverLoading()) {
        return context.getString(R.string.settings_gpu_driver_not_supported)
    }
    // No active driver means the system driver is in use.
    val active = GpuDriverHelper.getActiveDriver()
        ?: return context.getString(R.string.settings_gpu_driver_system)
    val name = active.name ?: context.getString(R.string.settings_gpu_driver_custom)
    val version = active.driverVersion
    // The version is added only when the driver reports one.
    return if (version != null) context.getString(R.string.settings_gpu_driver_active_version, name, version) else name
}
