/*
 * Holds immutable in-note find state: every change returns a copy. Each query, option or text
 * change recomputes matches through findMatches, which trims the query and passes it to
 * FindInBibleBookEngine. After each rematch, the active match index is carried over and clamped
 * into the new match list. Next and previous navigation stop at the ends of the list instead of
 * wrapping.
 */
package ua.fenvovan.mp.feature.note.find

import ua.fenvovan.mp.feature.bible.find.FindInBibleBookEngine
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOptions

/**
 * In-note find state.
 * Match ranges are character offsets into the note plain text.
 */
data class FindInNoteTextState(
    val open: Boolean = false,
    val query: String = "",
    val options: FindInBibleBookOptions = FindInBibleBookOptions(),
    val matches: List<IntRange> = emptyList(),
    val activeMatchIndex: Int = -1,
) {
    fun withQuery(query: String, plainText: String): FindInNoteTextState {
        val nextMatches = Companion.findMatches(plainText, query, options)
        return copy(
            query = query,
            matches = nextMatches,
            activeMatchIndex = activeIndexAfterRematch(nextMatches),
        )
    }

    /**
     * Only the toggled flag is flipped, and the new options are used right away to rematch the
     * current query against the given text.
     */
    fun withOptionToggled(option: FindInBibleBookOption, plainText: String): FindInNoteTextState {
        val nextOptions =
            when (option) {
                FindInBibleBookOption.CASE_SENSITIVE ->
                    options.copy(caseSensitive = !options.caseSensitive)
                FindInBibleBookOption.WHOLE_WORDS ->
                    options.copy(wholeWords = !options.wholeWords)
                FindInBibleBookOption.REGEX ->
                    options.copy(regexEnabled = !options.regexEnabled)
            }
        val nextMatches = Companion.findMatches(plainText, query, nextOptions)
        return copy(
            options = nextOptions,
            matches = nextMatches,
            activeMatchIndex = activeIndexAfterRematch(nextMatches),
        )
    }

    fun withRematchedPlainText(plainText: String): FindInNoteTextState {
        // A closed state is returned unchanged, so text edits trigger a rematch only while find is
        // open.
        if (!open) return this
        val nextMatches = Companion.findMatches(plainText, query, options)
        return copy(
            matches = nextMatches,
            activeMatchIndex = activeIndexAfterRematch(nextMatches),
        )
    }

    fun goToNext(): FindInNoteTextState {
        if (matches.isEmpty()) return this
        val nextIndex =
            when {
                activeMatchIndex < 0 -> 0
                // With three matches and index 2, next stays at 2.
                activeMatchIndex >= matches.lastIndex -> matches.lastIndex
                else -> activeMatchIndex + 1
            }
        return copy(activeMatchIndex = nextIndex)
    }

    fun goToPrevious(): FindInNoteTextState {
        if (matches.isEmpty()) return this
        val previousIndex =
            when {
                // An unset index of -1 also goes to 0, so previous selects the first match.
                activeMatchIndex <= 0 -> 0
                else -> activeMatchIndex - 1
            }
        return copy(activeMatchIndex = previousIndex)
    }

    /**
     * Gives null when the index is -1 or outside the current matches.
     */
    fun activeMatchOrNull(): IntRange? = matches.getOrNull(activeMatchIndex)

    /**
     * Keeps a still-valid index. For example, index 4 with three new matches becomes 2, and index
     * -1 with matches becomes 0.
     */
    private fun activeIndexAfterRematch(nextMatches: List<IntRange>): Int =
        when {
            nextMatches.isEmpty() -> -1
            activeMatchIndex in nextMatches.indices -> activeMatchIndex
            activeMatchIndex >= nextMatches.size -> nextMatches.lastIndex
            else -> 0
        }

    companion object {
        fun findMatches(
            plainText: String,
            query: String,
            options: FindInBibleBookOptions,
        ): List<IntRange> {
            // The stored query keeps its untrimmed text, and only matching uses the trimmed form,
            // so a blank query yields no matches.
            val trimmed = query.trim()
            if (trimmed.isEmpty()) return emptyList()
            return FindInBibleBookEngine.findMatchRanges(plainText, trimmed, options)
        }
    }
}
