/*
 * Builds chapter and verse number labels that, when enabled and the module's native position
 * differs, append the native number in parentheses. The reference-based overload reads numbers
 * from BibleReference and BibleReferenceNative and delegates to the Int overload. The formatNumber
 * parameter lets callers render digits their own way.
 */
package ua.fenvovan.mp.domain.bible.versification

import ua.fenvovan.mp.domain.bible.BibleReference

object BibleReferenceDisplayFormatter {

    fun formatVerseNumberLabel(
        currentChapterNumber: Int,
        currentVerseNumber: Int,
        nativeChapterNumber: Int,
        nativeVerseNumber: Int,
        showModuleVersificationWhereDiffers: Boolean,
        formatNumber: (Int) -> String = { it.toString() },
    ): String {
        val currentLabel = formatNumber(currentVerseNumber)
        if (!showModuleVersificationWhereDiffers) return currentLabel
        // A position that matches its native one shows only the current label.
        if (currentChapterNumber == nativeChapterNumber && currentVerseNumber == nativeVerseNumber) {
            return currentLabel
        }
        // The native chapter is added only when it differs. Current 3:16 with native 3:15 gives
        // "16 (15)", while native 4:1 gives "16 (4:1)".
        val nativeLabel = if (currentChapterNumber == nativeChapterNumber) {
            formatNumber(nativeVerseNumber)
        } else {
            "${formatNumber(nativeChapterNumber)}:${formatNumber(nativeVerseNumber)}"
        }
        return "$currentLabel ($nativeLabel)"
    }

    fun formatChapterNumberLabel(
        currentChapterNumber: Int,
        nativeChapterNumber: Int,
        showModuleVersificationWhereDiffers: Boolean,
        formatNumber: (Int) -> String = { it.toString() },
    ): String {
        val currentLabel = formatNumber(currentChapterNumber)
        if (!showModuleVersificationWhereDiffers) return currentLabel
        if (currentChapterNumber == nativeChapterNumber) return currentLabel
        // For example, current chapter 3 with native chapter 4 gives "3 (4)".
        return "$currentLabel (${formatNumber(nativeChapterNumber)})"
    }

    /**
     * A null verse number on the current reference is labelled as verse 1.
     */
    fun formatVerseNumberLabel(
        current: BibleReference,
        native: BibleReferenceNative,
        showModuleVersificationWhereDiffers: Boolean,
        formatNumber: (Int) -> String = { it.toString() },
    ): String =
        formatVerseNumberLabel(
            currentChapterNumber = current.chapterNumber,
            currentVerseNumber = current.verseNumber ?: 1,
            nativeChapterNumber = native.chapterNumber,
            nativeVerseNumber = native.verseNumber,
            showModuleVersificationWhereDiffers = showModuleVersificationWhereDiffers,
            formatNumber = formatNumber,
        )
}
