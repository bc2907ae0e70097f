package ua.fenvovan.mp.common.text

/**
 * A run of plain text from HTML with one inline style, and the link it sits in, if any.
 */
data class HtmlHyperlinkPlainSegment(
    val text: String,
    val href: String? = null,
    /** True for a user-defined cross-reference link. */
    val userDefined: Boolean = false,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    /** Text colour as `0xAARRGGBB`, or null for the default. */
    val color: Int? = null,
    /** Highlight colour as `0xAARRGGBB`, or null for none. */
    val background: Int? = null,
    val baseline: HtmlInlineStyle.Baseline = HtmlInlineStyle.Baseline.NORMAL,
    /** Inside `<small>`. */
    val smaller: Boolean = false,
    val fontFamily: String? = null,
    val fontSizeEm: Float? = null,
)
