/*
 * Pixel span of one underline, with its type index and ARGB color.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class MarkupUnderlineSegment(
  val leftPx: Float,
  val rightPx: Float,
  val underlineTypeIndex: Int,
  val colorArgb: Long,
)
