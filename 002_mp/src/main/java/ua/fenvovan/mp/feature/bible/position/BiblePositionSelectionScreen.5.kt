package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

/**
 * Keypad for typing chapter and verse numbers for the selected book, with the fields laid out
 * against the measured size.
 */
@Composable
private fun KeypadNumberEntryContent(
    modifier: Modifier,
    showButtonsBackground: Boolean,
    books: List<BiblePositionBookDescriptor>,
    selectedBook: BiblePositionBookDescriptor?,
    chapterDigits: String,
    verseDigits: String,
    numberPart: KeypadNumberPart,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    digitInputEnabled: Boolean,
    goEnabled: Boolean,
    onSelectPart: (KeypadNumberPart) -> Unit,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
) {
    val keypadGap =
        BiblePositionSelectionDimensions.bookGridSpacing
    val colonPadding =
        BiblePositionSelectionDimensions.keypadColonHorizontalPadding
    val bookToChapterSpacing =
        BiblePositionSelectionDimensions.keypadBookToChapterSpacing
    val contentFontFamily = rememberPositionSelectionContentFontFamily()
    val baseShortNameStyle = rememberPositionSelectionShortNameStyle()
    val baseChildCountStyle = rememberPositionSelectionChildCountStyle()
    val digitTextSizeSp = BiblePositionSelectionDimensions.keypadDigitTextSizeSp
    val entryTextSizeSp = BiblePositionSelectionDimensions.keypadEntryFieldTextSizeSp
    // The count size is derived from the entry field size, with the default fit size and the base
    // count size as the reference pair, so the count follows the entry text rather than the base
    // style.
    val entryCountSizeSp = scaledChildCountSizeSp(
        parentTextSizeSp = entryTextSizeSp,
        defaultParentTextSizeSp = BiblePositionSelectionDimensions.defaultFitTextSizeSp,
        defaultChildCountSizeSp = baseChildCountStyle.fontSize.value
    )
    // Line height equal to font size removes extra leading, so a digit takes only its own height
    // in the key.
    val digitShortNameStyle = baseShortNameStyle.copy(
        fontSize = digitTextSizeSp.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = digitTextSizeSp.sp
    )
    val entryShortNameStyle = baseShortNameStyle.copy(
        fontSize = entryTextSizeSp.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = entryTextSizeSp.sp
    )
    val entryChildCountStyle = baseChildCountStyle.copy(
        fontSize = entryCountSizeSp.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = entryCountSizeSp.sp
    )
    val bookAbbreviationStyle = MaterialTheme.typography.titleMedium.copy(
        fontWeight = FontWeight.Bold,
        fontFamily = contentFontFamily
    )
    // Measured from the whole book list rather than from selectedBook alone, so the width does not
    // change when the selected book changes.
    val bookAbbreviationWidth = rememberKeypadBookAbbreviationWidth(
        books = books,
        textStyle = bookAbbreviationStyle
    )
    // Read outside BoxWithConstraints so the layout can convert its constraints between pixels and
    // dp.
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        // Lays out the entry fields and the keypad within the measured constraints.
        keypadNumberEntryBoxContent(
            density = density,
            keypadGap = keypadGap,
            onBackspace = onBackspace,
            digitInputEnabled = digitInputEnabled,
            chapterDigits = chapterDigits,
            verseDigits = verseDigits,
            showButtonsBackground = showButtonsBackground,
            selectedBook = selectedBook,
            bookAbbreviationWidth = bookAbbreviationWidth,
            bookAbbreviationStyle = bookAbbreviationStyle,
            bookToChapterSpacing = bookToChapterSpacing,
            numberPart = numberPart,
            maxChapterNumber = maxChapterNumber,
            onSelectPart = onSelectPart,
            entryShortNameStyle = entryShortNameStyle,
            entryChildCountStyle = entryChildCountStyle,
            colonPadding = colonPadding,
            maxVerseNumber = maxVerseNumber,
            onGo = onGo,
            goEnabled = goEnabled,
            onDigit = onDigit,
            digitShortNameStyle = digitShortNameStyle,
            scope = this
        )
    }
}

/**
 * Icon button for the keypad; the border and panel background are drawn only when
 * showButtonsBackground is set.
 */
@Composable
private fun KeypadActionButton(
    onClick: () -> Unit,
    enabled: Boolean,
    showButtonsBackground: Boolean,
    imageVector: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier
) {
    val styleColors = interfaceStyleColors()
    val shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)
    // Clip comes first so the background, and the click ripple applied later, stay inside the
    // rounded shape.
    val buttonModifier = modifier
        .clip(shape)
        .background(
            if (showButtonsBackground) {
                styleColors.panelBackground
            } else {
                // Without a background the button keeps the same clip and click area, only
                // invisible.
                Color.Transparent
            }
        )
        .then(
            if (showButtonsBackground) {
                Modifier.border(
                    width = UiDimensions.windowFrameBorderWidth,
                    color = styleColors.separator,
                    shape = shape
                )
            } else {
                Modifier
            }
        )
        .alpha(
            alpha = if (enabled) {
                1f
            } else {
                0.38f
            }
        )
        .clickable(
            enabled = enabled,
            onClick = onClick
        )
    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = styleColors.foreground
        )
    }
}
