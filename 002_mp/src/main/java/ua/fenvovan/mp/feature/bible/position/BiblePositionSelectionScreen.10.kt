package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_verse_title

/**
 * Shows a loading or empty message, or else the number grid, in the remaining height.
 */
@Composable
private fun NumberSelectionContent(
    modifier: Modifier,
    numbers: List<Int>,
    loading: Boolean,
    loadingMessage: String,
    emptyMessage: String,
    selectedNumber: Int?,
    maximumsByNumber: Map<Int, Int> = emptyMap(),
    reserveMaximumNumberSpace: Boolean = false,
    fitAll: Boolean,
    showButtonsBackground: Boolean,
    onSelectNumber: (Int) -> Unit,
    onGoToNumber: (Int) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Loading wins over an empty list, so the empty message shows only once loading ends.
        when {
            loading -> {
                PositionSelectionMessage(
                    modifier = Modifier.weight(1f),
                    text = loadingMessage,
                )
            }
            numbers.isEmpty() -> {
                PositionSelectionMessage(
                    modifier = Modifier.weight(1f),
                    text = emptyMessage,
                )
            }
            else -> {
                NumberFitGrid(
                    modifier = Modifier.weight(1f),
                    numbers = numbers,
                    selectedNumber = selectedNumber,
                    maximumsByNumber = maximumsByNumber,
                    reserveMaximumNumberSpace = reserveMaximumNumberSpace,
                    fitAll = fitAll,
                    showButtonsBackground = showButtonsBackground,
                    onSelectNumber = onSelectNumber,
                    onGoToNumber = onGoToNumber,
                )
            }
        }
    }
}

/**
 * Lays out numbers in a grid of square cells sized from the widest label.
 */
@Composable
private fun NumberFitGrid(
    modifier: Modifier,
    numbers: List<Int>,
    selectedNumber: Int?,
    maximumsByNumber: Map<Int, Int>,
    reserveMaximumNumberSpace: Boolean,
    fitAll: Boolean,
    showButtonsBackground: Boolean,
    onSelectNumber: (Int) -> Unit,
    onGoToNumber: (Int) -> Unit,
) {
    val verseTitle = stringResource(Res.string.bible_position_selection_verse_title)
    val minWidth = rememberNumberGridCellMinWidth(numbers, verseTitle, reserveMaximumNumberSpace, maximumsByNumber)
    val shortStyle = rememberPositionSelectionShortNameStyle()
    val countStyle = rememberPositionSelectionChildCountStyle()
    // The widest label: the verse title when number 0 stands for it, otherwise the largest number
    val shortName = remember(numbers, verseTitle) {
        // An empty list falls back to 0.
        val largestNumber = numbers.maxOrNull() ?: 0
        if (numbers.contains(0) && verseTitle.length > largestNumber.toString().length) verseTitle else largestNumber.toString()
    }
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
    ) {
        // Stays at least one column even when the width is smaller than one cell.
        val maximumColumnsByWidth = (maxWidth / minWidth).toInt().coerceAtLeast(1)
        // Cells are square: the row height reuses the minimum cell width.
        val rowHeight = minWidth
        val maximumRows = (maxHeight / rowHeight).toInt().coerceAtLeast(1)
        // With fitAll the column count is the ceiling of numbers.size / maximumRows, so every
        // number fits without scrolling. Example: 50 numbers and 8 rows give (50 + 7) / 8 = 7
        // columns. If the width allows only 5, it is clamped to 5 and the grid scrolls.
        val columns = if (fitAll) {
            (
                (
                    numbers.size +
                        maximumRows -
                        1
                    ) /
                    maximumRows
                ).coerceIn(1, maximumColumnsByWidth)
        } else {
            maximumColumnsByWidth
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Numbers are the item keys, so the list must hold no duplicates, since the lazy grid
            // rejects repeated keys.
            items(numbers, key = { it }) { number ->
                val maximum = maximumsByNumber[number] ?: 0
                // Number 0 counts one more child than its maximum.
                val childCount = maximum + if (number == 0) 1 else 0
                SelectionNumberButton(
                    number = number,
                    childCount = childCount,
                    selected = number == selectedNumber,
                    showButtonsBackground = showButtonsBackground,
                    verseTitle = verseTitle,
                    shortName = shortName,
                    shortStyle = shortStyle,
                    childCountStyle = countStyle,
                    onSelectNumber = onSelectNumber,
                    onGoToNumber = onGoToNumber,
                )
            }
        }
    }
}
