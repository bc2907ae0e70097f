/*
 * Immutable snapshot of the reading-place list screen: all places plus the visible list items,
 * filter and sort order, multi-selection and draft pick, delete confirmation, an optional editor,
 * and book and module context. As a data class, each change is made by copying it with new values.
 */
package ua.fenvovan.mp.feature.readingplace

import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceSortingType
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

/** UI-состояние списка мест чтения. */
data class ReadingPlacesState(
    val places: List<ReadingPlace> = emptyList(),
    val visiblePlaces: List<ReadingPlaceListItem> = emptyList(),
    val filter: String = "",
    val sortingType: ReadingPlaceSortingType = ReadingPlaceSortingType.UPDATED_AT,
    val selectionMode: Boolean = false,
    val selectedIds: Set<String> = emptySet(),
    val draftSelectedId: String? = null,
    val showDeleteConfirm: Boolean = false,
    val editor: ReadingPlaceEditorState? = null,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val customBookSets: List<CustomBookSet> = emptyList(),
    val currentBookNumber: Int? = null,
    val missingModuleAbbreviations: Set<String> = emptySet(),
) {
    /**
     * True only when draftSelectedId matches a place whose isFilled is true; a null draft or no
     * match gives false. For example, draft "a" with place "a" unfilled gives false.
     */
    val confirmEnabled: Boolean
        get() = places.firstOrNull { it.id == draftSelectedId }?.isFilled == true
}
