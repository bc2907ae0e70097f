package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

// Dialog content: the title row, then either the book (or combined keypad) page or the chapter/verse page.
@Composable
internal fun ColumnScope.BiblePositionSelectionScreenContent(
    profilePrefs: ProfilePrefs,
    state: BiblePositionSelectionState,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
    onDismiss: () -> Unit,
    hostSize: DpSize,
) {
    // Layout and styling options come from the profile's bible position preferences;
    // showButtonsBackground is passed to both pages so buttons look the same on every step.
    val preferences = profilePrefs.bible.position
    val selectionMode = state.selectionMode
    val atBookStep = state.isBookSelection

    // The title's apply button and the keypad page's apply both send ApplySelectedReference and
    // are both gated by headerApplyEnabled, so they always enable together.
    PositionSelectionTitle(
        canNavigateBack = state.canNavigateBack,
        onNavigateBack = { onEvent(BiblePositionSelectionUiEvent.NavigateBack) },
        applyEnabled = state.headerApplyEnabled,
        onApply = { onEvent(BiblePositionSelectionUiEvent.ApplySelectedReference) },
        onDismiss = onDismiss,
        content = {
            PositionSelectionTitleContent(
                atBookStep = atBookStep,
                state = state,
                selectionMode = selectionMode,
                preferences = preferences,
                onEvent = onEvent,
            )
        },
        text = positionSelectionTitleText(state),
    )

    // isBookSelection alone decides which page fills the space under the title; the title content
    // gets the same flag so both stay in step.
    if (atBookStep) {
        // Keypad mode is handled on the book step, so this page also gets the chapter and verse
        // digits, their maximums and its own apply action.
        BookOrCombinedSelectionPage(
            modifier = Modifier.weight(1f),
            hostSize = hostSize,
            keypadMode = selectionMode == BiblePositionSelectionMode.KEYPAD,
            moduleAbbreviation = state.moduleAbbreviation,
            books = state.books,
            booksLoading = state.booksLoading,
            bookQuery = state.bookQuery,
            onBookQueryChange = { onEvent(BiblePositionSelectionUiEvent.BookQueryChanged(it)) },
            bookLayout = preferences.bookLayout,
            fullBookNames = preferences.fullBookNames,
            showButtonsBackground = preferences.showButtonsBackground,
            newTestamentFromNewLine = preferences.newTestamentFromNewLine,
            showApocryphaIfPresent = preferences.showApocryphaIfPresent,
            selectedBookNumber = state.selectedBookNumber,
            onBookSelected = { onEvent(BiblePositionSelectionUiEvent.BookSelected(it)) },
            onBookLongClick = { onEvent(BiblePositionSelectionUiEvent.BookLongClicked(it)) },
            selectedBook = state.selectedBook,
            keypadChapterDigits = state.keypadChapterDigits,
            keypadVerseDigits = state.keypadVerseDigits,
            keypadPhase = state.keypadPhase,
            maxChapterNumber = state.maxChapterNumber,
            maxVerseNumber = state.maxVerseNumber,
            digitInputEnabled = state.digitInputEnabled,
            applyEnabled = state.headerApplyEnabled,
            onKeypadPartSelected = { onEvent(BiblePositionSelectionUiEvent.KeypadPartSelected(it)) },
            onKeypadNumberSelected = { onEvent(BiblePositionSelectionUiEvent.KeypadNumberSelected(it)) },
            onKeypadBackspace = { onEvent(BiblePositionSelectionUiEvent.KeypadBackspace) },
            onApply = { onEvent(BiblePositionSelectionUiEvent.ApplySelectedReference) },
        )
    } else {
        // state.browseStep decides whether this page shows chapters or verses; each list has its
        // own loading flag.
        BrowseNumberSelectionPage(
            modifier = Modifier.weight(1f),
            browseStep = state.browseStep,
            showVerseCounts = preferences.showVerseCountsWhenSelectingChapter,
            showButtonsBackground = preferences.showButtonsBackground,
            fitAllButtonsWithoutScrolling = preferences.fitAllButtonsWithoutScrolling,
            selectedChapterNumber = state.selectedChapterNumber,
            selectedVerseNumber = state.selectedVerseNumber,
            chapterNumbers = state.chapterNumbers,
            chaptersLoading = state.chaptersLoading,
            verseMaximumsByChapter = state.verseMaximumsByChapter,
            verseNumbers = state.verseNumbers,
            versesLoading = state.versesLoading,
            onChapterSelected = { onEvent(BiblePositionSelectionUiEvent.ChapterSelected(it)) },
            onVerseSelected = { onEvent(BiblePositionSelectionUiEvent.VerseSelected(it)) },
            onVerseMaximumSelected = { onEvent(BiblePositionSelectionUiEvent.VerseMaximumSelected(it)) },
        )
    }
}
