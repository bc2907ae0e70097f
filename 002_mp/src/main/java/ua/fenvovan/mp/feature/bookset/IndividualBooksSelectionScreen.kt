/*
 * Draws the individual book picker as a task dialog and keeps no selection state of its own: it
 * renders the books and selected numbers from state and reports every tap, long-press and button
 * press to onEvent as an IndividualBooksSelectionUiEvent. The parent applies those events and
 * supplies the new state. The showButtonsBackground flag comes in from outside, and the header
 * menu only reports changes to it through onShowButtonsBackgroundChanged.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LazyGridScrollBar
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SelectionGridButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_book_clear_all
import ua.fenvovan.mp.shared.generated.resources.button_book_select_all
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.title_individual_books_selection

/**
 * Task dialog showing a grid of the available books.
 *
 * Tap toggles an individual book; long-press toggles a range starting from the
 * long-pressed book. Clear All empties the selection and Select All selects
 * every book.
 */
@Composable
fun IndividualBooksSelectionScreen(
    hostSize: IntSize,
    state: IndividualBooksSelectionState,
    showButtonsBackground: Boolean,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
    onEvent: (IndividualBooksSelectionUiEvent) -> Unit,
) {
    // Dismissing the scaffold and pressing cancel in the header send the same RequestDismiss
    // event, so the caller handles both paths in one place. Each handler is wrapped in remember
    // keyed on onEvent, so children get the same lambda instance until onEvent itself changes.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = remember(onEvent) { { onEvent(IndividualBooksSelectionUiEvent.RequestDismiss) } },
        header = {
            TaskDialogConfirmCancelHeader(
                title = stringResource(Res.string.title_individual_books_selection),
                onConfirm = remember(onEvent) { { onEvent(IndividualBooksSelectionUiEvent.Confirm) } },
                onCancel = remember(onEvent) { { onEvent(IndividualBooksSelectionUiEvent.RequestDismiss) } },
                cancelContentDescription = stringResource(Res.string.dialog_close),
            ) {
                // The menu changes the flag that is passed to every cell as showButtonChrome, so
                // toggling it redraws the whole grid with or without button backgrounds.
                BookSetButtonsFrameMenu(
                    showButtonsBackground = showButtonsBackground,
                    onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
                )
            }
        },
    ) {
        // The grid and the scroll bar share this one state, so the bar follows the grid's scroll
        // position.
        val gridState = rememberLazyGridState()
        // The weight makes the grid take the space left over in the scaffold content, which keeps
        // the Clear All and Select All row below it on screen.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Adaptive columns fit as many cells of at least 72 dp as the width allows and stretch
            // them to fill it. For example, 300 dp with no spacing would give four 75 dp columns,
            // and the spacing reduces what fits.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = IndividualBookCellMinWidth),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            ) {
                // Items are keyed by bookNumber, so book numbers must not repeat within
                // state.books, because lazy grid keys must be unique.
                items(items = state.books, key = { it.bookNumber }) { book ->
                    val bookColors = rememberBookSetItemColors(bookNumber = book.bookNumber)
                    // A blank abbreviation falls back to the number, so a book numbered 12 with no
                    // abbreviation shows "12".
                    val primary = book.abbreviation.ifBlank { book.bookNumber.toString() }
                    val primaryText = AnnotatedString(primary)
                    // Full title as a secondary text line, suppressed when it would
                    // just repeat the primary line.
                    val titleText = book.title
                    // The second line is dropped when the title is blank or equal to the
                    // abbreviation. It is compared with the abbreviation, not the primary text, so
                    // a book shown by its number still gets its title.
                    val tooltip = titleText.takeIf { it.isNotBlank() && it != book.abbreviation }
                    val secondaryText = tooltip?.let(::AnnotatedString)
                    // The selected flag is read only from state.selectedBookNumbers, and the click
                    // handlers send just the book number. The checkmark therefore changes only
                    // after the parent updates state.
                    SelectionGridButton(
                        shortName = primaryText,
                        onClick = remember(onEvent, book) { { onEvent(IndividualBooksSelectionUiEvent.ToggleBook(book.bookNumber)) } },
                        showLongName = secondaryText != null,
                        longName = secondaryText,
                        selected = book.bookNumber in state.selectedBookNumbers,
                        shortNameColor = bookColors.foreground,
                        showButtonChrome = showButtonsBackground,
                        onLongClick = remember(onEvent, book) {
                            { onEvent(IndividualBooksSelectionUiEvent.ToggleRangeFrom(book.bookNumber)) }
                        },
                    )
                }
            }
            // Declared after the grid in the same Box, so it is drawn over the grid.
            LazyGridScrollBar(state = gridState)
        }
        // Clear All and Select All sit below the grid.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dialogContentPadding()),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons only send events, and with Arrangement.End they line up against the
            // right edge.
            SecondaryActionButton(
                onClick = remember(onEvent) { { onEvent(IndividualBooksSelectionUiEvent.ClearSelection) } },
                text = { Text(text = stringResource(Res.string.button_book_clear_all)) },
            )
            SecondaryActionButton(
                onClick = remember(onEvent) { { onEvent(IndividualBooksSelectionUiEvent.SelectAll) } },
                text = { Text(text = stringResource(Res.string.button_book_select_all)) },
            )
        }
    }
}

/** Minimum width of a book cell in the adaptive grid. */
private val IndividualBookCellMinWidth = 72.dp
