package ua.fenvovan.mp.feature.bible.position

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.profile.bible.BiblePositionPreferences
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

// Overflow-menu content: passes the current preferences to the menu and turns each
// menu callback into a UI event, remembering the callbacks per onEvent.
@Composable
private fun PositionSelectionOverflowMenu(
    atBookStep: Boolean,
    state: BiblePositionSelectionState,
    mode: BiblePositionSelectionMode,
    position: BiblePositionPreferences,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
) {
    // The browse step counts as chapters only once the book step is left, so a leftover CHAPTERS
    // value is ignored while the book list is showing.
    val chaptersStep = !atBookStep && state.browseStep == BrowseStep.CHAPTERS
    // This calls the overload that takes flat values, not itself. Whether apocrypha is present
    // comes from the loaded state, while the apocrypha switch comes from the saved preferences.
    PositionSelectionOverflowMenu(
        atBookStep = atBookStep,
        chaptersStep = chaptersStep,
        selectionMode = mode,
        bookLayout = position.bookLayout,
        showVerseCountsWhenSelectingChapter = position.showVerseCountsWhenSelectingChapter,
        newTestamentFromNewLine = position.newTestamentFromNewLine,
        showApocryphaIfPresent = position.showApocryphaIfPresent,
        showButtonsBackground = position.showButtonsBackground,
        apocryphaPresentInModule = state.hasApocryphaBooks,
        fitAllButtonsWithoutScrolling = position.fitAllButtonsWithoutScrolling,
        onSelectSelectionMode = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.SelectSelectionMode(it)) } },
        onSelectBookLayout = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.SelectBookLayout(it)) } },
        onShowVerseCountsChange = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.SetShowVerseCounts(it)) } },
        onNewTestamentFromNewLineChange = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.SetNewTestamentFromNewLine(it)) } },
        onShowApocryphaChange = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.SetShowApocryphaIfPresent(it)) } },
        onShowButtonsBackgroundChange = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.SetShowButtonsBackground(it)) } },
        onFitAllButtonsChange = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.SetFitAllButtons(it)) } },
    )
}

/**
 * These handlers only wrap their argument in the matching event and forward it. Nothing here
 * checks ranges, so a digit, chapter or verse reaches onEvent exactly as the caller passed it.
 */
private fun handleBookQueryChanged(newQuery: String, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.BookQueryChanged(newQuery))
}

private fun handleSelectBook(book: BiblePositionBookDescriptor, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.SelectBook(book))
}

private fun handleGoToBook(book: BiblePositionBookDescriptor, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.GoToBook(book))
}

private fun handleKeypadSelectPart(part: KeypadNumberPart, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.KeypadSelectPart(part))
}

private fun handleKeypadDigit(digit: Int, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.KeypadDigit(digit))
}

private fun handleSelectChapter(chapter: Int, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.SelectChapter(chapter))
}

private fun handleGoToChapter(chapter: Int, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.GoToChapter(chapter))
}

private fun handleSelectVerse(verse: Int, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.SelectVerse(verse))
}
