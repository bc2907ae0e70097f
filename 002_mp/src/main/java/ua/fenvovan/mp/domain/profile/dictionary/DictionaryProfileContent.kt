/*
 * Holds a user's dictionary settings and decides which dictionary module counts as preferred for a
 * language. Preferred choices live in a map keyed by language code, compared ignoring case, and
 * the single legacy abbreviation applies only while that map is empty. The
 * preferredDictionaryAbbreviation and isPreferredDictionaryModule methods both go through the
 * companion's resolver. withPreferredDictionaryForLanguage returns an updated copy that keeps the
 * same map-or-legacy rule.
 */
package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.bible.content.cleanBibleWordDictionaryTopic
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class DictionaryProfileContent(
    /** Fallback dictionary; used only while [preferredDictionariesByLanguage] is empty. */
    val currentDictionaryAbbreviation: String,
    /** Preferred dictionary per key language code; empty value = none set. */
    val preferredDictionariesByLanguage: Map<String, String> = emptyMap(),
    val currentLexiconAbbreviation: String,
    val favoriteTopicsByModule: Map<String, List<String>>,
    val search: DictionarySearchPreferences,
    val topicLookup: DictionaryTopicLookupPreferences,
    val strongUsage: StrongNumberUsagePreferences,
    val copyingTappedWordToClipboard: Boolean,
    val autoMarkingSelectedAsPreferred: Boolean = false,
) {
    /**
     * Copied text is processed with [cleanBibleWordDictionaryTopic]; empty → no clipboard copy.
     */
    fun activatedLookupTextForClipboard(raw: String): String? {
        // Returns null when copying is off or when the cleaned text comes out empty.
        if (!copyingTappedWordToClipboard) return null
        val cleaned = cleanBibleWordDictionaryTopic(raw)
        return cleaned.takeIf { it.isNotEmpty() }
    }

    fun preferredDictionaryAbbreviation(languageCodes: Iterable<String>): String =
        resolvePreferredDictionaryAbbreviation(
            byLanguage = preferredDictionariesByLanguage,
            legacyAbbreviation = currentDictionaryAbbreviation,
            languageCodes = languageCodes,
        )

    /**
     * With a language, the module must equal the abbreviation resolved for that language's codes;
     * without one, any map value matches, or the legacy value when the map is empty. Example: map
     * {"uk":"ABC"} with module "abc" and no language gives true.
     */
    fun isPreferredDictionaryModule(moduleAbbreviation: String, moduleLanguage: String = ""): Boolean {
        val abbr = moduleAbbreviation.trim()
        if (abbr.isEmpty()) return false
        if (moduleLanguage.isNotBlank()) {
            val preferred = preferredDictionaryAbbreviation(moduleLanguageCodes(moduleLanguage))
            return preferred.equals(abbr, ignoreCase = true)
        }
        if (preferredDictionariesByLanguage.values.any { it.equals(abbr, ignoreCase = true) }) return true
        return preferredDictionariesByLanguage.isEmpty() &&
            currentDictionaryAbbreviation.trim().equals(abbr, ignoreCase = true)
    }

    fun withPreferredDictionaryForLanguage(
        languageCode: String,
        moduleAbbreviation: String,
    ): DictionaryProfileContent {
        val lang = languageCode.trim()
        val abbr = moduleAbbreviation.trim()
        // A blank language clears the whole map and makes abbr the only legacy choice, even when
        // abbr is empty.
        if (lang.isEmpty()) {
            return copy(
                currentDictionaryAbbreviation = abbr,
                preferredDictionariesByLanguage = emptyMap(),
            )
        }
        val nextMap = preferredDictionariesByLanguage.toMutableMap()
        // Removes every key equal to lang ignoring case, so "UK" and "uk" never both stay; an
        // empty abbr just unsets that language.
        nextMap.keys
            .filter { it.equals(lang, ignoreCase = true) }
            .forEach { nextMap.remove(it) }
        if (abbr.isNotEmpty()) {
            nextMap[lang] = abbr
        }
        // nextMap is empty only when abbr is empty, so the legacy value is cleared either way.
        return copy(
            currentDictionaryAbbreviation = if (nextMap.isEmpty()) abbr else "",
            preferredDictionariesByLanguage = nextMap,
        )
    }

    companion object {
        val DEFAULT: DictionaryProfileContent get() = ProfilePrefsDefaults.common.dictionary

        fun resolvePreferredDictionaryAbbreviation(
            byLanguage: Map<String, String>,
            legacyAbbreviation: String,
            languageCodes: Iterable<String>,
        ): String {
            // Codes are tried in order and the first one with a non-blank mapped value wins.
            // Example: codes ["uk","ru"] with map {"ru":"X"} give "X".
            for (code in languageCodes) {
                val normalized = code.trim()
                if (normalized.isEmpty()) continue
                val match = byLanguage.entries
                    .firstOrNull { (k, _) -> k.equals(normalized, ignoreCase = true) }
                    ?.value
                    ?.trim()
                    .orEmpty()
                if (match.isNotEmpty()) return match
            }
            // Once any language has a preference, unmatched codes yield "" instead of the legacy
            // value.
            if (byLanguage.isNotEmpty()) return ""
            return legacyAbbreviation.trim()
        }
    }
}
