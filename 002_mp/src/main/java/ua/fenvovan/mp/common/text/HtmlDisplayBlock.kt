package ua.fenvovan.mp.common.text

/**
 * One block of HTML laid out for display: a run of text segments, or an embedded image.
 */
sealed interface HtmlDisplayBlock {
    data class Text(val segments: List<HtmlHyperlinkPlainSegment>) : HtmlDisplayBlock

    /**
     * [src] is a base64 `data:image/...` URI; [marker] is a pin to draw on the image.
     */
    data class Image(
        val src: String,
        val marker: HtmlImageMarker? = null,
    ) : HtmlDisplayBlock
}
