/*
 * Holds one profile's on/off settings for what Bible text shows and how it is laid out.
 * sameChapterLoadContentAs compares only a subset of these settings, so callers can tell whether
 * two configurations differ within that subset. forModuleStrongNumbers returns a copy adjusted to
 * whether a module carries Strong numbers, and DEFAULT is taken from ProfilePrefsDefaults.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Bible shown features configuration.
 */
data class BibleShownFeatures(
    val showSubheadings: Boolean,
    val showChaptersNumbering: Boolean,
    val showVersesNumbering: Boolean,
    val showParagraphs: Boolean,
    val showContinuousText: Boolean,
    val showInterlinear: Boolean = false,
    val showFootnotes: Boolean,
    val showCommentaryHyperlinks: Boolean,
    val showCrossReferences: Boolean,
    val showCrossReferencesInPopup: Boolean,
    val showCrossReferencesModuleInfo: Boolean,
    val showStrongNumbers: Boolean,
    val highlightWordsOfJesus: Boolean,
    val showExplanations: Boolean,
    val showAnnotations: Boolean,
    val showReadingPlaces: Boolean,
    val showAnnotationBackground: Boolean,
    val showAnnotationCategories: Boolean,
    val showAnnotationComments: Boolean,
    val showActiveAnnotationCategoryOnly: Boolean,
    val showWordsHighlighting: Boolean,
    val showRemarks: Boolean,
    val showRemarkTimestamps: Boolean,
    val showAccents: Boolean,
    val showVowelizations: Boolean,
    val justifyText: Boolean,
    val wrapWordsIfSupported: Boolean
) {
    /**
     * True only when all listed fields match. The nine others (showCrossReferencesInPopup,
     * showCrossReferencesModuleInfo, showReadingPlaces, showAnnotationBackground,
     * showWordsHighlighting, showRemarks, showRemarkTimestamps, justifyText, wrapWordsIfSupported)
     * are ignored, so instances that differ only in justifyText still return true.
     */
    fun sameChapterLoadContentAs(other: BibleShownFeatures): Boolean =
        showSubheadings == other.showSubheadings &&
        showChaptersNumbering == other.showChaptersNumbering &&
        showVersesNumbering == other.showVersesNumbering &&
        showParagraphs == other.showParagraphs &&
        showContinuousText == other.showContinuousText &&
        showInterlinear == other.showInterlinear &&
        showFootnotes == other.showFootnotes &&
        showCommentaryHyperlinks == other.showCommentaryHyperlinks &&
        showCrossReferences == other.showCrossReferences &&
        showStrongNumbers == other.showStrongNumbers &&
        highlightWordsOfJesus == other.highlightWordsOfJesus &&
        showExplanations == other.showExplanations &&
        showAnnotations == other.showAnnotations &&
        showAnnotationCategories == other.showAnnotationCategories &&
        showAnnotationComments == other.showAnnotationComments &&
        showActiveAnnotationCategoryOnly == other.showActiveAnnotationCategoryOnly &&
        showAccents == other.showAccents &&
        showVowelizations == other.showVowelizations

    // In interlinear mode: shows Strong numbers when the module has them, otherwise turns interlinear off.
    fun forModuleStrongNumbers(moduleContainsStrongNumbers: Boolean): BibleShownFeatures {
        // The interlinear check comes first, so with showInterlinear false the instance is
        // returned unchanged whatever the module holds. With it true and Strong numbers present,
        // the copy keeps interlinear on, sets showStrongNumbers to true and sets showExplanations
        // to false.
        return when {
            !showInterlinear -> this
            moduleContainsStrongNumbers -> copy(
                showStrongNumbers = true,
                showExplanations = false
            )
            else -> copy(showInterlinear = false)
        }
    }

    companion object {
        /**
         * A getter rather than a stored value, so each access reads the current
         * ProfilePrefsDefaults entry.
         */
        val DEFAULT: BibleShownFeatures get() = ProfilePrefsDefaults.common.bible.interaction.bibleShownFeatures
    }
}
