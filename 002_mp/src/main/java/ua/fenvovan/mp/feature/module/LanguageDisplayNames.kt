/*
 * Builds display labels for module language codes and picks a default download language.
 * localizedLanguageName looks for a name in this order: custom names, then the optional provider,
 * then a built-in English table, then the raw code. It then appends any parsed qualifier, and the
 * two label helpers build on it. matchPreferredLanguage tries an exact code before a
 * primary-language match, and defaultDownloadLanguage chains it over the last choice, the app
 * language and the first entry.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.common.locale.CustomLanguageDisplayNames
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.domain.profile.moduleselection.ModulesProfileContent

/**
 * English fallback names keyed by lowercase primary code, consulted only after custom and provider
 * names are missing.
 */
private val ENGLISH_LANGUAGE_NAMES = mapOf(
    "ar" to "Arabic",
    "bg" to "Bulgarian",
    "cs" to "Czech",
    "de" to "German",
    "el" to "Greek",
    "en" to "English",
    "es" to "Spanish",
    "fr" to "French",
    "he" to "Hebrew",
    "hu" to "Hungarian",
    "hy" to "Armenian",
    "id" to "Indonesian",
    "lv" to "Latvian",
    "mz" to "Moore/Mossi",
    "pl" to "Polish",
    "pt" to "Portuguese",
    "ro" to "Romanian",
    "ru" to "Russian",
    "sk" to "Slovak",
    "sr" to "Serbian",
    "tr" to "Turkish",
    "uk" to "Ukrainian",
    "yi" to "Yiddish",
    "zh" to "Chinese",
)

fun localizedLanguageName(
    languageCode: String,
    displayLanguageCode: String,
    provider: LanguageDisplayNameProvider?,
): String {
    val parsed = LanguageCodes.parseModuleLanguageCode(languageCode)
    val isoCode = parsed.languageCode
    val display = LanguageCodes.normalize(displayLanguageCode)
    var localized = CustomLanguageDisplayNames.name(isoCode, display)
    if (localized == null) {
        // A provider answer that is blank or just echoes the code back counts as missing, so the
        // English table still gets a chance.
        localized = provider?.localizedLanguageName(isoCode, display)?.takeIf {
            it.isNotBlank() && !it.equals(isoCode, ignoreCase = true)
        }
    }
    if (localized == null) {
        // For example "pt-BR" becomes "pt" and yields "Portuguese"; a code absent from the table
        // falls back to the unparsed input.
        val primaryCode = isoCode.substringBefore('-').lowercase()
        localized = ENGLISH_LANGUAGE_NAMES[primaryCode] ?: languageCode
    }
    // Any parsed qualifier is appended in parentheses after the name.
    return parsed.qualifier?.let { "$localized ($it)" } ?: localized
}

/** Exact code match first, then a match on the primary language. */
fun matchPreferredLanguage(
    preferred: String,
    available: List<String>,
): String? {
    val pref = preferred.trim()
    if (pref.isBlank() || available.isEmpty()) return null
    // Case-insensitive, and returns the available entry's own spelling.
    available.firstOrNull { it.equals(pref, ignoreCase = true) }?.let { return it }
    val prefPrimary = languagePrimary(pref)
    // Without this guard, a blank primary would match any entry whose primary is also blank.
    if (prefPrimary.isBlank()) return null
    return available.firstOrNull { languagePrimary(it) == prefPrimary }
}

fun defaultDownloadLanguage(
    available: List<String>,
    lastLanguage: String?,
    appLocalizationLanguage: String,
): String? {
    if (available.isEmpty()) return null
    // With no earlier choice, the app language is tried, else the first entry.
    if (lastLanguage == null) {
        return matchPreferredLanguage(appLocalizationLanguage, available) ?: available.first()
    }
    // The all-languages selection yields null, so no single language is preselected.
    if (ModulesProfileContent.isAllLanguagesSelection(lastLanguage)) return null
    return matchPreferredLanguage(lastLanguage, available)
        ?: matchPreferredLanguage(appLocalizationLanguage, available)
        ?: available.first()
}

private fun languagePrimary(languageCode: String): String {
    val isoCode = LanguageCodes.parseModuleLanguageCode(languageCode).languageCode
    return LanguageCodes.primary(isoCode)
}

fun languageCodeDisplayName(
    languageCode: String,
    displayLanguageCode: String,
    provider: LanguageDisplayNameProvider?,
    blankLabel: String,
): String {
    val code = languageCode.trim()
    // Whitespace-only codes show the caller's label without any lookup.
    if (code.isEmpty()) return blankLabel
    return localizedLanguageName(code, displayLanguageCode, provider)
}

fun appearanceStyleAutoSelectLanguageLabel(
    languageCode: String,
    displayLanguageCode: String,
    provider: LanguageDisplayNameProvider?,
): String {
    val trimmedCode = languageCode.trim()
    val parsed = LanguageCodes.parseModuleLanguageCode(trimmedCode)
    val localizedName = localizedLanguageName(trimmedCode, displayLanguageCode, provider)
        .capitalizeLanguageDisplayName()
    // Only the primary code is shown, for example "Ukrainian (uk)".
    val codeLabel = LanguageCodes.primary(parsed.languageCode)
    return "$localizedName ($codeLabel)"
}

private fun String.capitalizeLanguageDisplayName(): String {
    if (isEmpty()) return this
    // Text without any cased letters is returned unchanged, and only a lowercase first character
    // is titlecased.
    if (!any { it.isUpperCase() || it.isLowerCase() }) return this
    val first = if (this[0].isLowerCase()) this[0].titlecase() else this[0].toString()
    return first + substring(1)
}
