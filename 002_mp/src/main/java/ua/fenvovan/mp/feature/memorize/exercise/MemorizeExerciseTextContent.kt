/*
 * Renders a memorization exercise's paragraphs in one of two layouts chosen per call. When hidden
 * words are to be underlined or blurred, each paragraph is laid out as a flow of separate text
 * pieces, one per lexeme, so a hidden word can get a slot of fixed width. Otherwise each paragraph
 * is a single annotated string in which hidden lexemes are drawn transparent, and taps are mapped
 * back to lexeme indices through string annotations. Both layouts pick each lexeme's color in the
 * same order: paragraph selection, then mistake count, then partial recognition. Taps report a
 * (paragraph index, lexeme index) pair and long presses report the paragraph index, and the text
 * version keys the gesture handlers and cached layout so they restart when the text changes.
 */
package ua.fenvovan.mp.feature.memorize.exercise

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.memorize.exercise.ExerciseTextState
import ua.fenvovan.mp.domain.memorize.exercise.LexemeType
import ua.fenvovan.mp.domain.memorize.exercise.LexemeVisibility
import ua.fenvovan.mp.domain.memorize.exercise.ParagraphState
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListBodyTextStyle
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseNumberSpanStyle

/**
 * Draws every paragraph of textState in a full-width column. The body text style and verse-number
 * span style are resolved once here and passed down, so both paragraph layouts share them.
 */
@Composable
fun MemorizeExerciseTextContent(
    textState: ExerciseTextState,
    appearance: BibleVerseListAppearance,
    bodyColor: Color,
    onLexemeClick: (Int, Int) -> Unit,
    onParagraphLongClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    underlineHiddenWordSlots: Boolean = false,
    blurHiddenWords: Boolean = false,
    dimPartialRecognition: Boolean = false,
) {
    val bodyStyle = rememberBibleVerseListBodyTextStyle(appearance, bodyColor)
    val verseNumberSpanStyle = rememberBibleVerseNumberSpanStyle(appearance)

    Column(modifier.fillMaxWidth()) {
        // Either flag sends every paragraph through the per-lexeme layout. Inside it
        // blurHiddenWords takes precedence, so underlineHiddenWordSlots only matters when
        // blurHiddenWords is false. With both flags false, the single annotated-text layout is
        // used.
        textState.paragraphStates.forEachIndexed { paragraphIndex, paragraph ->
            if (underlineHiddenWordSlots || blurHiddenWords) {
                WordHidingParagraphChips(
                    paragraph = paragraph,
                    paragraphIndex = paragraphIndex,
                    textVersion = textState.version,
                    bodyStyle = bodyStyle,
                    bodyColor = bodyColor,
                    verseNumberSpanStyle = verseNumberSpanStyle,
                    blurHiddenWords = blurHiddenWords,
                    dimPartialRecognition = dimPartialRecognition,
                    onLexemeClick = onLexemeClick,
                    onParagraphLongClick = onParagraphLongClick,
                )
            } else {
                AnnotatedExerciseParagraph(
                    paragraph = paragraph,
                    paragraphIndex = paragraphIndex,
                    textVersion = textState.version,
                    bodyStyle = bodyStyle,
                    bodyColor = bodyColor,
                    verseNumberSpanStyle = verseNumberSpanStyle,
                    dimPartialRecognition = dimPartialRecognition,
                    onLexemeClick = onLexemeClick,
                    onParagraphLongClick = onParagraphLongClick,
                )
            }
        }
    }
}

/**
 * Alpha applied to the body color for text in a paragraph that is not selected, in both layouts.
 */
private const val UnselectedAlpha = 0.2f
/**
 * Annotation tag that marks each lexeme's character range with its index as a string.
 * AnnotatedExerciseParagraph writes it and lexemeIndexAt reads it back.
 */
private const val LexemeTag = "lexeme"
private val HiddenWordUnderlineStroke = 2.dp
/**
 * Radius passed to MemorizeBlurredWord for hidden words when blurring is on.
 */
private val HiddenWordBlurRadius = 6.dp

/**
 * Lays a paragraph out lexeme by lexeme in a [FlowRow], so that a hidden word can be shown either as
 * an underlined slot as wide as the word or, with [blurHiddenWords], as the blurred word itself.
 * Each word reports its own taps; a long press anywhere reports the paragraph.
 */

@Composable
private fun WordHidingParagraphChips(
    paragraph: ParagraphState,
    paragraphIndex: Int,
    textVersion: Int,
    bodyStyle: TextStyle,
    bodyColor: Color,
    verseNumberSpanStyle: SpanStyle,
    blurHiddenWords: Boolean,
    dimPartialRecognition: Boolean,
    onLexemeClick: (Int, Int) -> Unit,
    onParagraphLongClick: (Int) -> Unit,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // The tap handlers below restart only on a new text version or paragraph, so they read the
    // latest callbacks through these.
    val currentOnLexemeClick by rememberUpdatedState(onLexemeClick)
    val currentOnParagraphLongClick by rememberUpdatedState(onParagraphLongClick)
    // Widths of the words as last laid out while shown, keyed by lexeme index, so that a hidden word's
    // slot keeps the width the word had. A word never laid out yet is measured instead.
    val shownWordWidthsPx = remember(paragraphIndex) { mutableStateMapOf<Int, Float>() }
    // Height in pixels of one line of bodyStyle text, measured from a short sample. Every
    // underline slot uses it, so a slot is as tall as a line of text. It is remeasured only when
    // the measurer or the style changes.
    val lineHeightPx = remember(textMeasurer, bodyStyle) { textMeasurer.measure(AnnotatedString("Hg"), bodyStyle).size.height }
    val lineHeightDp = with(density) { lineHeightPx.toDp() }

    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = UiDimensions.spaceXs)
            // Long-press anywhere in the row reports the paragraph.
            .pointerInput(textVersion, paragraphIndex) {
                detectTapGestures(
                    onLongPress = { currentOnParagraphLongClick(paragraphIndex) },
                )
            },
    ) {
        // Each lexeme becomes its own child of the FlowRow, so wrapping can only happen between
        // lexemes. Space lexemes are children too, which is how gaps between words are kept.
        paragraph.lexemeStates.forEachIndexed { index, lexeme ->
            val baseColor = when {
                // The first match wins. In an unselected paragraph a lexeme with 3 mistakes still
                // gets the dimmed body color. In a selected paragraph, 5 mistakes gives the third
                // color and 1 mistake gives the first. With 0 mistakes the lexeme is dimmed only
                // if it is visible and not confidently recognized.
                !paragraph.isSelected -> bodyColor.copy(alpha = UnselectedAlpha)
                lexeme.mistakeCount >= 3 -> ThirdMistakeColor
                lexeme.mistakeCount == 2 -> SecondMistakeColor
                lexeme.mistakeCount == 1 -> FirstMistakeColor
                dimPartialRecognition && lexeme.visibility == LexemeVisibility.VISIBLE && !lexeme.isConfidentlyRecognized() ->
                    bodyColor.copy(alpha = 0.5f)
                else -> bodyColor
            }
            when {
                // Spaces are tested first, so they are shown in plain body style even when hidden,
                // and they have no tap handler of their own.
                lexeme.source.type == LexemeType.SPACE -> {
                    BasicText(
                        text = lexeme.source.value,
                        style = bodyStyle,
                    )
                }
                lexeme.source.type == LexemeType.LABEL -> {
                    // The verse-number label takes the verse-number font, dimmed with the rest of an
                    // unselected paragraph.
                    val labelColor = if (paragraph.isSelected) bodyColor else bodyColor.copy(alpha = UnselectedAlpha)
                    BasicText(
                        text = lexeme.source.value,
                        style = bodyStyle.merge(
                            TextStyle(
                                color = labelColor,
                                fontWeight = verseNumberSpanStyle.fontWeight,
                                fontSize = verseNumberSpanStyle.fontSize,
                            ),
                        ),
                    )
                }
                // Only hidden words and titles are masked. This branch comes after spaces and
                // labels, so a hidden label still shows.
                lexeme.visibility == LexemeVisibility.HIDDEN &&
                    (lexeme.source.type == LexemeType.WORD || lexeme.source.type == LexemeType.TITLE) -> {
                    if (blurHiddenWords) {
                        // Render the actual word blurred instead of an underline slot, keeping the
                        // focus highlight.
                        val blurredStyle = bodyStyle.merge(
                            TextStyle(
                                color = baseColor,
                                background = if (lexeme.isFocused) FocusHighlightColor else Color.Transparent,
                            ),
                        )
                        MemorizeBlurredWord(
                            lexeme.source.value,
                            blurredStyle,
                            HiddenWordBlurRadius,
                            modifier = Modifier.pointerInput(textVersion, paragraphIndex, index) {
                                detectTapGestures(
                                    onLongPress = { currentOnParagraphLongClick(paragraphIndex) },
                                    onTap = { currentOnLexemeClick(paragraphIndex, index) },
                                )
                            },
                        )
                    } else {
                        // The slot width prefers the width recorded while the word was visible.
                        // For example, a word last shown at 84 px keeps an 84 px slot, which is 42
                        // dp at density 2. With no recorded width, the word is measured on one
                        // unwrapped line in body style.
                        val widthPx = shownWordWidthsPx[index]
                            ?: run {
                                val shownHidden = lexeme.source.value
                                textMeasurer.measure(
                                    AnnotatedString(shownHidden),
                                    bodyStyle.merge(
                                        TextStyle(
                                            color = bodyColor,
                                            fontSize = bodyStyle.fontSize,
                                        ),
                                    ),
                                    softWrap = false,
                                    maxLines = 1,
                                ).size.width.toFloat()
                            }
                        val widthDp = with(density) { widthPx.toDp() }
                        // These lambdas are created anew on each recomposition. HiddenWordChip
                        // reads them through rememberUpdatedState, so its handler, which never
                        // restarts, still calls the latest ones.
                        HiddenWordChip(
                            widthDp = widthDp,
                            heightDp = lineHeightDp,
                            underlineColor = bodyColor,
                            isFocused = lexeme.isFocused,
                            onClick = { onLexemeClick(paragraphIndex, index) },
                            onLongClick = { onParagraphLongClick(paragraphIndex) },
                        )
                    }
                }
                else -> {
                    // Visible words, titles and any other lexeme types reaching here get the
                    // computed color and the focus background. Titles have the alpha of that color
                    // set to 0.7.
                    val lexemeStyle = bodyStyle.merge(
                        TextStyle(
                            color = if (lexeme.source.type == LexemeType.TITLE) baseColor.copy(alpha = 0.7f) else baseColor,
                            background = if (lexeme.isFocused) FocusHighlightColor else Color.Transparent,
                        ),
                    )
                    BasicText(
                        text = lexeme.source.value,
                        modifier = Modifier
                            .onSizeChanged { size ->
                                if (lexeme.source.type == LexemeType.WORD || lexeme.source.type == LexemeType.TITLE) {
                                    // Only words and titles are recorded, since only those can
                                    // become slots. The map is keyed by lexeme index, is kept per
                                    // paragraph index, and each new layout of the visible word
                                    // overwrites the value.
                                    shownWordWidthsPx[index] = size.width.toFloat()
                                }
                            }
                            .pointerInput(textVersion, paragraphIndex, index) {
                                detectTapGestures(
                                    onLongPress = { currentOnParagraphLongClick(paragraphIndex) },
                                    onTap = { currentOnLexemeClick(paragraphIndex, index) },
                                )
                            },
                        style = lexemeStyle,
                    )
                }
            }
        }
    }
}

/**
 * A hidden-word slot: a box of the given size with an underline along its bottom edge,
 * highlighted when focused.
 */
@Composable
private fun HiddenWordChip(
    widthDp: Dp,
    heightDp: Dp,
    underlineColor: Color,
    isFocused: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val density = LocalDensity.current
    // Converted to pixels with the current density on each composition.
    val underlineStrokePx = with(density) { HiddenWordUnderlineStroke.toPx() }
    // The tap handler below is never restarted, so it reads the latest callbacks through these.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    Box(
        modifier = Modifier
            .width(widthDp)
            .height(heightDp)
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { currentOnClick() },
                    onLongPress = { currentOnLongClick() },
                )
            }
            .drawBehind {
                // The focused slot gets the same background highlight as focused visible words.
                if (isFocused) {
                    drawRect(FocusHighlightColor)
                }
                // The line is centered half a stroke above the bottom, so the whole stroke stays
                // inside the box. For example, 2 dp at density 3 is a 6 px stroke centered 3 px
                // above the bottom edge.
                val underlineY = size.height - underlineStrokePx / 2f
                drawLine(
                    color = underlineColor,
                    start = Offset(0f, underlineY),
                    end = Offset(size.width, underlineY),
                    strokeWidth = underlineStrokePx,
                    cap = StrokeCap.Butt,
                )
            },
    )
}

/**
 * Lays out a whole paragraph as one BasicText, so it wraps like ordinary text. Hidden lexemes keep
 * their width by staying in the string, and taps are resolved to a lexeme through the layout
 * result and the per-lexeme annotations.
 */
@Composable
private fun AnnotatedExerciseParagraph(
    paragraph: ParagraphState,
    paragraphIndex: Int,
    textVersion: Int,
    bodyStyle: TextStyle,
    bodyColor: Color,
    verseNumberSpanStyle: SpanStyle,
    dimPartialRecognition: Boolean,
    onLexemeClick: (Int, Int) -> Unit,
    onParagraphLongClick: (Int) -> Unit,
) {
    // Every input the string reads is among the remember keys, so the string is rebuilt whenever
    // the version, paragraph index, paragraph state, colors or dimming flag change.
    val annotatedText = remember(textVersion, paragraphIndex, paragraph, bodyColor, verseNumberSpanStyle, dimPartialRecognition) {
        buildAnnotatedString {
            paragraph.lexemeStates.forEachIndexed { index, lexeme ->
                pushStringAnnotation(LexemeTag, index.toString())
                val baseColor = when {
                    !paragraph.isSelected -> bodyColor.copy(alpha = UnselectedAlpha)
                    lexeme.mistakeCount >= 3 -> ThirdMistakeColor
                    lexeme.mistakeCount == 2 -> SecondMistakeColor
                    lexeme.mistakeCount == 1 -> FirstMistakeColor
                    dimPartialRecognition && lexeme.visibility == LexemeVisibility.VISIBLE && !lexeme.isConfidentlyRecognized() ->
                        bodyColor.copy(alpha = 0.5f)
                    else -> bodyColor
                }
                when {
                    lexeme.source.type == LexemeType.LABEL -> {
                        // Verse-number label: the verse-number span style, dimmed with the rest of an
                        // unselected paragraph.
                        val labelColor = if (paragraph.isSelected) bodyColor else bodyColor.copy(alpha = UnselectedAlpha)
                        withStyle(verseNumberSpanStyle.copy(color = labelColor)) {
                            append(lexeme.source.value)
                        }
                    }
                    // Checked after LABEL, so a hidden verse-number label is still drawn. Hidden
                    // lexemes ignore the mistake and recognition colors entirely.
                    lexeme.visibility == LexemeVisibility.HIDDEN -> appendHiddenLexeme(
                        value = lexeme.source.value,
                        type = lexeme.source.type,
                        isFocused = lexeme.isFocused,
                    )
                    else -> {
                        val style = SpanStyle(
                            color = if (lexeme.source.type == LexemeType.TITLE) baseColor.copy(alpha = 0.7f) else baseColor,
                            background = if (lexeme.isFocused) FocusHighlightColor else Color.Transparent,
                        )
                        withStyle(style) {
                            append(lexeme.source.value)
                        }
                    }
                }
                // Closes the annotation opened for this lexeme, after withStyle has closed its own
                // span. Each annotation then covers only its own lexeme; without this pop, every
                // earlier annotation would stay open to the end of the string.
                pop()
            }
        }
    }

    // Reset to null when the version or paragraph changes. A tap that arrives before the new text
    // is laid out is then ignored rather than resolved against the old layout.
    var layoutResult by remember(textVersion, paragraphIndex) { mutableStateOf<TextLayoutResult?>(null) }
    // The tap handlers below restart only on a new text version or paragraph, so they read the
    // latest callbacks through these.
    val currentOnLexemeClick by rememberUpdatedState(onLexemeClick)
    val currentOnParagraphLongClick by rememberUpdatedState(onParagraphLongClick)
    val paragraphModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = UiDimensions.spaceXs)

    BasicText(
        text = annotatedText,
        modifier = paragraphModifier
            .pointerInput(textVersion, paragraphIndex) {
                detectTapGestures(
                    onLongPress = { currentOnParagraphLongClick(paragraphIndex) },
                    onTap = { offset ->
                        val result = layoutResult ?: return@detectTapGestures
                        val lexemeIndex = annotatedText.lexemeIndexAt(result.getOffsetForPosition(offset))
                        if (lexemeIndex != null) currentOnLexemeClick(paragraphIndex, lexemeIndex)
                    },
                )
            },
        style = bodyStyle,
        onTextLayout = { layoutResult = it },
    )
}

/**
 * Appends a hidden lexeme at its full length, so the layout and annotation offsets match the
 * visible text. The transparent color hides the glyphs while the focus background can still mark
 * the lexeme.
 */
private fun androidx.compose.ui.text.AnnotatedString.Builder.appendHiddenLexeme(
    value: String,
    type: LexemeType,
    isFocused: Boolean,
) {
    val style = SpanStyle(
        color = Color.Transparent,
        background = if (isFocused) FocusHighlightColor else Color.Transparent,
    )
    when (type) {
        // Spaces are appended unstyled, so a hidden space never gets the focus background.
        LexemeType.SPACE -> append(value)
        // Hidden text keeps its place in the layout but is drawn transparent.
        else -> withStyle(style) { append(value) }
    }
}

/**
 * Returns the lexeme index annotated at the given character offset, or null when there is none.
 */
private fun androidx.compose.ui.text.AnnotatedString.lexemeIndexAt(offset: Int): Int? {
    // With start and end both at the offset, the query asks for annotations at that single
    // position. The item is the index string written in AnnotatedExerciseParagraph, and an item
    // that is not a number yields null.
    return getStringAnnotations(tag = LexemeTag, start = offset, end = offset)
        .firstOrNull()
        ?.item
        ?.toIntOrNull()
}

/**
 * Colors for lexemes with 1, 2, and 3 or more mistakes, checked in that order by both layouts only
 * when the paragraph is selected.
 */
private val FirstMistakeColor = Color(0xFFC09000)
private val SecondMistakeColor = Color(0xFFFFA000)
private val ThirdMistakeColor = Color(0xFFFF4000)
/**
 * Translucent background for the focused lexeme, used alike on visible words, blurred words,
 * underline slots and transparent hidden text.
 */
private val FocusHighlightColor = Color(0x334080FF)
