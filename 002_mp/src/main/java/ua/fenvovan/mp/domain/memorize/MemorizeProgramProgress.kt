/*
 * Holds a day-based progress snapshot, and its helpers decide day navigation from completion,
 * which requires nonzero progress that equals the total.
 */
package ua.fenvovan.mp.domain.memorize

import kotlin.ranges.coerceAtLeast

data class MemorizeProgramProgress(
    val totalDays: Int,
    val currentDay: Int,
    val totalProgress: Int,
    val currentProgress: Int,
    val dailyCompletionStats: Map<ExerciseType, DailyCompletionStats>
) {
    data class DailyCompletionStats(
        val expected: Int,
        val completed: Int
    )

    fun isCompleted(): Boolean = currentProgress != 0 && currentProgress == totalProgress
    fun isDayBackEnabled(): Boolean = currentDay > 1 || totalDays == 1 && isCompleted()
    fun isDayForwardEnabled(): Boolean = !isCompleted()

    /**
     * Once completed, going back lands on the last day; otherwise it steps back one day but never
     * below day 1.
     */
    fun dayAfterBack(): Int =
        if (isCompleted()) totalDays
        else (currentDay - 1).coerceAtLeast(1)

    fun dayAfterForward(): Int = currentDay + 1
}
