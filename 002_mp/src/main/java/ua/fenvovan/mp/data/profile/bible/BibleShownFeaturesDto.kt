package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

@Serializable
data class BibleShownFeaturesDto(
    @SerialName("show_subheadings") val showSubheadings: Boolean = true,
    @SerialName("show_chapters_numbering") val showChaptersNumbering: Boolean = true,
    @SerialName("show_verses_numbering") val showVersesNumbering: Boolean = true,
    @SerialName("show_paragraphs") val showParagraphs: Boolean = false,
    @SerialName("show_continuous_text") val showContinuousText: Boolean = false,
    @SerialName("show_interlinear") val showInterlinear: Boolean = false,
    @SerialName("show_footnotes") val showFootnotes: Boolean = true,
    @SerialName("show_commentaries_hyperlinks") val showCommentaryHyperlinks: Boolean = false,
    @SerialName("show_cross_references") val showCrossReferences: Boolean = true,
    @SerialName("show_cross_references_in_popup") val showCrossReferencesInPopup: Boolean = true,
    @SerialName("show_cross_references_module_info") val showCrossReferencesModuleInfo: Boolean = true,
    @SerialName("show_strong_numbers") val showStrongNumbers: Boolean = false,
    @SerialName("highlight_words_of_jesus") val highlightWordsOfJesus: Boolean = true,
    @SerialName("show_explanations") val showExplanations: Boolean = true,
    @SerialName("show_annotations") @JsonNames("show_bookmarks") val showAnnotations: Boolean = true,
    @SerialName("show_reading_places") val showReadingPlaces: Boolean = true,
    @SerialName("show_annotation_background") @JsonNames("show_bookmark_background") val showAnnotationBackground: Boolean = true,
    @SerialName("show_annotation_categories") @JsonNames("show_bookmark_categories") val showAnnotationCategories: Boolean = false,
    @SerialName("show_annotation_comments") @JsonNames("show_bookmark_comments") val showAnnotationComments: Boolean = false,
    @SerialName("show_active_annotation_category_only") @JsonNames("show_active_bookmark_category_only") val showActiveAnnotationCategoryOnly: Boolean = false,
    @SerialName("show_words_highlighting") val showWordsHighlighting: Boolean = true,
    @SerialName("show_remarks") val showRemarks: Boolean = true,
    @SerialName("show_remark_timestamps") val showRemarkTimestamps: Boolean = false,
    @SerialName("show_accents") val showAccents: Boolean = true,
    @SerialName("show_vowelizations") val showVowelizations: Boolean = true,
    @SerialName("justify_text") val justifyText: Boolean = false,
    @SerialName("wrap_words_if_supported") val wrapWordsIfSupported: Boolean = true,
) {
    // Copies every field into BibleShownFeatures under the same name, with no conversion or
    // checks. Named arguments keep each value on the right parameter whatever order either
    // constructor declares. Defaults taken from missing JSON keys reach the domain object
    // unchanged.
    fun toDomain(): BibleShownFeatures = BibleShownFeatures(
        showSubheadings = showSubheadings,
        showChaptersNumbering = showChaptersNumbering,
        showVersesNumbering = showVersesNumbering,
        showParagraphs = showParagraphs,
        showContinuousText = showContinuousText,
        showInterlinear = showInterlinear,
        showFootnotes = showFootnotes,
        showCommentaryHyperlinks = showCommentaryHyperlinks,
        showCrossReferences = showCrossReferences,
        showCrossReferencesInPopup = showCrossReferencesInPopup,
        showCrossReferencesModuleInfo = showCrossReferencesModuleInfo,
        showStrongNumbers = showStrongNumbers,
        highlightWordsOfJesus = highlightWordsOfJesus,
        showExplanations = showExplanations,
        showAnnotations = showAnnotations,
        showReadingPlaces = showReadingPlaces,
        showAnnotationBackground = showAnnotationBackground,
        showAnnotationCategories = showAnnotationCategories,
        showAnnotationComments = showAnnotationComments,
        showActiveAnnotationCategoryOnly = showActiveAnnotationCategoryOnly,
        showWordsHighlighting = showWordsHighlighting,
        showRemarks = showRemarks,
        showRemarkTimestamps = showRemarkTimestamps,
        showAccents = showAccents,
        showVowelizations = showVowelizations,
        justifyText = justifyText,
        wrapWordsIfSupported = wrapWordsIfSupported,
    )

    companion object {
        fun from(domain: BibleShownFeatures): BibleShownFeaturesDto = BibleShownFeaturesDto(
            showSubheadings = domain.showSubheadings,
            showChaptersNumbering = domain.showChaptersNumbering,
            showVersesNumbering = domain.showVersesNumbering,
            showParagraphs = domain.showParagraphs,
            showContinuousText = domain.showContinuousText,
            showInterlinear = domain.showInterlinear,
            showFootnotes = domain.showFootnotes,
            showCommentaryHyperlinks = domain.showCommentaryHyperlinks,
            showCrossReferences = domain.showCrossReferences,
            showCrossReferencesInPopup = domain.showCrossReferencesInPopup,
            showCrossReferencesModuleInfo = domain.showCrossReferencesModuleInfo,
            showStrongNumbers = domain.showStrongNumbers,
            highlightWordsOfJesus = domain.highlightWordsOfJesus,
            showExplanations = domain.showExplanations,
            showAnnotations = domain.showAnnotations,
            showReadingPlaces = domain.showReadingPlaces,
            showAnnotationBackground = domain.showAnnotationBackground,
            showAnnotationCategories = domain.showAnnotationCategories,
            showAnnotationComments = domain.showAnnotationComments,
            showActiveAnnotationCategoryOnly = domain.showActiveAnnotationCategoryOnly,
            showWordsHighlighting = domain.showWordsHighlighting,
            showRemarks = domain.showRemarks,
            showRemarkTimestamps = domain.showRemarkTimestamps,
            showAccents = domain.showAccents,
            showVowelizations = domain.showVowelizations,
            justifyText = domain.justifyText,
            wrapWordsIfSupported = domain.wrapWordsIfSupported,
        )
    }
}
