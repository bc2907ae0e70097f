/*
 * Describes one member of a composite Bible module: a module abbreviation and the book selection
 * it is used for. normalized() trims the abbreviation and replaces the current-book preset with
 * the entire Bible. The coverage queries pass the selection and the caller's custom book sets to
 * BookSetResolver.
 */
package ua.fenvovan.mp.domain.module.composite

import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

data class CompositeBibleModuleComponent(
    val moduleAbbreviation: String,
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
) {
    fun normalized(): CompositeBibleModuleComponent {
        // A component cannot follow the current book, so that preset falls back to the entire Bible.
        val normalizedBookSet = bookSet.normalized().let { selection ->
            if (selection.preset == BookSetPreset.CURRENT_BOOK) BookSetSelection.entireBible else selection
        }
        return copy(
            moduleAbbreviation = moduleAbbreviation.trim(),
            bookSet = normalizedBookSet,
        )
    }

    /**
     * Checks the preset directly, so a component that was never normalized and keeps the
     * current-book preset covers no book, rather than the entire Bible.
     */
    fun coversBook(bookNumber: Int, customBookSets: List<CustomBookSet> = emptyList()): Boolean {
        if (bookSet.normalized().preset == BookSetPreset.CURRENT_BOOK) return false
        return BookSetResolver.contains(bookNumber, bookSet, customBookSets)
    }

    fun resolvedBookNumbers(customBookSets: List<CustomBookSet> = emptyList()): Set<Int> {
        if (bookSet.normalized().preset == BookSetPreset.CURRENT_BOOK) return emptySet()
        return BookSetResolver.resolveBookNumbers(bookSet, customBookSets)
    }
}
