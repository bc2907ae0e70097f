package ua.fenvovan.mp.domain.note.html

import kotlin.math.round

/**
 * Immutable run style; every field at its default value equals Default, which isDefault checks.
 */
data class NoteInlineStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    val colorArgb: Int? = null,
    val backgroundArgb: Int? = null,
    val href: String? = null,
    val fontFamily: String? = null,
    val fontSizePx: Int? = null,
    /**
     * Typographic placement, mutually exclusive: applying one in [merge]
     * clears the other.
     */
    val superscript: Boolean = false,
    val subscript: Boolean = false,
) {
    val isDefault: Boolean
        get() = !bold && !italic && !underline && !strikethrough && colorArgb == null &&
            backgroundArgb == null && href == null && fontFamily == null && fontSizePx == null &&
            !superscript && !subscript

    /**
     * Flags combine by OR, so an overlay can add but never remove them; nullable fields take the
     * overlay value only when it is non-null.
     */
    fun merge(overlay: NoteInlineStyle): NoteInlineStyle = NoteInlineStyle(
        bold = bold || overlay.bold,
        italic = italic || overlay.italic,
        underline = underline || overlay.underline,
        strikethrough = strikethrough || overlay.strikethrough,
        colorArgb = overlay.colorArgb ?: colorArgb,
        backgroundArgb = overlay.backgroundArgb ?: backgroundArgb,
        href = overlay.href ?: href,
        fontFamily = overlay.fontFamily ?: fontFamily,
        fontSizePx = overlay.fontSizePx ?: fontSizePx,
        // The two placements are mutually exclusive: applying one replaces the other.
        superscript = when {
            overlay.superscript -> true
            overlay.subscript -> false
            else -> superscript && !overlay.subscript
        },
        subscript = when {
            overlay.subscript -> true
            overlay.superscript -> false
            else -> subscript && !overlay.superscript
        },
    )

    /** Returns the shared style with no attributes set. */
    fun cleared(): NoteInlineStyle =
        Default

    companion object {
        val Default: NoteInlineStyle = NoteInlineStyle()

        /**
         * Scale factors for HTML `size` values 1..7, relative to the base font size.
         */
        private val FONT_SIZE_LADDER = floatArrayOf(0.63f, 0.82f, 1.0f, 1.13f, 1.5f, 2.0f, 3.0f)

        /**
         * Maps an HTML `font size` attribute (1..7, absolute) to a size scaled from
         * [baseFontSizeDp]. Values outside 1..7 are clamped; the result is at least 1.
         */
        fun fontSizeFromHtmlAbsolute(size: Int, baseFontSizeDp: Float): Int {
            // Size is 1-based, hence the minus one; 9 clamps to 7, so a 16 base gives 48.
            val relative = FONT_SIZE_LADDER[size.coerceIn(1, 7) - 1]
            // The floor keeps tiny bases from producing zero, e.g. 1 times 0.63 rounds to 1; 16
            // times 0.82 gives 13.
            return round(baseFontSizeDp * relative).toInt().coerceAtLeast(1)
        }
    }
}
