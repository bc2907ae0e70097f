/*
 * Renders the book-set selection dialog as a grid of equally weighted buttons: an individual cell,
 * an optional current-book preset, a custom-set "more" slot, and one button for each remaining
 * preset. The screen keeps no state of its own. It reads the highlighted cell, the selection, the
 * custom sets and the books-order fallback from BookSetSelectorState. Cell taps and dismissal go
 * out through onEvent, and the header menu reports its background toggle through
 * onShowButtonsBackgroundChanged. BookSetPresetButton wraps a preset in a Preset cell and hands it
 * to BookSetSelectorCellButton, which draws the SelectionGridButton.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SelectionGridButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_more
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.title_book_set_selection

/**
 * Draws the whole selector inside a TaskDialogScaffold. showButtonsBackground is passed to every
 * cell as its chrome flag. With showCurrentBookPreset false, the first row holds two cells instead
 * of three, so each one widens from a third to a half.
 */
@Composable
fun BookSetSelectorScreen(
    hostSize: IntSize,
    state: BookSetSelectorState,
    showButtonsBackground: Boolean,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
    onEvent: (BookSetSelectorUiEvent) -> Unit,
    showCurrentBookPreset: Boolean = true,
) {
    // Every cell in this call compares itself against this one value, so at most the cells equal
    // to it are drawn as selected.
    val highlightedCell = state.highlightedCell
    // Both dismiss lambdas are remembered keyed on onEvent, so the scaffold and header get the
    // same instance on each recomposition until onEvent changes.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = remember(onEvent) {
            { onEvent(BookSetSelectorUiEvent.RequestDismiss) }
        },
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.title_book_set_selection),
                onDismiss = remember(onEvent) {
                    { onEvent(BookSetSelectorUiEvent.RequestDismiss) }
                },
                closeContentDescription = stringResource(Res.string.dialog_close),
                actions = {
                    BookSetButtonsFrameMenu(
                        showButtonsBackground = showButtonsBackground,
                        onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
                    )
                },
            )
        },
    ) {
        // In the eastern order the general epistles come before Paul's.
        val paulFirst = state.booksOrderFallback != BibleBooksOrderFallback.EASTERN
        // All ten rows below take weight 1, so they split the height left after spaceMd gaps into
        // equal tenths.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            horizontalAlignment = Alignment.Start,
        ) {
            BookSetSelectorRow {
                BookSetSelectorCellButton(
                    label = bookSetPresetLabel(BookSetPreset.INDIVIDUAL),
                    cell = BookSetSelectorCell.Individual,
                    selected = highlightedCell == BookSetSelectorCell.Individual,
                    showButtonChrome = showButtonsBackground,
                    onEvent = onEvent,
                )
                // Hiding this cell leaves no Preset(CURRENT_BOOK) button, so a highlightedCell
                // holding that preset selects nothing on screen.
                if (showCurrentBookPreset) {
                    BookSetPresetButton(
                        preset = BookSetPreset.CURRENT_BOOK,
                        highlightedCell = highlightedCell,
                        showButtonChrome = showButtonsBackground,
                        onEvent = onEvent,
                    )
                }
                // The slot's label is the chosen custom set's name, or the "more" string. It
                // lights up for any Custom cell or for More itself. A tap still sends
                // CellClicked(More), whatever custom set is shown.
                BookSetSelectorCellButton(
                    label = rememberCustomSlotLabel(selection = state.selection, customBookSets = state.customBookSets),
                    cell = BookSetSelectorCell.More,
                    selected = highlightedCell is BookSetSelectorCell.Custom ||
                        highlightedCell == BookSetSelectorCell.More,
                    showButtonChrome = showButtonsBackground,
                    onEvent = onEvent,
                )
            }
            BookSetSelectorRow {
                BookSetPresetButton(BookSetPreset.ENTIRE_BIBLE, highlightedCell, showButtonsBackground, onEvent)
            }
            BookSetSelectorRow {
                BookSetPresetButton(BookSetPreset.OLD_TESTAMENT, highlightedCell, showButtonsBackground, onEvent)
            }
            BookSetSelectorRow {
                BookSetPresetButton(BookSetPreset.PENTATEUCH, highlightedCell, showButtonsBackground, onEvent)
                BookSetPresetButton(BookSetPreset.HISTORICAL_BOOKS, highlightedCell, showButtonsBackground, onEvent)
            }
            BookSetSelectorRow {
                BookSetPresetButton(BookSetPreset.POETIC_BOOKS, highlightedCell, showButtonsBackground, onEvent)
                BookSetPresetButton(BookSetPreset.PROPHETS, highlightedCell, showButtonsBackground, onEvent)
            }
            BookSetSelectorRow {
                BookSetPresetButton(BookSetPreset.MAJOR_PROPHETS, highlightedCell, showButtonsBackground, onEvent)
                BookSetPresetButton(BookSetPreset.MINOR_PROPHETS, highlightedCell, showButtonsBackground, onEvent)
            }
            BookSetSelectorRow {
                BookSetPresetButton(BookSetPreset.NEW_TESTAMENT, highlightedCell, showButtonsBackground, onEvent)
            }
            BookSetSelectorRow {
                BookSetPresetButton(BookSetPreset.GOSPELS, highlightedCell, showButtonsBackground, onEvent)
                BookSetPresetButton(BookSetPreset.ACTS, highlightedCell, showButtonsBackground, onEvent)
            }
            // When paulFirst is true, this row pairs EPISTLES with EPISTLES_BY_PAUL and the next
            // row pairs GENERAL_EPISTLES with REVELATION. With the EASTERN fallback the two
            // epistle presets swap places. Each preset appears exactly once in either order.
            BookSetSelectorRow {
                BookSetPresetButton(BookSetPreset.EPISTLES, highlightedCell, showButtonsBackground, onEvent)
                BookSetPresetButton(
                    preset = if (paulFirst) BookSetPreset.EPISTLES_BY_PAUL else BookSetPreset.GENERAL_EPISTLES,
                    highlightedCell = highlightedCell,
                    showButtonChrome = showButtonsBackground,
                    onEvent = onEvent,
                )
            }
            BookSetSelectorRow {
                BookSetPresetButton(
                    preset = if (paulFirst) BookSetPreset.GENERAL_EPISTLES else BookSetPreset.EPISTLES_BY_PAUL,
                    highlightedCell = highlightedCell,
                    showButtonChrome = showButtonsBackground,
                    onEvent = onEvent,
                )
                BookSetPresetButton(BookSetPreset.REVELATION, highlightedCell, showButtonsBackground, onEvent)
            }
        }
    }
}

/**
 * Normalizes the selection before reading customSetId, then looks the id up by exact match.
 * Example: an id "x" with no set whose id is "x" returns the "more" string. A null or blank id
 * returns it before any lookup. If two sets share an id, firstOrNull picks the earlier one in the
 * list. This function calls stringResource but not remember, so the lookup runs on every
 * recomposition.
 */
@Composable
private fun rememberCustomSlotLabel(
    selection: BookSetSelection,
    customBookSets: List<CustomBookSet>,
): String {
    val fallback = stringResource(Res.string.button_more)
    val normalized = selection.normalized()
    val customId = normalized.customSetId
    if (customId.isNullOrBlank()) return fallback
    return customBookSets.firstOrNull { it.id == customId }?.name ?: fallback
}

/**
 * Wraps a Column row so each row takes weight 1 and the full width, and centres its cells
 * vertically with spaceMd gaps between them.
 */
@Composable
private fun ColumnScope.BookSetSelectorRow(
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

@Composable
private fun RowScope.BookSetPresetButton(
    preset: BookSetPreset,
    highlightedCell: BookSetSelectorCell?,
    showButtonChrome: Boolean,
    onEvent: (BookSetSelectorUiEvent) -> Unit,
) {
    // The cell is built fresh on each call, and selected is found by == against highlightedCell.
    // It matches whenever the highlighted cell equals a Preset of this same preset.
    val cell = BookSetSelectorCell.Preset(preset)
    BookSetSelectorCellButton(
        label = bookSetPresetLabel(preset),
        cell = cell,
        selected = highlightedCell == cell,
        showButtonChrome = showButtonChrome,
        onEvent = onEvent,
        preset = preset,
    )
}

@Composable
private fun RowScope.BookSetSelectorCellButton(
    label: String,
    cell: BookSetSelectorCell,
    selected: Boolean,
    showButtonChrome: Boolean,
    onEvent: (BookSetSelectorUiEvent) -> Unit,
    preset: BookSetPreset? = null,
) {
    // preset is null for the Individual and More cells, so their colour group is whatever
    // bookSetPresetColorGroup gives for null. Only the foreground colour is used, for the label.
    val presetColors = rememberBookSetPresetColors(bookSetPresetColorGroup(preset))
    // The click lambda is remembered keyed on cell and onEvent. Weight 1 gives the cells in one
    // row equal widths, for example thirds in the first row. fillMaxHeight stretches each cell to
    // the row's share of the column.
    SelectionGridButton(
        shortName = AnnotatedString(label),
        onClick = remember(cell, onEvent) {
            { onEvent(BookSetSelectorUiEvent.CellClicked(cell)) }
        },
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight(),
        selected = selected,
        shortNameColor = presetColors.foreground,
        showButtonChrome = showButtonChrome,
    )
}
