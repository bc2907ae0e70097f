package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_apocrypha
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_combined
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_fit_all
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_nt_new_line
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_scrollable_list
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_show_buttons_background
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_show_verse_counts

/**
 * Builds the items of the overflow menu; the book step and the later steps offer different settings.
 * Each item closes the menu before reporting the toggled value.
 */
@Composable
private fun ColumnScope.PositionSelectionOverflowMenuContent(
    atBookStep: Boolean,
    selectionMode: BiblePositionSelectionMode,
    onModeChanged: (BiblePositionSelectionMode) -> Unit,
    bookLayout: BiblePositionBookLayout,
    onBookLayoutChanged: (BiblePositionBookLayout) -> Unit,
    newTestamentFromNewLine: Boolean,
    onNewTestamentFromNewLineChanged: (Boolean) -> Unit,
    hasApocryphaBooks: Boolean,
    showApocryphaIfPresent: Boolean,
    onShowApocryphaIfPresentChanged: (Boolean) -> Unit,
    showButtonsBackground: Boolean,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
    fitAllButtonsWithoutScrolling: Boolean,
    onFitAllButtonsWithoutScrollingChanged: (Boolean) -> Unit,
    atChapterStep: Boolean,
    showVerseCountsWhenSelectingChapter: Boolean,
    onShowVerseCountsWhenSelectingChapterChanged: (Boolean) -> Unit,
    expanded: MutableState<Boolean>,
) {
    if (atBookStep) {
        // The "combined" label reflects KEYPAD mode. Unchecking selects BROWSE, and any mode other
        // than KEYPAD switches to KEYPAD, so a third mode would never be reached from here.
        PositionSelectionCheckableMenuItem(
            checked = selectionMode == BiblePositionSelectionMode.KEYPAD,
            label = stringResource(Res.string.bible_position_selection_menu_combined),
            onClick = {
                expanded.value = false
                onModeChanged(
                    if (selectionMode == BiblePositionSelectionMode.KEYPAD) {
                        BiblePositionSelectionMode.BROWSE
                    } else {
                        BiblePositionSelectionMode.KEYPAD
                    },
                )
            },
        )
        // Checked means LIST. Unchecking selects GRID, and any layout other than LIST switches to
        // LIST.
        PositionSelectionCheckableMenuItem(
            checked = bookLayout == BiblePositionBookLayout.LIST,
            label = stringResource(Res.string.bible_position_selection_menu_scrollable_list),
            onClick = {
                expanded.value = false
                onBookLayoutChanged(
                    if (bookLayout == BiblePositionBookLayout.LIST) {
                        BiblePositionBookLayout.GRID
                    } else {
                        BiblePositionBookLayout.LIST
                    },
                )
            },
        )
        // Each boolean item passes the negation of the value it was composed with, so the new
        // value comes from this composition's snapshot.
        PositionSelectionCheckableMenuItem(
            checked = newTestamentFromNewLine,
            label = stringResource(Res.string.bible_position_selection_menu_nt_new_line),
            onClick = {
                expanded.value = false
                onNewTestamentFromNewLineChanged(!newTestamentFromNewLine)
            },
        )
        // The apocrypha toggle is hidden when there are no apocrypha books. showApocryphaIfPresent
        // then keeps its stored value without being offered.
        if (hasApocryphaBooks) {
            PositionSelectionCheckableMenuItem(
                checked = showApocryphaIfPresent,
                label = stringResource(Res.string.bible_position_selection_menu_apocrypha),
                onClick = {
                    expanded.value = false
                    onShowApocryphaIfPresentChanged(!showApocryphaIfPresent)
                },
            )
        }
        PositionSelectionCheckableMenuItem(
            checked = showButtonsBackground,
            label = stringResource(Res.string.bible_position_selection_menu_show_buttons_background),
            onClick = {
                expanded.value = false
                onShowButtonsBackgroundChanged(!showButtonsBackground)
            },
        )
    } else {
        // Fit-all is offered only after the book step. At the book step, the list/grid layout item
        // covers book arrangement instead.
        PositionSelectionCheckableMenuItem(
            checked = fitAllButtonsWithoutScrolling,
            label = stringResource(Res.string.bible_position_selection_menu_fit_all),
            onClick = {
                expanded.value = false
                onFitAllButtonsWithoutScrollingChanged(!fitAllButtonsWithoutScrolling)
            },
        )
        // atChapterStep is read only outside the book step, so its value is ignored while
        // atBookStep is true.
        if (atChapterStep) {
            PositionSelectionCheckableMenuItem(
                checked = showVerseCountsWhenSelectingChapter,
                label = stringResource(Res.string.bible_position_selection_menu_show_verse_counts),
                onClick = {
                    expanded.value = false
                    onShowVerseCountsWhenSelectingChapterChanged(!showVerseCountsWhenSelectingChapter)
                },
            )
        }
        // This repeats the book-step background item with the same state and callback, so the
        // setting is shared by all steps and listed last in both branches.
        PositionSelectionCheckableMenuItem(
            checked = showButtonsBackground,
            label = stringResource(Res.string.bible_position_selection_menu_show_buttons_background),
            onClick = {
                expanded.value = false
                onShowButtonsBackgroundChanged(!showButtonsBackground)
            },
        )
    }
}
