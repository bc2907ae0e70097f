/*
 * Maps dictionary module metadata text to a dictionary kind and routes each kind to a window.
 * fromInfoValues reads an info map and fromInfoValue matches the trimmed "type" text.
 * targetWindowKind sends both lexicon kinds to the lexicon window and every other kind to the
 * dictionary window.
 */
package ua.fenvovan.mp.domain.dictionary

enum class DictionaryType {
    EXPLANATORY,
    TRANSLATOR,
    CONCORDANCE,
    LEXICON,
    STRONG_LEXICON;

    val infoValue: String
        get() = when (this) {
            EXPLANATORY -> INFO_VALUE_EXPLANATORY
            TRANSLATOR -> INFO_VALUE_TRANSLATOR
            CONCORDANCE -> INFO_VALUE_CONCORDANCE
            LEXICON -> INFO_VALUE_LEXICON
            STRONG_LEXICON -> INFO_VALUE_STRONG_LEXICON
        }

    val strongLexicon: Boolean
        get() = this == STRONG_LEXICON

    val lexiconModule: Boolean
        get() = this == LEXICON || this == STRONG_LEXICON

    fun targetWindowKind(): DictionaryWindowKind =
        if (lexiconModule) DictionaryWindowKind.LEXICON else DictionaryWindowKind.DICTIONARY

    companion object {
        const val INFO_VALUE_EXPLANATORY = "explanatory"
        const val INFO_VALUE_TRANSLATOR = "translator"
        const val INFO_VALUE_CONCORDANCE = "concordance"
        const val INFO_VALUE_LEXICON = "lexicon"
        const val INFO_VALUE_STRONG_LEXICON = "strong lexicon"

        const val INFO_TYPE = "type"
        const val INFO_IS_STRONG = "is_strong"

        /**
         * Trims before comparing, so " lexicon " matches LEXICON; matching is case-sensitive, and
         * blank or unknown text gives null.
         */
        fun fromInfoValue(value: String): DictionaryType? =
            value.trim()
                .takeIf { it.isNotEmpty() }
                ?.let { trimmedValue -> entries.firstOrNull { it.infoValue == trimmedValue } }

        // An explicit "type" wins; otherwise the legacy "is_strong" flag decides.
        fun fromInfoValues(values: Map<String, String>): DictionaryType {
            val type = values[INFO_TYPE].orEmpty().trim()
            if (type.isNotEmpty()) {
                // An unrecognised non-empty type falls back to EXPLANATORY without consulting
                // is_strong, e.g. "glossary" with is_strong "true" yields EXPLANATORY.
                return fromInfoValue(type) ?: EXPLANATORY
            }

            val isStrong = values[INFO_IS_STRONG].orEmpty()
            return when {
                isStrong.isBlank() -> EXPLANATORY
                isStrong.infoBoolean() -> STRONG_LEXICON
                else -> EXPLANATORY
            }
        }

        /**
         * Accepts "true" in any case or "1" after trimming, so "yes" or "0" count as false.
         */
        private fun String.infoBoolean(): Boolean =
            trim().equals("true", ignoreCase = true) || trim() == "1"
    }
}
