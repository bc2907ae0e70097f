/*
 * Picks a module description in the requested language, falling back to a default. Module metadata
 * keeps the default under "description" and translations under keys such as "description_uk".
 * localizedByLanguageFromInfoValues turns those keys into a language-to-text map, and
 * resolveFromInfoValues passes that map and the default into resolve. resolveFromLocalizedList
 * applies the same trimming and blank-fallback rules to a list of LocalizedModuleDescription
 * entries instead of a map.
 */
package ua.fenvovan.mp.domain.module

import ua.fenvovan.mp.domain.module.registry.LocalizedModuleDescription

/**
 * Resolves localized module catalog descriptions.
 *
 * @property INFO_DESCRIPTION Fallback description key in module metadata.
 * @property INFO_DESCRIPTION_PREFIX Locale suffix prefix, for example `description_uk`.
 */
object LocalizedModuleDescriptions {
    const val INFO_DESCRIPTION = "description"
    const val INFO_DESCRIPTION_PREFIX = "description_"

    /**
     * Selects the best description for the given module-language code.
     *
     * Missing or blank translations use [defaultDescription].
     */
    fun resolve(
        defaultDescription: String,
        localizedByLanguage: Map<String, String>,
        languageCode: String?,
    ): String {
        // A null, empty or whitespace-only code returns the default without a lookup. Otherwise
        // the trimmed code must match a key exactly, so "uk " finds "uk" but "UK" does not.
        val lang = languageCode?.trim()?.takeIf { it.isNotEmpty() } ?: return defaultDescription
        return localizedByLanguage[lang]?.takeIf { it.isNotBlank() } ?: defaultDescription
    }

    fun localizedByLanguageFromInfoValues(infoValues: Map<String, String>): Map<String, String> =
        buildMap {
            for ((key, value) in infoValues) {
                if (!key.startsWith(INFO_DESCRIPTION_PREFIX)) continue
                // The bare "description" key fails the prefix check, and "description_uk" yields
                // "uk" here.
                val lang = key.substring(INFO_DESCRIPTION_PREFIX.length)
                // A key that is exactly "description_" gives an empty language and is dropped.
                if (lang.isNotEmpty()) {
                    put(lang, value)
                }
            }
        }

    /**
     * Without a "description" entry the default becomes "", so the result can be empty.
     */
    fun resolveFromInfoValues(infoValues: Map<String, String>, languageCode: String?): String =
        resolve(
            defaultDescription = infoValues[INFO_DESCRIPTION].orEmpty(),
            localizedByLanguage = localizedByLanguageFromInfoValues(infoValues),
            languageCode = languageCode,
        )

    fun resolveFromLocalizedList(
        defaultDescription: String,
        localizedDescriptions: List<LocalizedModuleDescription>,
        languageCode: String?,
    ): String {
        // The first entry with a matching language wins. If its text is blank, the default is
        // returned and later entries for that language are not checked.
        val lang = languageCode?.trim()?.takeIf { it.isNotEmpty() } ?: return defaultDescription
        return localizedDescriptions
            .firstOrNull { it.language == lang }
            ?.description
            ?.takeIf { it.isNotBlank() }
            ?: defaultDescription
    }
}
