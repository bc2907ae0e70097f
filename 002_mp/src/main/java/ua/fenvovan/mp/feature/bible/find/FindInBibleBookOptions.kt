/*
 * Holds the three search flags as booleans, all false by default.
 */
package ua.fenvovan.mp.feature.bible.find

data class FindInBibleBookOptions(
    val caseSensitive: Boolean = false,
    val wholeWords: Boolean = false,
    val regexEnabled: Boolean = false,
)
