package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode
import ua.fenvovan.mp.feature.bible.generated.resources.*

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
    onFitAllButtonsWithoutScrollingChanged: (Boolean) -> Unit,
) {
    // Holds no state of its own: every checked mark comes from the passed-in values and every
    // click only reports through a callback. The column scrolls because the book step adds layout
    // and visibility items that can outgrow the menu's height.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            text = stringResource(Res.string.bible_position_selection_mode_label),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
        // Mode items act as a radio group: exactly one is checked as long as selectionMode is one
        // of these two values, and clicking re-reports a mode even when it is already selected.
        PositionSelectionCheckableMenuItem(
            checked = selectionMode == BiblePositionSelectionMode.SINGLE_STEP,
            label = stringResource(Res.string.bible_position_selection_mode_single_step),
            onClick = { onModeChanged(BiblePositionSelectionMode.SINGLE_STEP) },
        )
        PositionSelectionCheckableMenuItem(
            checked = selectionMode == BiblePositionSelectionMode.BOOK_THEN_CHAPTER_VERSE,
            label = stringResource(Res.string.bible_position_selection_mode_step_by_step),
            onClick = { onModeChanged(BiblePositionSelectionMode.BOOK_THEN_CHAPTER_VERSE) },
        )
        // Book layout only matters while books are listed, so its section appears only at the book
        // step, followed by the shared visibility items.
        if (atBookStep) {
            BasicText(
                text = stringResource(Res.string.bible_position_book_layout_label),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                ),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            )
            // Same radio-style pairing as the modes; the check follows bookLayout from the caller,
            // not the click.
            PositionSelectionCheckableMenuItem(
                checked = bookLayout == BiblePositionBookLayout.ONE_BOOK_PER_ROW,
                label = stringResource(Res.string.bible_position_book_layout_per_row),
                onClick = { onBookLayoutChanged(BiblePositionBookLayout.ONE_BOOK_PER_ROW) },
            )
            PositionSelectionCheckableMenuItem(
                checked = bookLayout == BiblePositionBookLayout.TWO_BOOKS_PER_ROW,
                label = stringResource(Res.string.bible_position_book_layout_two_per_row),
                onClick = { onBookLayoutChanged(BiblePositionBookLayout.TWO_BOOKS_PER_ROW) },
            )
            BibleButtonVisibilityMenuItems(
                showVerseCountsWhenSelectingChapter = showVerseCountsWhenSelectingChapter,
                newTestamentFromNewLine = newTestamentFromNewLine,
                showApocryphaIfPresent = showApocryphaIfPresent,
                showButtonsBackground = showButtonsBackground,
                hasApocryphaBooks = hasApocryphaBooks,
                fitAllButtonsWithoutScrolling = fitAllButtonsWithoutScrolling,
                onShowVerseCountsWhenSelectingChapterChanged = onShowVerseCountsWhenSelectingChapterChanged,
                onNewTestamentFromNewLineChanged = onNewTestamentFromNewLineChanged,
                onShowApocryphaIfPresentChanged = onShowApocryphaIfPresentChanged,
                onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
                onFitAllButtonsWithoutScrollingChanged = onFitAllButtonsWithoutScrollingChanged,
            )
        }
        // At the chapter step only the visibility items are offered; the layout choice is hidden
        // because no books are shown.
        if (atChapterStep) {
            BibleButtonVisibilityMenuItems(
                showVerseCountsWhenSelectingChapter = showVerseCountsWhenSelectingChapter,
                newTestamentFromNewLine = newTestamentFromNewLine,
                showApocryphaIfPresent = showApocryphaIfPresent,
                showButtonsBackground = showButtonsBackground,
                hasApocryphaBooks = hasApocryphaBooks,
                fitAllButtonsWithoutScrolling = fitAllButtonsWithoutScrolling,
                onShowVerseCountsWhenSelectingChapterChanged = onShowVerseCountsWhenSelectingChapterChanged,
                onNewTestamentFromNewLineChanged = onNewTestamentFromNewLineChanged,
                onShowApocryphaIfPresentChanged = onShowApocryphaIfPresentChanged,
                onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
                onFitAllButtonsWithoutScrollingChanged = onFitAllButtonsWithoutScrollingChanged,
            )
        }
    }
}

/**
 * A menu row whose check state is owned by the caller; clicking calls onClick and never flips the
 * mark itself.
 */
@Composable
private fun PositionSelectionCheckableMenuItem(
    checked: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(text = label) },
        onClick = onClick,
        leadingIcon = {
            if (checked) {
                // The label already names the option, so the check mark gets no separate content
                // description.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                )
            } else {
                // The empty 24.dp slot matches the default Icon size, so labels of unchecked items
                // start at the same x as checked ones instead of shifting left.
                Spacer(modifier = Modifier.size(24.dp))
            }
        },
    )
}
