package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey

/**
 * Word-touch modes always win, verse-touch mode turns the detector off, and otherwise it is used
 * only outside action mode when individual words are selectable.
 */
internal fun dragPaintUsesWordDetector(
    actionModeActive: Boolean,
    selectWordTouches: Boolean,
    markupWordTouches: Boolean,
    selectVerseTouches: Boolean,
    selectIndividualWords: Boolean,
): Boolean =
    if (selectWordTouches || markupWordTouches) {
        true
    } else if (selectVerseTouches) {
        false
    } else {
        !actionModeActive && selectIndividualWords
    }

private fun DrawScope.drawBibleScrollLineWords(
    lineIndex: Int,
    line: BibleScrollLine,
    scrollY: Float,
    textPrepareEngine: BibleTextPrepareEngine,
    highlightColor: Color,
    contentOriginXPx: Float,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    highlightedWordKey: BibleWordKey?,
    highlightedWordKind: BibleContentWordKind?,
    highlightedScrollWordLocation: BibleScrollWordLocation?,
    drawActivationHighlight: Boolean,
    appearance: BibleTextAppearance,
    alternateAppearance: BibleTextAppearance,
) {
    // Draw word by word: the activation highlight goes behind the text, and words flagged as
    // clipped are limited to their own bounds.
    for ((wordIndex, word) in line.words.withIndex()) {
        // Empty words get neither text nor an activation highlight.
        if (word.text.isEmpty()) continue
        // Word positions are in content space; subtracting scrollY and adding the content origin
        // gives the on-canvas point.
        val wordTopLeft = Offset(
            x = contentOriginXPx + word.xPx,
            y = line.scrollY + line.wordTopPx(word) - scrollY,
        )
        if (
            drawActivationHighlight &&
            isWordActivationHighlighted(
                lineIndex = lineIndex,
                wordIndex = wordIndex,
                word = word,
                highlightedWordKey = highlightedWordKey,
                highlightedWordKind = highlightedWordKind,
                highlightedScrollWordLocation = highlightedScrollWordLocation,
            )
        ) {
            val backdropBounds = word.activationHighlightBoundsInContentSpace(
                line = line,
                horizontalPaddingPx = horizontalPaddingPx,
                verticalPaddingPx = verticalPaddingPx,
            )
            // Bounds are content-space, so only the position is shifted; the size carries over as
            // is.
            drawRect(
                color = highlightColor,
                topLeft = Offset(contentOriginXPx + backdropBounds.left, backdropBounds.top - scrollY),
                size = Size(
                    width = backdropBounds.right - backdropBounds.left,
                    height = backdropBounds.bottom - backdropBounds.top,
                ),
            )
        }
        // Shared by both branches so clipped and unclipped words paint identically.
        val paintWord = {
            textPrepareEngine.drawSingleLine(
                drawScope = this,
                text = word.text,
                appearance = BibleScrollAppearanceColors.paintTypography(
                    line,
                    word,
                    appearance,
                    alternateAppearance,
                ),
                direction = word.direction,
                x = wordTopLeft.x,
                y = wordTopLeft.y,
            )
        }
        if (word.glyphsClippedToWidth) {
            // Width and height are floored at 1px, so a word with zero size still gets a non-empty
            // clip area instead of one that hides or misplaces its glyphs.
            withTransform(transformBlock = {
                clipRect(
                    left = wordTopLeft.x,
                    top = wordTopLeft.y,
                    right = wordTopLeft.x + word.widthPx.coerceAtLeast(1f),
                    bottom = wordTopLeft.y + word.heightPx.coerceAtLeast(1f),
                )
            }) {
                paintWord()
            }
        } else {
            paintWord()
        }
    }
}
