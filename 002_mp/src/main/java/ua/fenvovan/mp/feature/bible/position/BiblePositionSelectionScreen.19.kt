package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SelectionGridButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_go_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_keypad_backspace_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_keypad_chapter
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_keypad_verse

/**
 * Phone-style layout, with 0 alone on the last row; that row is not stretched, so 0 sits under 1
 * at the start of the grid.
 */
private val KeypadDigitRows = listOf(
    listOf(1, 2, 3),
    listOf(4, 5, 6),
    listOf(7, 8, 9),
    listOf(0),
)

// Top row: book abbreviation, chapter and verse entry fields and backspace;
// bottom row: the digit grid with the go button beside it.
@Suppress("CyclomaticComplexMethod")
@Composable
private fun BoxWithConstraintsScope.keypadNumberEntryContent(
    density: Density,
    keypadGap: Dp,
    digitInputEnabled: Boolean,
    chapterDigits: String,
    verseDigits: String,
    numberPart: KeypadNumberPart,
    showButtonsBackground: Boolean,
    selectedBook: BiblePositionBookDescriptor?,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    colonPadding: Dp,
    bookAbbreviationWidth: Dp,
    bookAbbreviationStyle: TextStyle,
    bookToChapterSpacing: Dp,
    entryShortNameStyle: TextStyle,
    entryChildCountStyle: TextStyle,
    digitShortNameStyle: TextStyle,
    onSelectPart: (KeypadNumberPart) -> Unit,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
    goEnabled: Boolean,
) {
    // With no width to share, nothing is composed at all, so the width split below never runs on a
    // zero or negative width.
    val availableWidthGuard = maxWidth
    if (availableWidthGuard <= 0.dp) return
    val availableWidthPx = constraints.maxWidth
    val gapPx = with(density) { keypadGap.roundToPx() }
    // Button widths are split in whole pixels, with the gap rounded the same way, and only then
    // turned back into Dp for the modifiers.
    val (digitButtonWidthPx, actionButtonWidthPx) =
        distributeKeypadButtonWidthsPx(availablePx = availableWidthPx, gapPx = gapPx).let { it.digitPx to it.actionPx }
    val digitButtonWidth = with(density) { digitButtonWidthPx.toDp() }
    val actionButtonWidth = with(density) { actionButtonWidthPx.toDp() }
    // Each entry field is one and a half digit buttons wide, e.g. 60dp digits give 90dp fields.
    val entryFieldWidth = digitButtonWidth * 1.5f
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(keypadGap),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(keypadGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes all width left after the backspace button, which keeps the action button's
            // width.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no book selected the abbreviation is empty, but its fixed width still holds
                // the chapter field in place.
                val bookAbbreviation = selectedBook?.let { displayBookAbbreviation(it) } ?: ""
                // Fixed width, one line and clipping keep a long abbreviation from pushing the
                // entry fields aside; end alignment keeps it against the chapter field.
                Text(
                    text = bookAbbreviation,
                    modifier = Modifier.width(bookAbbreviationWidth),
                    color = selectedBook?.let { rememberBookSelectionColors(it).foreground } ?: interfaceStyleColors().foreground,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    style = bookAbbreviationStyle,
                )
                Spacer(modifier = Modifier.width(bookToChapterSpacing))
                val chapterLabel = stringResource(Res.string.bible_position_selection_keypad_chapter)
                KeypadEntryField(
                    value = chapterDigits,
                    maxNumber = maxChapterNumber,
                    selected = numberPart == KeypadNumberPart.CHAPTER,
                    partLabel = chapterLabel,
                    onClick = { onSelectPart(KeypadNumberPart.CHAPTER) },
                    modifier = Modifier.width(entryFieldWidth),
                    shortNameStyle = entryShortNameStyle,
                    childCountStyle = entryChildCountStyle,
                    showButtonsBackground = showButtonsBackground,
                )
                // Uses the abbreviation style so the separator matches the book text, not the
                // entry fields.
                Text(
                    text = ":",
                    modifier = Modifier.padding(horizontal = colonPadding),
                    color = interfaceStyleColors().foreground,
                    fontWeight = FontWeight.Bold,
                    style = bookAbbreviationStyle,
                )
                val verseLabel = stringResource(Res.string.bible_position_selection_keypad_verse)
                KeypadEntryField(
                    value = verseDigits,
                    maxNumber = maxVerseNumber,
                    selected = numberPart == KeypadNumberPart.VERSE,
                    partLabel = verseLabel,
                    onClick = { onSelectPart(KeypadNumberPart.VERSE) },
                    modifier = Modifier.width(entryFieldWidth),
                    shortNameStyle = entryShortNameStyle,
                    childCountStyle = entryChildCountStyle,
                    showButtonsBackground = showButtonsBackground,
                )
            }
            // Backspace is enabled only while digit input is allowed and at least one of the two
            // fields holds digits.
            KeypadActionButton(
                onClick = onBackspace,
                enabled = digitInputEnabled && (chapterDigits.isNotEmpty() || verseDigits.isNotEmpty()),
                showButtonsBackground = showButtonsBackground,
                imageVector = FenvoVanIcons.backspaceThin,
                contentDescription = stringResource(Res.string.bible_position_selection_keypad_backspace_cd),
                modifier = Modifier
                    .width(actionButtonWidth)
                    .defaultMinSize(minHeight = UiDimensions.minimumTouchTargetSize),
            )
        }
        // IntrinsicSize.Min gives this row the digit grid's height, so the go button's
        // fillMaxHeight stretches it beside all four digit rows instead of one.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(keypadGap),
            verticalAlignment = Alignment.Top,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(keypadGap)) {
                KeypadDigitRows.forEach { rowDigits ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(keypadGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Disabled input only dims the digits to 0.38 alpha; the buttons stay
                        // clickable and taps still reach onDigit.
                        rowDigits.forEach { digit ->
                            SelectionGridButton(
                                text = AnnotatedString(digit.toString()),
                                onClick = { onDigit(digit) },
                                modifier = Modifier
                                    .width(digitButtonWidth)
                                    .alpha(if (digitInputEnabled) 1f else 0.38f),
                                horizontalPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
                                contentHorizontalPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
                                contentLabelStyle = digitShortNameStyle,
                                showButtonsBackground = showButtonsBackground,
                            )
                        }
                    }
                }
            }
            // Unlike backspace, this depends on goEnabled alone, not on digitInputEnabled or on
            // any digits being entered.
            KeypadActionButton(
                onClick = onGo,
                enabled = goEnabled,
                showButtonsBackground = showButtonsBackground,
                imageVector = FenvoVanIcons.check,
                contentDescription = stringResource(Res.string.bible_position_selection_go_cd),
                modifier = Modifier
                    .width(actionButtonWidth)
                    .fillMaxHeight(),
            )
        }
    }
}
