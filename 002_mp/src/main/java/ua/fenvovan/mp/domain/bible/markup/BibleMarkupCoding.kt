package ua.fenvovan.mp.domain.bible.markup

/**
 * Helpers for the compound color index value of a highlight. It packs an underline type index plus one and a color
 * index into one integer: `underlineTypeIndexPlusOne * MULTIPLIER_LINE_TYPE_INDEX + colorIndex`.
 */
object BibleMarkupCoding {

    /** Separates the underline type part of a compound color index value from its color index part. */
    const val MULTIPLIER_LINE_TYPE_INDEX = 1000

    /**
     * A color index must stay below MULTIPLIER_LINE_TYPE_INDEX, or it spills into the underline
     * part when decoded.
     */
    const val HIGHLIGHT_COLOR_MAX_COUNT = 99

    const val UNDERLINE_COLOR_MAX_COUNT = 99

    /** Means "no highlight"; checked first by [BibleMarkupHighlightChanges.resolveChange]. */
    const val COLOR_INDEX_VALUE_NONE = -1

    /**
     * Packs an underline type index plus one and a color index into one compound color index value:
     * `underlineTypeIndexPlusOne * MULTIPLIER_LINE_TYPE_INDEX + colorIndex`.
     */
    fun encodeColorIndexValue(underlineTypeIndexPlusOne: Int, colorIndex: Int): Int =
        underlineTypeIndexPlusOne * MULTIPLIER_LINE_TYPE_INDEX + colorIndex

    /**
     * Example: 2005 gives color index 5; a value with no underline, such as 7, gives 7.
     */
    fun colorIndexOf(colorIndexValue: Int): Int = colorIndexValue % MULTIPLIER_LINE_TYPE_INDEX

    /**
     * Example: 2005 gives 2; 7 gives 0, meaning no underline type.
     */
    fun underlineTypeIndexPlusOneOf(colorIndexValue: Int): Int = colorIndexValue / MULTIPLIER_LINE_TYPE_INDEX
}
