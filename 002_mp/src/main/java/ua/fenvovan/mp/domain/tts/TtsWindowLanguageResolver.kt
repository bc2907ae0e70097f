/*
 * Chooses the primary language subtag that a window should be read aloud in, falling back through
 * the chain in the doc comment and settling on "en" when nothing else applies.
 */
package ua.fenvovan.mp.domain.tts

import ua.fenvovan.mp.common.locale.LanguageCodes

/**
 * Resolves read-back language: this window → other windows → open book → system / English.
 */
object TtsWindowLanguageResolver {
    fun resolve(
        kind: TtsWindowKind,
        preferenceFor: (TtsWindowKind) -> NoteTtsLanguagePreference,
        contentLanguageTag: String,
        uiLanguageTag: String,
        ownOverride: NoteTtsLanguagePreference? = null,
    ): String {
        // The override replaces only this window's stored preference; the other windows are still
        // read through preferenceFor.
        val own = ownOverride ?: preferenceFor(kind)
        explicitTag(own, uiLanguageTag)?.let { return it }

        // Other kinds are tried in enum declaration order, and MatchInterface in any of them ends
        // the search with the UI language before the content tag is used.
        for (other in TtsWindowKind.entries) {
            if (other == kind) continue
            explicitTag(preferenceFor(other), uiLanguageTag)?.let { return it }
        }

        val content = contentLanguageTag.trim()
        // Blank or one-character tags count as absent, here and in explicitTag.
        if (content.length > 1) {
            return LanguageCodes.primary(LanguageCodes.normalize(content))
        }
        return primaryOrEn(uiLanguageTag)
    }

    private fun explicitTag(
        preference: NoteTtsLanguagePreference,
        uiLanguageTag: String,
    ): String? =
        when (preference) {
            NoteTtsLanguagePreference.MatchInterface -> primaryOrEn(uiLanguageTag)
            is NoteTtsLanguagePreference.Manual ->
                preference.languageTag.trim().takeIf { it.length > 1 }
                    ?.let { LanguageCodes.primary(LanguageCodes.normalize(it)) }
            NoteTtsLanguagePreference.Auto -> null
        }

    private fun primaryOrEn(tag: String): String =
        tag.trim().takeIf { it.length > 1 }?.let { LanguageCodes.primary(LanguageCodes.normalize(it)) }
            ?: "en"
}
