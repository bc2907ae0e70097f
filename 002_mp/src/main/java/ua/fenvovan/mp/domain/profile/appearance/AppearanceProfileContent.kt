package ua.fenvovan.mp.domain.profile.appearance

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.style.AppearanceStyleNames

/**
 * Appearance slice of the profile preferences.
 *
 * [activeStyleName] is the selected style; a blank name falls back to
 * "Material 1" in [resolvedStyleName].
 *
 * [autoSelectByLanguage] / [autoSelectByModule] are independent toggles
 * for automatic style selection.
 *
 * [stylesForLanguages] / [stylesForModules] hold the mapped style names
 * per language and per module.
 */
data class AppearanceProfileContent(
    val activeStyleName: String,
    val autoSelectByLanguage: Boolean,
    val autoSelectByModule: Boolean,
    val stylesForLanguages: Map<String, String>,
    val stylesForModules: Map<String, String>,
    val persisted: Boolean,
) {
    /**
     * normalizeStyleName only ever sees non-blank names.
     */
    fun resolvedStyleName(): String =
        activeStyleName.takeIf { it.isNotBlank() }
            ?.let(AppearanceStyleNames::normalizeStyleName)
            ?: "Material 1"

    fun withStyleRenamed(oldName: String, newName: String): AppearanceProfileContent {
        // Same name returns this unchanged, keeping persisted as it was; any other call sets
        // persisted even if nothing referenced oldName.
        if (oldName == newName) return this
        return copy(
            activeStyleName = if (activeStyleName == oldName) newName else activeStyleName,
            stylesForLanguages = stylesForLanguages.mapValues {
                // Only map values are rewritten; keys (languages, modules) stay.
                if (it.value == oldName) newName else it.value
            },
            stylesForModules = stylesForModules.mapValues {
                if (it.value == oldName) newName else it.value
            },
            persisted = true,
        )
    }

    /**
     * No guard here: every call sets persisted, even when nothing used deletedName. Example:
     * stylesForModules {"KJV" to "Dark"} with ("Dark", "Material 1") becomes {"KJV" to "Material
     * 1"}.
     */
    fun withStyleDeleted(deletedName: String, fallbackName: String): AppearanceProfileContent =
        copy(
            activeStyleName = if (activeStyleName == deletedName) fallbackName else activeStyleName,
            stylesForLanguages = stylesForLanguages.mapValues {
                if (it.value == deletedName) fallbackName else it.value
            },
            stylesForModules = stylesForModules.mapValues {
                if (it.value == deletedName) fallbackName else it.value
            },
            persisted = true,
        )

    companion object {
        val DEFAULT: AppearanceProfileContent
            get() = ProfilePrefsDefaults.common.appearance
    }
}
