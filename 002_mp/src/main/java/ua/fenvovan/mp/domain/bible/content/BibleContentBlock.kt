/*
 * Groups a run of words of one kind with the layout flags that control how they are placed.
 */
package ua.fenvovan.mp.domain.bible.content

data class BibleContentBlock(
    val kind: BibleContentWordKind,
    val indent: Boolean = false,
    val paragraphStart: Boolean = false,
    val paragraphContinuation: Boolean = false,
    val perVerse: Boolean = false,
    val forceNewLine: Boolean = false,
    val words: List<BibleContentWord>
)
