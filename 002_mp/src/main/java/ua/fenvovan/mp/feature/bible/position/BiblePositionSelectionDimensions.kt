package ua.fenvovan.mp.feature.bible.position

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ua.fenvovan.mp.common.ui.style.UiDimensions

/** Dimension and scaling tuning for the Bible-position selection keypads. */
internal object BiblePositionSelectionDimensions {
    /**
     * A full book name needs a wider cell: 1.8 times the minimum button width.
     */
    val bookGridFullNameCellWidth: Dp = UiDimensions.buttonMinWidth * 1.8f
    val bookGridSpacing: Dp = 2.dp

    // Size of the count label relative to the number it accompanies.
    val countLabelTextScale = 0.75f
    val countLabelSizeFactor = 0.75f

    /**
     * Writable only from inside this object; it starts at 0, meaning no reduction.
     */
    var countLabelSizeReductionSp: Float = 0f
        private set

    val maxButtonHeight: Dp = 80.dp
    /**
     * Fitted text stays between 8 and 18 sp, and the 14 sp default lies inside that range.
     */
    val minFitTextSizeSp = 8f
    val maxFitTextSizeSp = 18f
    val defaultFitTextSizeSp = 14f
    val keypadDigitTextSizeSp = 15f
    val keypadEntryFieldTextSizeSp = 16f
    const val keypadEntryFieldWidthFactor = 1.5f
    // Floor for the number grid's button height.
    val minNumberButtonHeight: Dp = 24.dp
    val selectionButtonHorizontalPadding: Dp = 1.5.dp
    val keypadEntryFieldPadding: Dp = 3.dp
    val keypadActiveFieldBorderWidth: Dp = 1.5.dp
    val keypadColonHorizontalPadding: Dp = UiDimensions.spaceSm
    val keypadBookToChapterSpacing: Dp = UiDimensions.spaceMd

    val combinedLandscapeKeypadMaxWidth: Dp = 224.dp
    val minLandscapeKeypadButtonWidth: Dp = 28.dp

    // Fixed column counts for the book grid.
    const val bookGridPortraitColumns = 6
    const val bookGridWideColumns = 11

    // Column bounds for the number grids (chapter/verse keypad, verse grid).
    const val numberGridMinColumns = 4
    /**
     * Must stay at least numberGridMinColumns (4), or the column range is empty.
     */
    const val numberGridMaxColumns = 15

}
