package ua.fenvovan.mp.domain.module.bundle

/**
 * A bundle's referenced files that are still in use, grouped by category.
 */
data class StillUsedFileCategories(
    val fonts: List<String> = emptyList(),
    val themes: List<String> = emptyList(),
    val others: List<String> = emptyList()
) {
    /**
     * When true, formattedList returns an empty string.
     */
    val isEmpty: Boolean get() = fonts.isEmpty() && themes.isEmpty() && others.isEmpty()

    /** Lists each non-empty category under its label, with a blank line between sections. */
    fun formattedList(fontsLabel: String, themesLabel: String, othersLabel: String): String =
        buildString {
            appendSection(fontsLabel, fonts)
            appendSection(themesLabel, themes)
            appendSection(othersLabel, others)
        }

    private fun StringBuilder.appendSection(label: String, items: List<String>) {
        if (items.isEmpty()) return
        // The separator goes only between sections, so the result never starts with blank lines
        // and skipped categories leave no gap.
        if (isNotEmpty()) append("\n\n")
        append(label).append('\n').append(items.joinToString("\n"))
    }
}
