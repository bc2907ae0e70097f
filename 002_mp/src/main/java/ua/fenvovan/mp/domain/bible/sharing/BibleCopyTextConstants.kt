/*
 * Named Unicode characters: an ellipsis, a hair space and a right-to-left mark.
 */
package ua.fenvovan.mp.domain.bible.sharing

object BibleCopyTextConstants {
    const val ELLIPSIS = "\u2026"
    const val HAIR_SPACE = "\u200a"
    const val RIGHT_TO_LEFT_MARK = "\u200f"
}
