package ua.fenvovan.mp.feature.bible.balloon

/**
 * Pure predicate for the balloon's maximize button visibility, kept off the
 * composable so it stays unit-testable.
 *
 * The button is shown when the balloon is expanded to the host, or when its
 * content overflows.
 */
internal object BalloonMaximize {
    /**
     * True if either flag is set; false only when neither is.
     */
    fun shouldShowButton(
        expandedToHost: Boolean,
        contentOverflows: Boolean,
    ): Boolean = expandedToHost || contentOverflows
}
