package ua.fenvovan.mp.domain.profile.subheading

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Common content for the **Subheadings** profile.
 */
data class SubheadingProfileContent(
    val matchingLanguageOnly: Boolean,
    val builtinReplacingOthers: Boolean,
    // Excluded subheading entries, keyed by language.
    val excludedByLanguage: Map<String, List<String>>,
    val bookSet: BookSetSelection,
) {
    /**
     * DEFAULT is a getter, so it reads ProfilePrefsDefaults on every access instead of caching a
     * value when the class initializes.
     */
    companion object {
        /**
         * Default content. The single source is `ProfilePrefsDefaults.common.subheading`.
         */
        val DEFAULT: SubheadingProfileContent
            get() = ProfilePrefsDefaults.common.subheading
    }
}
