/*
 * Converts between a book-set selection (a preset, a custom set, the current book or an individual
 * list) and concrete book numbers. resolveBookNumbersOrUnfiltered is the core and returns null to
 * mean "no restriction". resolveBookNumbers widens that null to all canonical books, and contains
 * treats it as matching any book. selectionMatchingBooks goes the other way and picks the most
 * specific selection describing a set of numbers. abbreviationSummary renders numbers as text, and
 * withoutCustomSet deletes a custom set while resetting any selection that pointed at it.
 */
package ua.fenvovan.mp.domain.bookset

object BookSetResolver {

    /**
     * Order matters: selectionMatchingBooks returns the first preset whose books equal the input.
     * CURRENT_BOOK and INDIVIDUAL are absent, so they are never produced by that loop.
     */
    private val matchablePresets = listOf(
        BookSetPreset.ENTIRE_BIBLE,
        BookSetPreset.OLD_TESTAMENT,
        BookSetPreset.NEW_TESTAMENT,
        BookSetPreset.PENTATEUCH,
        BookSetPreset.HISTORICAL_BOOKS,
        BookSetPreset.POETIC_BOOKS,
        BookSetPreset.PROPHETS,
        BookSetPreset.MAJOR_PROPHETS,
        BookSetPreset.MINOR_PROPHETS,
        BookSetPreset.GOSPELS,
        BookSetPreset.ACTS,
        BookSetPreset.EPISTLES,
        BookSetPreset.EPISTLES_BY_PAUL,
        BookSetPreset.GENERAL_EPISTLES,
        BookSetPreset.REVELATION,
    )

    /**
     * Returns null when the selection is effectively "whole Bible" (no book restriction).
     */
    fun resolveBookNumbersOrUnfiltered(
        selection: BookSetSelection,
        customBookSets: List<CustomBookSet>,
        currentBookNumber: Int? = null,
    ): Set<Int>? {
        val normalized = selection.normalized()
        val customSetId = normalized.customSetId
        if (!customSetId.isNullOrBlank()) {
            // A custom id takes precedence over the preset. An id matching no set, or a set with
            // no positive numbers, falls back to null (unrestricted) rather than an empty set.
            val set = customBookSets.firstOrNull { it.id == customSetId } ?: return null
            return set.bookNumbers.filter { it > 0 }.toSet().takeIf { it.isNotEmpty() }
        }
        if (normalized.preset == null || normalized.preset == BookSetPreset.ENTIRE_BIBLE) {
            return null
        }
        if (normalized.preset == BookSetPreset.CURRENT_BOOK) {
            // Without a positive current book, this yields null, meaning unrestricted rather than
            // matching nothing.
            return currentBookNumber?.takeIf { it > 0 }?.let { setOf(it) }
        }
        if (normalized.preset == BookSetPreset.INDIVIDUAL) {
            // An individual list with no positive numbers also resolves to unrestricted.
            return normalized.individualBookNumbers.filter { it > 0 }.toSet().takeIf { it.isNotEmpty() }
        }
        return normalized.preset.canonicalBookNumbers()
    }

    /**
     * Resolves the active book set to a concrete set of book numbers.
     * Whole Bible returns all canonical books.
     */
    fun resolveBookNumbers(
        selection: BookSetSelection,
        customBookSets: List<CustomBookSet>,
        currentBookNumber: Int? = null,
    ): Set<Int> =
        resolveBookNumbersOrUnfiltered(selection, customBookSets, currentBookNumber)
            ?: BookSetMemberships.allCanonical

    fun contains(
        bookNumber: Int,
        selection: BookSetSelection,
        customBookSets: List<CustomBookSet>,
        currentBookNumber: Int? = null,
    ): Boolean {
        // Null means unrestricted, so any number, even a non-canonical one, counts as contained.
        val filtered = resolveBookNumbersOrUnfiltered(selection, customBookSets, currentBookNumber)
            ?: return true
        return bookNumber in filtered
    }

    fun selectionMatchingBooks(
        bookNumbers: Collection<Int>,
        currentBookNumber: Int? = null,
        customBookSets: List<CustomBookSet> = emptyList(),
    ): BookSetSelection {
        // Drops non-positive numbers and duplicates. Set equality ignores order, so [3, 1, 1, 0]
        // becomes {1, 3}.
        val normalized = bookNumbers.filter { it > 0 }.distinct().sorted().toSet()
        if (normalized.isEmpty()) {
            return BookSetSelection.entireBible
        }

        // Checked before presets, so a single book equal to the current book is reported as the
        // current book even if a preset has the same contents.
        if (currentBookNumber != null && currentBookNumber > 0 &&
            normalized == setOf(currentBookNumber)
        ) {
            return BookSetSelection.currentBook()
        }

        for (preset in matchablePresets) {
            if (preset.canonicalBookNumbers() == normalized) {
                return BookSetSelection.preset(preset)
            }
        }

        // Custom sets are compared after dropping their non-positive numbers, and the first match
        // in list order wins.
        customBookSets.forEach { custom ->
            if (custom.bookNumbers.filter { it > 0 }.toSet() == normalized) {
                return BookSetSelection.custom(custom.id)
            }
        }

        return BookSetSelection.individual(normalized.sorted())
    }

    /**
     * Compact display for selected books: contiguous canonical runs become `A-B` abbreviations;
     * non-canonical numbers are listed individually when no canonical book is selected.
     */
    fun abbreviationSummary(
        bookNumbers: Collection<Int>,
        abbreviationForBook: (Int) -> String?,
        rangeSeparator: String = "\u2013",
        listSeparator: String = ", ",
    ): String {
        val selected = bookNumbers.filter { it > 0 }.toSet()
        if (selected.isEmpty()) {
            return ""
        }

        val canonical = BookSetMemberships.allCanonicalSorted
        // Non-canonical numbers are dropped whenever any canonical book is selected. Only when
        // none is selected are the raw numbers listed, in numeric order.
        val selectedSorted = selected.intersect(canonical.toSet())
            .sortedBy { canonical.indexOf(it) }
            .ifEmpty { selected.sorted() }

        val parts = mutableListOf<String>()
        var rangeStart = -1
        // rangeStart indexes selectedSorted; rangePrevCanonical is the canonical index of the
        // run's last book, used to detect adjacency.
        var rangePrevCanonical = -1

        fun abbrev(bookNumber: Int): String =
            abbreviationForBook(bookNumber)?.takeIf { it.isNotBlank() } ?: ""

        fun flushRange(endIndex: Int) {
            if (rangeStart >= 0 && endIndex >= rangeStart) {
                val startBook = selectedSorted[rangeStart]
                val endBook = selectedSorted[endIndex]
                val startAbbrev = abbrev(startBook)
                val endAbbrev = abbrev(endBook)
                // A run whose two ends both lack an abbreviation is omitted. If only one end has
                // one, it stands in for both sides, giving e.g. "X–X".
                if (startAbbrev.isEmpty() && endAbbrev.isEmpty()) {
                    return
                }
                val formatted = if (rangeStart == endIndex) {
                    startAbbrev.ifEmpty { endAbbrev }
                } else {
                    val left = startAbbrev.ifEmpty { endAbbrev }
                    val right = endAbbrev.ifEmpty { startAbbrev }
                    "$left$rangeSeparator$right"
                }
                parts.add(formatted)
            }
        }

        // With canonical order 1, 2, 3, 4, 5 and {1, 2, 3, 5} abbreviated A, B, C, E, the runs are
        // 1–3 and 5, giving "A–C, E".
        selectedSorted.forEachIndexed { index, bookNumber ->
            val canonicalIndex = canonical.indexOf(bookNumber)
            if (canonicalIndex >= 0) {
                if (rangeStart < 0) {
                    rangeStart = index
                    rangePrevCanonical = canonicalIndex
                } else if (canonicalIndex == rangePrevCanonical + 1) {
                    rangePrevCanonical = canonicalIndex
                } else {
                    flushRange(index - 1)
                    rangeStart = index
                    rangePrevCanonical = canonicalIndex
                }
            } else {
                // This branch is reached only when no canonical book is selected, so no run is
                // open and each number is emitted on its own.
                flushRange(index - 1)
                rangeStart = -1
                rangePrevCanonical = -1
                val label = abbrev(bookNumber)
                if (label.isNotEmpty()) {
                    parts.add(label)
                }
            }
        }

        // The loop flushes a run only when it breaks, so the last open run is written here.
        if (rangeStart >= 0) {
            flushRange(selectedSorted.lastIndex)
        }

        return parts.joinToString(listSeparator)
    }

    fun withoutCustomSet(
        customBookSets: List<CustomBookSet>,
        deletedId: String,
        selection: BookSetSelection,
    ): Pair<List<CustomBookSet>, BookSetSelection> {
        val filtered = customBookSets.filterNot { it.id == deletedId }
        // The selection is reset to the entire Bible only if it referenced the deleted set;
        // otherwise it is returned unchanged.
        val nextSelection = if (selection.customSetId == deletedId) {
            BookSetSelection.entireBible
        } else {
            selection
        }
        return filtered to nextSelection
    }
}
