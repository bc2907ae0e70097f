/*
 * Holds everything a random verse screen shows as one immutable value, whose defaults describe a
 * blank start: default preferences, no books, empty labels, no current book and a hidden chapter
 * picker.
 */
package ua.fenvovan.mp.feature.bible.randomverse

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * Being a data class, it is changed with copy(), and equality compares every field, so an
 * unchanged copy equals the old state.
 */
data class RandomVerseState(
    val preferences: RandomVersePreferences = RandomVersePreferences.DEFAULT,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val chapterLabel: String = "",
    val moduleAbbreviation: String = "",
    val currentBookNumber: Int? = null,
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    val showChapterPicker: Boolean = false,
    val chapterPickerReference: BibleReference? = null,
)
