/*
 * Keeps the window background colour, style name and UI language as strings in key-value storage,
 * applying parsing, trimming and defaults on read.
 */
package ua.fenvovan.mp.workspace.appearance

import ua.fenvovan.mp.common.port.KeyValueStorage
import ua.fenvovan.mp.common.ui.style.Material1Defaults

/** Cold-start cache of the window background, appearance style name and UI language. */
object StartupWindowBackgroundCache {
    const val ARGB_KEY = "startup.window_background_argb"
    const val STYLE_NAME_KEY = "startup.appearance_style_name"
    const val UI_LANGUAGE_KEY = "startup.ui_language"

    /**
     * Falls back to the day-mode background of the built-in Material 1 style.
     */
    fun defaultArgb(): Int {
        val style = Material1Defaults.appearanceStyle()
        return style.interfaceAppearance.colors.backgroundColor.resolveArgb(useNightMode = false).toInt()
    }

    /**
     * A missing or non-numeric stored value yields the default colour.
     */
    fun readOrDefault(storage: KeyValueStorage): Int =
        storage.getString(ARGB_KEY)?.toIntOrNull() ?: defaultArgb()

    /**
     * Blank names read as null; unlike the language, the name is not trimmed.
     */
    fun readStyleName(storage: KeyValueStorage): String? =
        storage.getString(STYLE_NAME_KEY)?.takeIf { it.isNotBlank() }

    fun readUiLanguage(storage: KeyValueStorage): String? =
        storage.getString(UI_LANGUAGE_KEY)?.trim()?.takeIf { it.isNotEmpty() }

    fun writeUiLanguage(storage: KeyValueStorage, localizationLanguage: String?) {
        // A null language is written as an empty string, which readUiLanguage then reports as
        // null.
        storage.putString(UI_LANGUAGE_KEY, localizationLanguage?.trim().orEmpty())
    }

    /** Use cached cold-start language until a profile session is active; blank yields null. */
    fun uiLanguageForComposition(
        hasProfileSession: Boolean,
        profileLocalizationLanguage: String?,
        cachedLanguage: String?,
    ): String? =
        (if (hasProfileSession) profileLocalizationLanguage else cachedLanguage)
            ?.trim()?.takeIf { it.isNotEmpty() }
}
