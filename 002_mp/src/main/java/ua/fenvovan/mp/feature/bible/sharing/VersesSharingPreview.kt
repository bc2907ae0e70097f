/*
 * Turns a Bible window's selected verses into preview text for the sharing dialog, prefers the
 * reference-styled text, and clips long previews for display.
 */
package ua.fenvovan.mp.feature.bible.sharing

import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.GatherSelectedVersesUseCase
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

fun buildVersesSharingPreviewText(
    state: BibleWindowState,
    settings: VersesSharingSettings,
    gatherSelectedVersesUseCase: GatherSelectedVersesUseCase = GatherSelectedVersesUseCase(),
): String {
    val selection = state.actionMode.verseSelection
    // With no verses selected the preview is an empty string, and gathering is skipped.
    if (!selection.hasSelection()) return ""
    val versesInfo = gatherSelectedVersesUseCase.gather(
        bookNumber = state.currentReference.bookNumber,
        bookAbbreviation = state.bookAbbreviation.ifBlank { state.bookTitle },
        bookTitle = state.bookTitle,
        moduleAbbreviation = state.moduleAbbreviation,
        chapterContents = state.chapterContents,
        verseSelection = selection,
        selectingIndividualWords = state.actionMode.selectingIndividualWords,
        settings = settings.forCopyShareDialogPreview(),
    )
    return versesInfo.previewText()
}

/**
 * Falls back to plain text when the reference-styled text is blank.
 */
fun BibleVersesInfo.previewText(): String =
    plainTextWithReferenceInConfiguredStyle.ifBlank { plainText }

/**
 * Text of at most maxLength passes unchanged; a 300-character text becomes its first 280
 * characters, with trailing whitespace trimmed, plus an ellipsis.
 */
fun truncatePreviewText(text: String, maxLength: Int = 280): String =
    if (text.length <= maxLength) text else text.take(maxLength).trimEnd() + "…"
