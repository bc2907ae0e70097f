/*
 * An axis-aligned box in content space; contains counts a point lying on any edge as inside.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class BibleScrollWordContentBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    fun contains(contentOffsetX: Float, contentOffsetY: Float): Boolean =
        contentOffsetX in left..right && contentOffsetY in top..bottom
}
