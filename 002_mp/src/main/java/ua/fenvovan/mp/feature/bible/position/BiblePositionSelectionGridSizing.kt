/*
 * Computes minimum widths for book, number and keypad cells by measuring the widest text each cell
 * must show with a Compose TextMeasurer. Each composable first narrows its inputs to the few
 * strings or digit counts that decide the width, then measures inside a remember keyed on those
 * values, the text style and the density, so measuring reruns only when one of them changes.
 * Numbers are sized by a run of "8" characters of the needed digit count, not by the actual
 * numbers. Grid cells and the keypad field pass through gridCellMinWidth, which adds padding and
 * border on both sides.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

@Composable
fun rememberBookGridCellMinWidth(
    books: List<BiblePositionBookDescriptor>,
    fullBookNames: Boolean,
): Dp {
    // Full names use a fixed width, so the book list is not measured in that mode.
    if (fullBookNames) return BiblePositionSelectionDimensions.bookGridFullNameCellWidth

    // Only the longest abbreviations are candidates for the widest rendered text.
    val abbreviationsToMeasure = remember(books) {
        if (books.isEmpty()) {
            emptyList()
        } else {
            val maxLength = books.maxOf { it.displayBookAbbreviation().length }
            // Distinct avoids measuring the same text twice; for abbreviations "ab", "cd", "ab"
            // and "x", maxLength is 2 and only "ab" and "cd" are measured.
            books
                .map { it.displayBookAbbreviation() }
                .filter { it.length == maxLength }
                .distinct()
        }
    }
    // With no books there is nothing to measure, and maxOf on an empty list would throw, so the
    // button minimum is returned.
    if (abbreviationsToMeasure.isEmpty()) return UiDimensions.buttonMinWidth

    val density = LocalDensity.current
    val textStyle = rememberPositionSelectionShortNameStyle()
    val textMeasurer = rememberTextMeasurer()
    return remember(abbreviationsToMeasure, textStyle, density) {
        // Equal character counts can still render at different widths, so the widest measured
        // candidate wins.
        val contentWidthPx = abbreviationsToMeasure.maxOf { abbreviation ->
            measureTextWidthPx(textMeasurer, abbreviation, textStyle)
        }
        gridCellMinWidth(contentWidthPx = contentWidthPx, density = density, coerceAtLeastMinTouch = true)
    }
}

@Composable
fun rememberKeypadBookAbbreviationWidth(
    books: List<BiblePositionBookDescriptor>,
    textStyle: TextStyle,
): Dp {
    // Only the longest abbreviations are candidates for the widest rendered text.
    val abbreviationsToMeasure = remember(books) {
        if (books.isEmpty()) {
            emptyList()
        } else {
            val maxLength = books.maxOf { it.displayBookAbbreviation().length }
            books
                .map { it.displayBookAbbreviation() }
                .filter { it.length == maxLength }
                .distinct()
        }
    }
    if (abbreviationsToMeasure.isEmpty()) return UiDimensions.buttonMinWidth

    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    return remember(abbreviationsToMeasure, textStyle, density) {
        val contentWidthPx = abbreviationsToMeasure.maxOf { abbreviation ->
            measureTextWidthPx(textMeasurer, abbreviation, textStyle)
        }
        // Unlike the grid helpers, this returns the bare text width with no padding, border or
        // touch minimum.
        with(density) { contentWidthPx.toDp() }
    }
}

@Composable
fun rememberNumberGridCellMinWidth(
    numbers: List<Int>,
    verseTitleText: String,
    showMaximumNumber: Boolean,
    maximumsByNumber: Map<Int, Int>,
): Dp {
    // An empty list falls back to 0.
    val maxNumber = remember(numbers) { numbers.maxOrNull() ?: 0 }
    // Number 0 stands for the verse title entry.
    val includesVerseTitle = remember(numbers) { 0 in numbers }
    // The fallback 0 still converts to "0", so this count is at least 1; a peak of 120 gives 3.
    val peakCountDigitCount = remember(maximumsByNumber) { (maximumsByNumber.values.maxOrNull() ?: 0).toString().length }
    // A maximum of 150 gives 3 digits.
    val maxNumberDigitCount = remember(maxNumber) { maxNumber.toString().length }

    // Width is measured only when there is a nonzero maximum, a verse title entry or a count to
    // show.
    val hasAnyText = maxNumber != 0 || includesVerseTitle || (showMaximumNumber && peakCountDigitCount > 0)
    if (!hasAnyText) return UiDimensions.buttonMinWidth

    val density = LocalDensity.current
    val mainTextStyle = rememberPositionSelectionShortNameStyle()
    val countTextStyle = rememberPositionSelectionChildCountStyle()
    val textMeasurer = rememberTextMeasurer()
    return remember(
        maxNumberDigitCount,
        includesVerseTitle,
        verseTitleText,
        showMaximumNumber,
        peakCountDigitCount,
        mainTextStyle,
        countTextStyle,
        density,
    ) {
        // For numbers up to 150 this measures "888"; a verse title wider than that takes over.
        val mainWidthPx = maxOf(
            if (maxNumberDigitCount > 0) {
                measureNumericWidthPx(textMeasurer, maxNumberDigitCount, mainTextStyle)
            } else {
                0
            },
            if (includesVerseTitle) measureTextWidthPx(textMeasurer, verseTitleText, mainTextStyle) else 0,
        )
        // The count uses its own style, and the cell takes whichever of the two lines is wider.
        val countWidthPx = if (showMaximumNumber && peakCountDigitCount > 0) {
            measureNumericWidthPx(textMeasurer, peakCountDigitCount, countTextStyle)
        } else {
            0
        }
        // Number cells are not raised to the button minimum, so they can be narrower than book
        // cells.
        gridCellMinWidth(
            contentWidthPx = maxOf(mainWidthPx, countWidthPx),
            density = density,
            coerceAtLeastMinTouch = false,
        )
    }
}

@Composable
fun rememberKeypadEntryFieldWidth(
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
): Dp {
    // A null maximum counts as 0, one digit; chapters up to 150 and verses up to 31 give 3 digits.
    val digitCount = remember(maxChapterNumber, maxVerseNumber) {
        maxOf(
            (maxChapterNumber ?: 0).toString().length,
            (maxVerseNumber ?: 0).toString().length,
        )
    }
    val density = LocalDensity.current
    val numberTextStyle = rememberPositionSelectionShortNameStyle()
    val maximumTextStyle = rememberPositionSelectionChildCountStyle()
    val textMeasurer = rememberTextMeasurer()
    // The same digit count is measured in both styles and the wider result sizes the field.
    return remember(digitCount, numberTextStyle, maximumTextStyle, density) {
        gridCellMinWidth(
            contentWidthPx = maxOf(
                measureNumericWidthPx(textMeasurer, digitCount, numberTextStyle),
                measureNumericWidthPx(textMeasurer, digitCount, maximumTextStyle),
            ),
            density = density,
            coerceAtLeastMinTouch = true,
        )
    }
}

/**
 * Wrapping is off and one line is allowed, so the width is that of the whole text on a single
 * line.
 */
private fun measureTextWidthPx(
    textMeasurer: TextMeasurer,
    text: String,
    style: TextStyle,
): Int = textMeasurer.measure(AnnotatedString(text), style, softWrap = false, maxLines = 1).size.width

/**
 * Digit counts below 1 are raised to one "8", so there is always something to measure.
 */
private fun measureNumericWidthPx(
    textMeasurer: TextMeasurer,
    digitCount: Int,
    style: TextStyle,
): Int = measureTextWidthPx(textMeasurer, widestDigitPlaceholder(digitCount), style)

// "8" is used as the widest digit for sizing numeric text.
private fun widestDigitPlaceholder(digitCount: Int): String =
    "8".repeat(digitCount.coerceAtLeast(1))

private fun gridCellMinWidth(
    contentWidthPx: Int,
    density: Density,
    coerceAtLeastMinTouch: Boolean,
): Dp {
    // Padding and border are rounded to whole pixels, doubled for both sides and added; 60px
    // content, 12px padding and a 2px border give 88px, which is 44dp at density 2.
    val horizontalPaddingPx = with(density) {
        BiblePositionSelectionDimensions.selectionButtonHorizontalPadding.roundToPx()
    }
    val borderPx = with(density) { UiDimensions.selectedItemBorderWidth.roundToPx() }
    val measured = with(density) { (contentWidthPx + horizontalPaddingPx * 2 + borderPx * 2).toDp() }
    return if (coerceAtLeastMinTouch) measured.coerceAtLeast(UiDimensions.buttonMinWidth) else measured
}
