/*
 * Maps the string ids of the Bible window menu rows to the BibleShownFeatures flags behind them,
 * either to read a flag or to produce a copy with that flag switched. The two when expressions
 * must list the same ids. Toggling reads the current value through isMenuFeatureEnabled, so an id
 * handled only in the toggle would read false every time and could only switch its flag on.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/**
 * Whether the shown feature behind a Bible window menu row id is on; false for ids that name no
 * shown feature (such as single_chapter).
 */
fun BibleShownFeatures.isMenuFeatureEnabled(featureId: String): Boolean = when (featureId) {
    "chapters_numbering" -> showChaptersNumbering
    "verses_numbering" -> showVersesNumbering
    "subheadings" -> showSubheadings
    "paragraphs" -> showParagraphs
    "continuous_text" -> showContinuousText
    // A constant sits among the string ids here and in the toggle. Branches are matched in order,
    // so if its value equals a later literal, this branch is the one taken.
    BibleWindowMenuFeatureIds.INTERLINEAR -> showInterlinear
    "justify_text" -> justifyText
    "wrap_words" -> wrapWordsIfSupported
    "footnotes" -> showFootnotes
    "commentary_links" -> showCommentaryHyperlinks
    "cross_references" -> showCrossReferences
    "cross_references_in_balloon" -> showCrossReferencesInPopup
    "cross_references_module_info" -> showCrossReferencesModuleInfo
    "strong_numbers" -> showStrongNumbers
    "jesus_words" -> highlightWordsOfJesus
    "explanations" -> showExplanations
    "annotations" -> showAnnotations
    "annotation_background" -> showAnnotationBackground
    "annotation_categories" -> showAnnotationCategories
    "annotation_comments" -> showAnnotationComments
    "active_annotation_category_only" -> showActiveAnnotationCategoryOnly
    "reading_places" -> showReadingPlaces
    "highlighting" -> showWordsHighlighting
    "remarks" -> showRemarks
    "remark_timestamps" -> showRemarkTimestamps
    "accents" -> showAccents
    "vowelizations" -> showVowelizations
    else -> false
}

/**
 * The features with the one behind a menu row id switched; null for ids that name no shown
 * feature.
 */
fun toggleMenuFeature(features: BibleShownFeatures, featureId: String): BibleShownFeatures? {
    // The new value is the negation of the current one. For example, "footnotes" with
    // showFootnotes true gives on = false and a copy with footnotes hidden. For an unknown id on
    // is true, but the when below returns null.
    val on = !features.isMenuFeatureEnabled(featureId)
    // Each branch changes only one flag in the copy and keeps the rest.
    return when (featureId) {
        "chapters_numbering" -> features.copy(showChaptersNumbering = on)
        "verses_numbering" -> features.copy(showVersesNumbering = on)
        "subheadings" -> features.copy(showSubheadings = on)
        "paragraphs" -> features.copy(showParagraphs = on)
        "continuous_text" -> features.copy(showContinuousText = on)
        BibleWindowMenuFeatureIds.INTERLINEAR -> features.copy(showInterlinear = on)
        "justify_text" -> features.copy(justifyText = on)
        "wrap_words" -> features.copy(wrapWordsIfSupported = on)
        "footnotes" -> features.copy(showFootnotes = on)
        "commentary_links" -> features.copy(showCommentaryHyperlinks = on)
        "cross_references" -> features.copy(showCrossReferences = on)
        "cross_references_in_balloon" -> features.copy(showCrossReferencesInPopup = on)
        "cross_references_module_info" -> features.copy(showCrossReferencesModuleInfo = on)
        "strong_numbers" -> features.copy(showStrongNumbers = on)
        "jesus_words" -> features.copy(highlightWordsOfJesus = on)
        "explanations" -> features.copy(showExplanations = on)
        "annotations" -> features.copy(showAnnotations = on)
        "annotation_background" -> features.copy(showAnnotationBackground = on)
        "annotation_categories" -> features.copy(showAnnotationCategories = on)
        "annotation_comments" -> features.copy(showAnnotationComments = on)
        "active_annotation_category_only" -> features.copy(showActiveAnnotationCategoryOnly = on)
        "reading_places" -> features.copy(showReadingPlaces = on)
        "highlighting" -> features.copy(showWordsHighlighting = on)
        "remarks" -> features.copy(showRemarks = on)
        "remark_timestamps" -> features.copy(showRemarkTimestamps = on)
        "accents" -> features.copy(showAccents = on)
        "vowelizations" -> features.copy(showVowelizations = on)
        else -> null
    }
}
