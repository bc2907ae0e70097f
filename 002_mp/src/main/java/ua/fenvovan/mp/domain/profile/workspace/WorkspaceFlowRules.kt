/*
 * Holds the wrap and first-line limits for a workspace flow and works out their usable values,
 * clamping each count into its allowed range and keeping the first-line limit no larger than the
 * wrap count while wrapping is on.
 */
package ua.fenvovan.mp.domain.profile.workspace

data class WorkspaceFlowRules(
    val wrapEnabled: Boolean = true,
    val wrapAfter: Int = DEFAULT_WRAP_AFTER,
    val firstLineMaxEnabled: Boolean = false,
    val firstLineMax: Int = DEFAULT_FIRST_LINE_MAX,
    val typeGrouping: WorkspaceTypeGrouping = WorkspaceTypeGrouping.MIXED,
) {
    /**
     * This is null when wrapping is off; otherwise a wrapAfter of 12 becomes 9 and 0 becomes 2.
     */
    val effectiveWrapAfter: Int?
        get() = wrapAfter.coerceIn(MIN_WRAP_AFTER, MAX_COUNT).takeIf { wrapEnabled }

    val effectiveFirstLineMax: Int?
        get() {
            if (!firstLineMaxEnabled) {
                return null
            }
            val boundedFirstLineMax = firstLineMax.coerceIn(MIN_FIRST_LINE_MAX, MAX_COUNT)
            // With wrapping on, a firstLineMax of 7 and a wrapAfter of 3 give 3; with wrapping
            // off, the clamped value is used as is.
            return effectiveWrapAfter?.let { wrapAfter ->
                minOf(boundedFirstLineMax, wrapAfter)
            } ?: boundedFirstLineMax
        }

    /**
     * Stores the clamped values whatever the enabled flags are.
     */
    fun normalized(): WorkspaceFlowRules {
        val boundedWrapAfter = wrapAfter.coerceIn(MIN_WRAP_AFTER, MAX_COUNT)
        val boundedFirstLineMax = firstLineMax.coerceIn(MIN_FIRST_LINE_MAX, MAX_COUNT)
        return copy(
            wrapAfter = boundedWrapAfter,
            firstLineMax = if (wrapEnabled) {
                minOf(boundedFirstLineMax, boundedWrapAfter)
            } else {
                boundedFirstLineMax
            },
        )
    }

    companion object {
        const val DEFAULT_WRAP_AFTER = 4
        const val DEFAULT_FIRST_LINE_MAX = 1
        const val MIN_WRAP_AFTER = 2
        const val MIN_FIRST_LINE_MAX = 1
        const val MAX_COUNT = 9
    }
}
