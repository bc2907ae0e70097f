package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bible.sharing.EnclosingQuotes
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings

@Serializable
data class VersesSharingSettingsDto(
    @SerialName("preset_name")
    val setName: String = "",
    @SerialName("allow_leading_and_trailing_ellipsis")
    val allowLeadingAndTrailingEllipsis: Boolean = true,
    @SerialName("copy_verses_reference_type")
    val copyVersesReferenceType: Int = 1,
    @SerialName("reference_with_module_abbreviation")
    val referenceWithModuleAbbreviation: Boolean = false,
    @SerialName("reference_with_module_abbreviation_at_the_beginning")
    val referenceWithModuleAbbreviationAtTheBeginning: Boolean = true,
    @SerialName("reference_with_module_abbreviation_in_parentheses")
    val referenceWithModuleAbbreviationInParentheses: Boolean = false,
    @SerialName("main_bible_module_abbreviation")
    val mainBibleModuleAbbreviation: String = "",
    @SerialName("reference_on_separate_line")
    val referenceOnSeparateLine: Boolean = false,
    @SerialName("copying_ancillary_information")
    val copyingAncillaryInformation: Boolean = false,
    @SerialName("adding_empty_line_after_headings")
    val addingEmptyLineAfterHeadings: Boolean = false,
    @SerialName("enclosing_cited_text_into_quotes")
    val enclosingCitedTextIntoQuotes: Boolean = true,
    @SerialName("enclosing_quotes")
    val enclosingQuotes: String = "DOUBLE_SYMMETRICAL",
    @SerialName("copying_with_verse_numbers")
    val copyingWithVerseNumbers: Boolean = false,
    @SerialName("simplifying_reference_at_the_beginning")
    val simplifyingReferenceAtTheBeginning: Boolean = false,
    @SerialName("copying_every_verse_with_new_line")
    val copyingEveryVerseWithNewLine: Boolean = true,
    @SerialName("verse_numbers_subscript_if_false_superscript_if_true")
    val verseNumbersSubscriptIfFalseSuperscriptIfTrue: Boolean? = null,
    @SerialName("replacing_alternative_non_ascii_chars_when_copying")
    val replacingAlternativeNonAsciiCharsWhenCopying: Boolean = false,
    @SerialName("auto_copy_verses")
    val autoCopyVerses: Boolean = false,
    @SerialName("cancel_individual_words_selection_mode_after_usage")
    val cancelIndividualWordsSelectionModeAfterUsage: Boolean = false,
    @SerialName("preserving_list_items_selection_order")
    val preservingListItemsSelectionOrder: Boolean = false,
) {
    // Copies each setting to the same-named domain parameter. The one exception is
    // enclosingQuotes, which is parsed from its stored string by EnclosingQuotes.safeValueOf. With
    // the default, that string is "DOUBLE_SYMMETRICAL". A null verse-number flag stays null rather
    // than being replaced. Any new setting must be added here, in the constructor and in from, or
    // it will not be carried across in that direction.
    fun toDomain(): VersesSharingSettings =
        VersesSharingSettings(
            setName = setName,
            allowLeadingAndTrailingEllipsis = allowLeadingAndTrailingEllipsis,
            copyVersesReferenceType = copyVersesReferenceType,
            referenceWithModuleAbbreviation = referenceWithModuleAbbreviation,
            referenceWithModuleAbbreviationAtTheBeginning = referenceWithModuleAbbreviationAtTheBeginning,
            referenceWithModuleAbbreviationInParentheses = referenceWithModuleAbbreviationInParentheses,
            mainBibleModuleAbbreviation = mainBibleModuleAbbreviation,
            referenceOnSeparateLine = referenceOnSeparateLine,
            copyingAncillaryInformation = copyingAncillaryInformation,
            addingEmptyLineAfterHeadings = addingEmptyLineAfterHeadings,
            enclosingCitedTextIntoQuotes = enclosingCitedTextIntoQuotes,
            enclosingQuotes = EnclosingQuotes.safeValueOf(enclosingQuotes),
            copyingWithVerseNumbers = copyingWithVerseNumbers,
            simplifyingReferenceAtTheBeginning = simplifyingReferenceAtTheBeginning,
            copyingEveryVerseWithNewLine = copyingEveryVerseWithNewLine,
            verseNumbersSubscriptIfFalseSuperscriptIfTrue = verseNumbersSubscriptIfFalseSuperscriptIfTrue,
            replacingAlternativeNonAsciiCharsWhenCopying = replacingAlternativeNonAsciiCharsWhenCopying,
            autoCopyVerses = autoCopyVerses,
            cancelIndividualWordsSelectionModeAfterUsage = cancelIndividualWordsSelectionModeAfterUsage,
            preservingListItemsSelectionOrder = preservingListItemsSelectionOrder,
        )

    // Keeps the reverse conversion as a factory, so callers can build a DTO without first having
    // an instance.
    companion object {
        fun from(domain: VersesSharingSettings): VersesSharingSettingsDto =
            VersesSharingSettingsDto(
                setName = domain.setName,
                allowLeadingAndTrailingEllipsis = domain.allowLeadingAndTrailingEllipsis,
                copyVersesReferenceType = domain.copyVersesReferenceType,
                referenceWithModuleAbbreviation = domain.referenceWithModuleAbbreviation,
                referenceWithModuleAbbreviationAtTheBeginning =
                domain.referenceWithModuleAbbreviationAtTheBeginning,
                referenceWithModuleAbbreviationInParentheses =
                domain.referenceWithModuleAbbreviationInParentheses,
                mainBibleModuleAbbreviation = domain.mainBibleModuleAbbreviation,
                referenceOnSeparateLine = domain.referenceOnSeparateLine,
                copyingAncillaryInformation = domain.copyingAncillaryInformation,
                addingEmptyLineAfterHeadings = domain.addingEmptyLineAfterHeadings,
                enclosingCitedTextIntoQuotes = domain.enclosingCitedTextIntoQuotes,
                enclosingQuotes = domain.enclosingQuotes.name,
                copyingWithVerseNumbers = domain.copyingWithVerseNumbers,
                simplifyingReferenceAtTheBeginning = domain.simplifyingReferenceAtTheBeginning,
                copyingEveryVerseWithNewLine = domain.copyingEveryVerseWithNewLine,
                verseNumbersSubscriptIfFalseSuperscriptIfTrue =
                domain.verseNumbersSubscriptIfFalseSuperscriptIfTrue,
                replacingAlternativeNonAsciiCharsWhenCopying =
                domain.replacingAlternativeNonAsciiCharsWhenCopying,
                autoCopyVerses = domain.autoCopyVerses,
                cancelIndividualWordsSelectionModeAfterUsage =
                domain.cancelIndividualWordsSelectionModeAfterUsage,
                preservingListItemsSelectionOrder = domain.preservingListItemsSelectionOrder,
            )
    }
}
