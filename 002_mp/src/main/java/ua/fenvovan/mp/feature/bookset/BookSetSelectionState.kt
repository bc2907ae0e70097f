/*
 * Holds the immutable state of the book-set selection flow, starting on the selector screen with
 * the entire Bible chosen.
 */
package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * An empty books list, a null currentBookNumber and an empty individual selection are the defaults
 * before anything is loaded.
 */
data class BookSetSelectionState(
    val screen: BookSetFlowScreen = BookSetFlowScreen.Selector,
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    val selection: BookSetSelection = BookSetSelection.entireBible,
    val currentBookNumber: Int? = null,
    val books: List<BookSetBookInfo> = emptyList(),
    val individualInitialSelection: Set<Int> = emptySet(),
)
