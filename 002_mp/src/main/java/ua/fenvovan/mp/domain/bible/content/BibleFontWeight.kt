package ua.fenvovan.mp.domain.bible.content

/**
 * The weight of the font.
 */
enum class BibleFontWeight {
    /**
     * Declared from lightest to heaviest, so ordinal order follows weight.
     */
    NORMAL, MEDIUM, SEMI_BOLD, BOLD
}
