/*
 * Stores a panel position as x and y percentages.
 */
package ua.fenvovan.mp.domain.profile.bible

data class FindInBibleBookPanelRelativePosition(
    val xPercent: Float,
    val yPercent: Float
) {

    companion object {

        /**
         * Clamps each axis to 0..100, so 130 becomes 100; the constructor does not clamp.
         */
        fun normalized(xPercent: Float, yPercent: Float) = FindInBibleBookPanelRelativePosition(
            xPercent.coerceIn(0f, 100f),
            yPercent.coerceIn(0f, 100f)
        )
    }
}
