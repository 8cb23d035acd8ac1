package com.renrivio.haku_x.data

import android.content.Context
import android.content.res.Configuration
import java.io.File
import java.util.Locale

/** In-app language override, stored in a file and applied by wrapping the
 *  context. */
object Lang {
    val CODES = listOf("es", "en", "pt")

    /** Display names, untranslated — always shown in their own language. */
    fun nameOf(code: String): String = when (code) {
        "es" -> "Español"
        "pt" -> "Português"
        else -> "English"
    }

    private fun file(context: Context) = File(context.filesDir, "language.txt")

    fun saved(context: Context): String? = try {
        val f = file(context)
        // Text that is not a supported code, including an empty file, counts as no override.
        if (f.isFile) f.readText().trim().takeIf { it in CODES } else null
    } catch (_: Exception) { null }

    /** Explicit override, or the device language if supported, else English. */
    fun current(context: Context): String =
        saved(context) ?: Locale.getDefault().language.takeIf { it in CODES } ?: "en"

    fun save(context: Context, code: String) {
        // A failed write is ignored; the previous choice, or the device language, stays in effect.
        try { file(context).writeText(code) } catch (_: Exception) {}
    }

    /** Apply the override to a base context. */
    fun wrap(context: Context): Context {
        // Sets the process default too, so Locale-based formatting matches the chosen language,
        // not just the resources.
        val locale = Locale(current(context))
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
