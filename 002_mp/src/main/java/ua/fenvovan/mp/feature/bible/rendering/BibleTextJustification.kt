package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/**
 * Justification and hyphenation settings for Bible text.
 */
class BibleTextJustification internal constructor(
    val justify: Boolean,
    internal val hyphenator: BibleWordHyphenator?,
    val hyphenationLanguage: String?,
) {
    /**
     * All three must hold, so NONE and the justify-only value never hyphenate. A stored hyphenator
     * alone is not enough.
     */
    internal val hyphenates: Boolean
        get() = justify &&
            hyphenator != null &&
            !hyphenationLanguage.isNullOrBlank()

    /**
     * forShownFeatures returns one of three shapes: NONE, justify without hyphenation, or justify
     * with both a hyphenator and a non-blank language.
     */
    companion object {
        /** No justification and no hyphenation. */
        val NONE: BibleTextJustification = BibleTextJustification(
            justify = false,
            hyphenator = null,
            hyphenationLanguage = null,
        )

        /**
         * Maps the profile's shown features and the book language to a justification value.
         * Hyphenation is used only when word wrapping is enabled, a hyphenator is available
         * and the book language is not blank.
         */
        internal fun forShownFeatures(
            shownFeatures: BibleShownFeatures,
            bookLanguage: String?,
            hyphenator: BibleWordHyphenator? = getPlatformWordHyphenator(),
        ): BibleTextJustification {
            // With justification off, the shared NONE is returned even if a hyphenator exists.
            // Hyphenation is never enabled without justification.
            if (!shownFeatures.justifyText) return NONE
            // A null language becomes empty here, so the blank check below rejects it.
            val language = bookLanguage.orEmpty()
            return if (
                shownFeatures.wrapWordsIfSupported &&
                hyphenator != null &&
                language.isNotBlank()
            ) {
                // Both the hyphenator and the non-blank language are kept, which makes hyphenates
                // true.
                BibleTextJustification(
                    justify = true,
                    hyphenator = hyphenator,
                    hyphenationLanguage = language,
                )
            } else {
                // Justification without hyphenation: the hyphenator is dropped even when non-null
                // (for example when word wrapping is off), so hyphenates stays false.
                BibleTextJustification(
                    justify = true,
                    hyphenator = null,
                    hyphenationLanguage = null,
                )
            }
        }
    }
}
