package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

/**
 * State for the book-set selector dialog.
 *
 * @param pendingHighlight A cell the user picked that should show as selected ahead of [selection].
 *   When set, it is what [highlightedCell] reports; when null, [highlightedCell] falls back to the
 *   cell derived from [selection].
 * @param booksOrderFallback Display-order fallback for the Bible books shown by the dialog.
 */
data class BookSetSelectorState(
    val selection: BookSetSelection = BookSetSelection.entireBible,
    val customBookSets: List<CustomBookSet> = emptyList(),
    val booksOrderFallback: BibleBooksOrderFallback = BibleBooksOrderFallback.STANDARD,
    val pendingHighlight: BookSetSelectorCell? = null,
) {
    /** The cell that renders as the single highlighted entry in the selector. */
    val highlightedCell: BookSetSelectorCell
        get() = pendingHighlight ?: selection.toSelectorCell()
}

/**
 * Maps a selection to the one cell it highlights in the selector.
 */
fun BookSetSelection.toSelectorCell(): BookSetSelectorCell {
    val normalized = normalized()
    val customId = normalized.customSetId
    // A non-blank custom set id wins over any preset; a null or blank id falls through to the
    // preset.
    if (!customId.isNullOrBlank()) return BookSetSelectorCell.Custom(customId)
    // A missing preset counts as the entire Bible, so every selection maps to some cell.
    return when (val preset = normalized.preset ?: BookSetPreset.ENTIRE_BIBLE) {
        // INDIVIDUAL gets its own cell rather than a Preset cell.
        BookSetPreset.INDIVIDUAL -> BookSetSelectorCell.Individual
        else -> BookSetSelectorCell.Preset(preset)
    }
}
