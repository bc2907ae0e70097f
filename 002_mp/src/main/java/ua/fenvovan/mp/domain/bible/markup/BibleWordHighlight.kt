/*
 * Stores one coded Int, and the color index, underline type and underline flag are all derived
 * from it through BibleMarkupCoding.
 */
package ua.fenvovan.mp.domain.bible.markup

data class BibleWordHighlight(
    val colorIndexValue: Int,
) {
    val colorIndex: Int
        get() = BibleMarkupCoding.colorIndexOf(colorIndexValue)

    val underlineTypeIndexPlusOne: Int
        get() = BibleMarkupCoding.underlineTypeIndexPlusOneOf(colorIndexValue)

    val isUnderline: Boolean
        get() = underlineTypeIndexPlusOne > 0
}
