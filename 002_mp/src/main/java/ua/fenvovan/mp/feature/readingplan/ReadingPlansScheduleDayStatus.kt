/*
 * Status of a schedule day; only COMPLETED makes isCompleted true.
 */
package ua.fenvovan.mp.feature.readingplan

enum class ReadingPlansScheduleDayStatus {
    SKIPPED,
    COMPLETED,
    INCOMPLETE,
}
