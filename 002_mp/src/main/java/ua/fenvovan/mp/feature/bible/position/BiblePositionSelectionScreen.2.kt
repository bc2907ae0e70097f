package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuDivider
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_apocrypha_separate_row
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_fit_all_without_scrolling
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_new_testament_newline
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_select_book_one_column
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_select_directly
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_show_buttons_background
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_show_chapter_verse_counts

/**
 * Stateless menu: every setting comes in as a parameter and every change goes out through its
 * callback. A check mark only changes once the caller passes the new value back in.
 */
@Composable
private fun PositionSelectionOverflowMenu(
    atBookStep: Boolean,
    atChapterStep: Boolean,
    selectionMode: BiblePositionSelectionMode,
    bookLayout: BiblePositionBookLayout,
    showVerseCountsWhenSelectingChapter: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    showButtonsBackground: Boolean,
    hasApocryphaBooks: Boolean,
    fitAllButtonsWithoutScrolling: Boolean,
    onModeChanged: (BiblePositionSelectionMode) -> Unit,
    onBookLayoutChanged: (BiblePositionBookLayout) -> Unit,
    onShowVerseCountsWhenSelectingChapterChanged: (Boolean) -> Unit,
    onNewTestamentFromNewLineChanged: (Boolean) -> Unit,
    onShowApocryphaIfPresentChanged: (Boolean) -> Unit,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
    onFitAllButtonsWithoutScrollingChanged: (Boolean) -> Unit
) {
    // Open/closed state belongs to this menu alone. Each item sets it to false before calling its
    // callback, so a pick always closes the menu.
    var expanded by remember { mutableStateOf(false) }

    Box {
        SquareIconButton(
            onClick = { expanded = true },
            icon = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.bible_position_selection_menu_cd),
            tint = interfaceStyleColors().foreground,
        )
        // Tapping outside also clears expanded, so the button opens the menu again on the next
        // click.
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Checked only for ONE_STEP. Picking it from any other mode sets ONE_STEP. Unchecking
            // always sets BOOK_TO_CHAPTER_TO_VERSE, whatever mode was in use before ONE_STEP.
            PositionSelectionCheckableMenuItem(
                checked = selectionMode == BiblePositionSelectionMode.ONE_STEP,
                label = stringResource(Res.string.bible_position_setting_select_directly),
                onClick = {
                    expanded = false
                    onModeChanged(
                        if (selectionMode == BiblePositionSelectionMode.ONE_STEP) {
                            BiblePositionSelectionMode.BOOK_TO_CHAPTER_TO_VERSE
                        } else {
                            BiblePositionSelectionMode.ONE_STEP
                        },
                    )
                },
            )
            InterfaceDropdownMenuDivider()
            // Each toggle reports the negation of the value it was given. A caller that does not
            // store the new value leaves the item unchanged on the next recomposition.
            PositionSelectionCheckableMenuItem(
                checked = newTestamentFromNewLine,
                label = stringResource(Res.string.bible_position_setting_new_testament_newline),
                onClick = {
                    expanded = false

                    onNewTestamentFromNewLineChanged(!newTestamentFromNewLine)
                },
            )
            // offered only when the module actually has apocryphal books
            if (hasApocryphaBooks) {
                PositionSelectionCheckableMenuItem(
                    checked = showApocryphaIfPresent,
                    label = stringResource(Res.string.bible_position_setting_apocrypha_separate_row),
                    onClick = {
                        expanded = false

                        onShowApocryphaIfPresentChanged(!showApocryphaIfPresent)
                    },
                )
            }
            InterfaceDropdownMenuDivider()
            PositionSelectionCheckableMenuItem(
                checked = showButtonsBackground,
                label = stringResource(Res.string.bible_position_setting_show_buttons_background),
                onClick = {
                    expanded = false

                    onShowButtonsBackgroundChanged(!showButtonsBackground)
                },
            )
            PositionSelectionCheckableMenuItem(
                checked = fitAllButtonsWithoutScrolling,
                label = stringResource(Res.string.bible_position_setting_fit_all_without_scrolling),
                onClick = {
                    expanded = false

                    onFitAllButtonsWithoutScrollingChanged(!fitAllButtonsWithoutScrolling)
                },
            )
            // has no effect outside of chapter selection, so it is shown only there
            if (atChapterStep && selectionMode.showsChapterStep) {
                PositionSelectionCheckableMenuItem(
                    checked = showVerseCountsWhenSelectingChapter,
                    label = stringResource(Res.string.bible_position_setting_show_chapter_verse_counts),
                    onClick = {
                        expanded = false

                        onShowVerseCountsWhenSelectingChapterChanged(!showVerseCountsWhenSelectingChapter)
                    },
                )
            }
            if (!atBookStep && selectionMode.showsBookStep) {
                PositionSelectionCheckableMenuItem(
                    checked = bookLayout.isOneColumn,
                    label = stringResource(Res.string.bible_position_setting_select_book_one_column),
                    onClick = {
                        expanded = false
                        onBookLayoutChanged(
                            if (bookLayout.isOneColumn) {
                                // Unchecking goes back to DETECTED, not to any column count chosen
                                // before ONE. The check mark follows isOneColumn, so any layout
                                // whose isOneColumn is true shows as checked.
                                BiblePositionBookLayout.Columns.DETECTED
                            } else {
                                BiblePositionBookLayout.Columns.ONE
                            }
                        )
                    }
                )
            }
        }
    }
}

/**
 * Wraps the plain label in Text, so every item in this menu shares the same checkable style.
 */
@Composable
private fun PositionSelectionCheckableMenuItem(
    checked: Boolean,
    label: String,
    onClick: () -> Unit
) {
    InterfaceDropdownCheckableMenuItem(
        text = { Text(label) },
        checked = checked,
        onClick = onClick
    )
}

@Composable
private fun positionSelectionBodyPadding(): PaddingValues = PaddingValues(
    start = windowMarginDp(),
    top = 0.dp,
    end = windowMarginDp(),
    bottom = windowMarginDp()
)
