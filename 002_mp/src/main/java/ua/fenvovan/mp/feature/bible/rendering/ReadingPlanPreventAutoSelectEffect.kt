/*
 * Makes one call to the tracker's preventAutoSelectionOfNext and does nothing else.
 */
package ua.fenvovan.mp.feature.bible.rendering

internal suspend fun readingPlanPreventAutoSelectEffect(readingPlanTracker: ReadingPlanBibleScrollTracker) {
    readingPlanTracker.preventAutoSelectionOfNext()
}
