package ua.fenvovan.mp.data.profile.appearance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.style.AppearanceStyleNames

/** Serializable form of [AppearanceProfileContent]. */
@Serializable
data class AppearanceProfilePrefsDto(
    @SerialName("active_style_name")
    val activeStyleName: String? = null,
    @SerialName("auto_select_by_language")
    val autoSelectByLanguage: Boolean = false,
    @SerialName("auto_select_by_module")
    val autoSelectByModule: Boolean = false,
    @SerialName("styles_for_languages")
    val stylesForLanguages: Map<String, String> = emptyMap(),
    @SerialName("styles_for_modules")
    val stylesForModules: Map<String, String> = emptyMap(),
) {
    /**
     * A null or blank active name falls back to "Material 1" before normalization, so "   "
     * becomes normalizeStyleName("Material 1"). Map keys are kept as they are, and only the values
     * are normalized.
     */
    fun toDomain(): AppearanceProfileContent = AppearanceProfileContent(
        activeStyleName = AppearanceStyleNames.normalizeStyleName(
            activeStyleName?.takeIf { it.isNotBlank() } ?: "Material 1",
        ),
        autoSelectByLanguage = autoSelectByLanguage,
        autoSelectByModule = autoSelectByModule,
        stylesForLanguages = stylesForLanguages.mapValues { AppearanceStyleNames.normalizeStyleName(it.value) },
        stylesForModules = stylesForModules.mapValues { AppearanceStyleNames.normalizeStyleName(it.value) },
        true,
    )

    companion object {
        // The active name comes from resolvedStyleName() rather than a raw field. Map values are
        // normalized again on the way out, with keys left unchanged.
        fun from(domain: AppearanceProfileContent): AppearanceProfilePrefsDto =
            AppearanceProfilePrefsDto(
                activeStyleName = domain.resolvedStyleName(),
                autoSelectByLanguage = domain.autoSelectByLanguage,
                autoSelectByModule = domain.autoSelectByModule,
                stylesForLanguages = domain.stylesForLanguages.mapValues { AppearanceStyleNames.normalizeStyleName(it.value) },
                stylesForModules = domain.stylesForModules.mapValues { AppearanceStyleNames.normalizeStyleName(it.value) },
            )
    }
}
