/*
 * Per-paint results: mark the item completed and/or select the next item.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class ReadingPlanBibleScrollSideEffects(
  val markCompleted: Boolean = false,
  val autoSelectNext: Boolean = false,
)
