/*
 * Holds the Material1 colors for each Bible book group in two forms: plain day hex strings, and
 * day/night pairs that are passed on to a books appearance. Both maps key the same eleven groups.
 * The first value of each pair repeats that group's hex in canonicalDayHex, so a color edit
 * belongs in both maps to keep them agreeing.
 */
package ua.fenvovan.mp.domain.style

/**
 * Canonical book-group palette for the Material1 family.
 */
object Material1BookGroupColors {
    val canonicalDayHex: Map<BibleBookGroup, String> = mapOf(
        BibleBookGroup.PENTATEUCH to "#0022bc",
        BibleBookGroup.HISTORICAL_BOOKS to "#ad5e32",
        BibleBookGroup.POETIC_BOOKS to "#0d976c",
        BibleBookGroup.MAJOR_PROPHETS to "#a5258f",
        BibleBookGroup.MINOR_PROPHETS to "#7d775a",
        BibleBookGroup.GOSPELS to "#d7620e",
        BibleBookGroup.ACTS to "#5f06af",
        BibleBookGroup.EPISTLES_BY_PAUL to "#0685af",
        BibleBookGroup.GENERAL_EPISTLES to "#3da70a",
        BibleBookGroup.REVELATION to "#df4111",
        BibleBookGroup.NON_CANONICAL to "#393939"
    )

    /**
     * Within this object only this map reaches booksAppearance, and canonicalDayHex is not read
     * here.
     */
    val foregroundColors: Map<BibleBookGroup, DayNightColor> = mapOf(
        BibleBookGroup.PENTATEUCH to DayNightColor("#0022bc", "#8d91b6"),
        BibleBookGroup.HISTORICAL_BOOKS to DayNightColor("#ad5e32", "#ae8c7c"),
        BibleBookGroup.POETIC_BOOKS to DayNightColor("#0d976c", "#809a8c"),
        BibleBookGroup.MAJOR_PROPHETS to DayNightColor("#a5258f", "#ac819d"),
        BibleBookGroup.MINOR_PROPHETS to DayNightColor("#7d775a", "#c1bbaa"),
        BibleBookGroup.GOSPELS to DayNightColor("#d7620e", "#d6a388"),
        BibleBookGroup.ACTS to DayNightColor("#5f06af", "#ac99c1"),
        BibleBookGroup.EPISTLES_BY_PAUL to DayNightColor("#0685af", "#a2b6c3"),
        BibleBookGroup.GENERAL_EPISTLES to DayNightColor("#3da70a", "#8daa7d"),
        BibleBookGroup.REVELATION to DayNightColor("#df4111", "#dd9885"),
        BibleBookGroup.NON_CANONICAL to DayNightColor("#393939", "#b9b9b9")
    )

    /**
     * Builds a new BooksAppearance on each call, with group coloring on,
     * FROM_STYLE_FOREGROUND_ONLY as the strategy and foregroundColors as the group colors.
     */
    fun booksAppearance(): BooksAppearance = BooksAppearance(
        bookGroupColorsEnabled = true,
        coloring = BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY,
        groupForegroundColors = foregroundColors
    )
}
