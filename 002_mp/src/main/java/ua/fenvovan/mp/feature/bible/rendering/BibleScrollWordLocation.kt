/*
 * Names one laid-out word by its line index and its word index within that line.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class BibleScrollWordLocation(
    val lineIndex: Int,
    val wordIndex: Int,
)
