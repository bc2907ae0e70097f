package ua.fenvovan.mp.feature.bible.rendering

/**
 * Y-extent of the reading-plan highlight as painted.
 *
 * @property topPx start of the painted range in px.
 * @property bottomPx end of the painted range in px.
 * @property endChapter chapter holding the range end verse.
 * @property endVerse range end verse.
 * @property postEndChapter chapter after the range end.
 * @property postEndObserved whether the post-end position was observed.
 */
data class ReadingPlanHighlightExtent(
  val topPx: Int,
  val bottomPx: Int,
  val endChapter: Int,
  val endVerse: Int,
  val postEndChapter: Int,
  val postEndObserved: Boolean = false,
) {
  companion object {
    /**
     * bottomPx is 0 here, which the scroll tracker reads as the highlight not being painted.
     */
    val EMPTY = ReadingPlanHighlightExtent(0, 0, 0, 0, 0, false)
  }
}
