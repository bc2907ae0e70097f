/*
 * Value type holding find-in-book state; by default open is false, the query is empty, options are
 * default, there are no matches and the active index is -1.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.feature.bible.find.FindInBibleBookMatch
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOptions

data class FindInBibleBookState(
    val open: Boolean = false,
    val query: String = "",
    val options: FindInBibleBookOptions = FindInBibleBookOptions(),
    val matches: List<FindInBibleBookMatch> = emptyList(),
    val activeMatchIndex: Int = -1,
)
