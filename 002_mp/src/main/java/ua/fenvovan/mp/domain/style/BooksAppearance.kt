package ua.fenvovan.mp.domain.style

/**
 * Book group coloring settings controlling how Bible book names are displayed.
 *
 * See [BookColoringStrategy] for the coloring modes.
 *
 * @param bookGroupColorsEnabled Whether book group colors are enabled globally.
 * @param coloring Which coloring strategy to apply to books.
 * @param groupForegroundColors Foreground colors per book group.
 */
data class BooksAppearance(
    val bookGroupColorsEnabled: Boolean = true,
    val coloring: BookColoringStrategy = BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY,
    val groupForegroundColors: Map<BibleBookGroup, DayNightColor> =
        Material1BookGroupColors.foregroundColors,
) {
    /**
     * A group missing from the map gets the Material 1 default; getValue throws if that map lacks
     * it too.
     */
    fun foregroundForGroup(group: BibleBookGroup): DayNightColor =
        groupForegroundColors[group] ?: Material1BookGroupColors.foregroundColors.getValue(group)

    /**
     * Returns a new instance with the entry added or replaced; this one is left unchanged.
     */
    fun withGroupForegroundColor(group: BibleBookGroup, color: DayNightColor): BooksAppearance =
        copy(
            groupForegroundColors = groupForegroundColors + (group to color),
        )
}
