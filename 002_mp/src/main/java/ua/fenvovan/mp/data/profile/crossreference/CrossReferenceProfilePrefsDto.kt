package ua.fenvovan.mp.data.profile.crossreference

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bible.position.SavedBiblePositionDto
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.profile.crossreference.DEFAULT_CROSS_REFERENCES_SHOWN_IN_BIBLE_TEXT
import ua.fenvovan.mp.domain.profile.crossreference.CrossReferenceProfileContent

/**
 * Every property has a default, so a partial stored object still decodes. For example, an object
 * holding only "book_set" gets its shown abbreviations from
 * DEFAULT_CROSS_REFERENCES_SHOWN_IN_BIBLE_TEXT, with relevance sorting and auto-showing both on.
 * copyingOnClickForVerse is nullable here and in the domain call, so null stays distinct from
 * false.
 */
@Serializable
data class CrossReferenceProfilePrefsDto(
    @SerialName("abbreviations_shown_in_bible_text") val abbreviationsShownInBibleText: List<String> = DEFAULT_CROSS_REFERENCES_SHOWN_IN_BIBLE_TEXT,
    @SerialName("abbreviations_excluded_in_separate_window") val abbreviationsExcludedInSeparateWindow: List<String> = emptyList(),
    @SerialName("book_set") val bookSet: BookSetSelectionDto? = null,
    @SerialName("sorted_by_relevance") val sortedByRelevance: Boolean = true,
    @SerialName("copying_on_click_for_verse") val copyingOnClickForVerse: Boolean? = null,
    @SerialName("current_user_defined_abbreviation") val currentUserDefinedAbbreviation: String = "",
    @SerialName("last_position") val lastPosition: SavedBiblePositionDto? = null,
    @SerialName("accessed_at_least_once") val accessedAtLeastOnce: Boolean = false,
    @SerialName("book_sets_in_bible_text") val bookSetsInBibleText: Map<String, BookSetSelectionDto> = emptyMap(),
    @SerialName("auto_showing_with_same_abbreviation_in_bible_text")
    val autoShowingWithSameAbbreviationInBibleText: Boolean = true,
) {
    /**
     * A missing book set becomes the entire Bible. A stored "accessed_at_least_once" of false
     * together with a saved position reads as true, and a later save through from then writes
     * true.
     */
    fun toDomain(): CrossReferenceProfileContent = CrossReferenceProfileContent(
        abbreviationsShownInBibleText = abbreviationsShownInBibleText,
        abbreviationsExcludedInSeparateWindow = abbreviationsExcludedInSeparateWindow,
        bookSet = bookSet?.toDomain() ?: BookSetSelection.entireBible,
        sortedByRelevance = sortedByRelevance,
        copyingOnClickForVerse = copyingOnClickForVerse,
        currentUserDefinedAbbreviation = currentUserDefinedAbbreviation,
        lastPosition = lastPosition?.toDomain(),
        // A saved position means the cross references were already accessed.
        accessedAtLeastOnce = accessedAtLeastOnce || lastPosition != null,
        bookSetsInBibleText = CrossReferenceInBibleTextFilter.normalizedBookSets(
            bookSetsInBibleText.mapValues { it.value.toDomain() },
        ),
        autoShowingWithSameAbbreviationInBibleText = autoShowingWithSameAbbreviationInBibleText,
    )

    companion object {
        fun from(domain: CrossReferenceProfileContent): CrossReferenceProfilePrefsDto = CrossReferenceProfilePrefsDto(
            abbreviationsShownInBibleText = domain.abbreviationsShownInBibleText,
            abbreviationsExcludedInSeparateWindow = domain.abbreviationsExcludedInSeparateWindow,
            bookSet = BookSetSelectionDto.from(domain.bookSet),
            sortedByRelevance = domain.sortedByRelevance,
            copyingOnClickForVerse = domain.copyingOnClickForVerse,
            currentUserDefinedAbbreviation = domain.currentUserDefinedAbbreviation,
            lastPosition = domain.lastPosition?.let(SavedBiblePositionDto::from),
            accessedAtLeastOnce = domain.accessedAtLeastOnce,
            bookSetsInBibleText = CrossReferenceInBibleTextFilter.normalizedBookSets(domain.bookSetsInBibleText)
                .mapValues { BookSetSelectionDto.from(it.value) },
            autoShowingWithSameAbbreviationInBibleText = domain.autoShowingWithSameAbbreviationInBibleText,
        )
    }
}
