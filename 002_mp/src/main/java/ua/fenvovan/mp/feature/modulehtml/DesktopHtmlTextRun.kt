/*
 * Describes one run of plain text covering the half-open range from plainStart to plainStart +
 * plainLength, with its segments, and chooses line-height trimming from its paragraph-gap flags.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.ui.text.style.LineHeightStyle
import ua.fenvovan.mp.common.text.HtmlHyperlinkPlainSegment

internal data class DesktopHtmlTextRun(
    val index: Int,
    val plainStart: Int,
    val plainLength: Int,
    val blockIndex: Int = 0,
    val segments: List<HtmlHyperlinkPlainSegment> = emptyList(),
    val paragraphGapBefore: Boolean = false,
    val paragraphGapAfter: Boolean = false,
) {
    fun containsPlainOffset(offset: Int): Boolean = offset >= plainStart && offset < plainStart + plainLength

    fun lineHeightStyle(): LineHeightStyle =
        LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Proportional,
            trim =
                when {
                    paragraphGapBefore && paragraphGapAfter -> LineHeightStyle.Trim.None
                    paragraphGapBefore -> LineHeightStyle.Trim.LastLineBottom
                    paragraphGapAfter -> LineHeightStyle.Trim.FirstLineTop
                    else -> LineHeightStyle.Trim.Both
                },
        )
}
