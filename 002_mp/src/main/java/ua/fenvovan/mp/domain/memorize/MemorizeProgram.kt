/*
 * Holds a daily memorization plan: verses per day, total verses, and the wanted daily completions
 * per exercise type. It derives the plan length in days. It can also build completions that move
 * progress to a chosen day, dated backwards from today.
 */
package ua.fenvovan.mp.domain.memorize

import kotlin.math.ceil
import ua.fenvovan.mp.common.time.IsoCalendarDates

data class MemorizeProgram(
    val versesPerDay: Int,
    val totalNumberOfVerses: Int,
    val dailyCompletionGoals: Map<ExerciseType, Int> = defaultDailyCompletionGoals(),
) {
    /**
     * Types absent from the map have a goal of 0.
     */
    fun goalFor(type: ExerciseType): Int = dailyCompletionGoals[type] ?: 0

    fun dailyGoalSum(): Int = dailyCompletionGoals.values.sum()

    fun expectedDays(): Int =
        if (versesPerDay <= 0 || totalNumberOfVerses <= 0) {
            0
        } else {
            // Rounds up, so 10 verses at 3 per day gives ceil(3.33) = 4 days.
            ceil(totalNumberOfVerses.toDouble() / versesPerDay.toDouble()).toInt()
        }

    /**
     * Synthetic completions of the full daily goals for each day before targetDay, most recent day first.
     * If targetDay is expectedDays() + 1, the daily goals are also completed on today.
     */
    fun completionsToReachDay(
        passageId: String,
        targetDay: Int,
        todayUtcDate: String,
    ): List<ExerciseCompletion> {
        val days = expectedDays()
        if (days <= 0) return emptyList()
        // Clamped to 1..days+1. With 4 days, targetDay 9 becomes 5 and 0 becomes 1.
        val desired = targetDay.coerceAtMost(days + 1).coerceAtLeast(1)
        val result = mutableListOf<ExerciseCompletion>()
        // For desired 5 this fills the four previous days; for desired 1 it adds nothing. With the
        // default goals, each day adds 3 completions.
        for (daysAgo in 1 until desired) {
            val date = IsoCalendarDates.addDays(todayUtcDate, -daysAgo)
            appendFullDayGoals(result, passageId, date)
        }
        // Only the clamped value days+1 also fills today, marking the last day done.
        if (desired > days) {
            appendFullDayGoals(result, passageId, todayUtcDate)
        }
        return result
    }

    private fun appendFullDayGoals(
        into: MutableList<ExerciseCompletion>,
        passageId: String,
        date: String,
    ) {
        dailyCompletionGoals.forEach { (type, goal) ->
            repeat(goal.coerceAtLeast(0)) {
                into +=
                    ExerciseCompletion(
                        passageId = passageId,
                        exerciseType = type,
                        date = date,
                    )
            }
        }
    }

    companion object {
        const val MAX_DAILY_EXERCISE_GOAL: Int = 10

        /**
         * Recitation is off by default, so a default day needs three completions.
         */
        fun defaultDailyCompletionGoals(): Map<ExerciseType, Int> =
            mapOf(
                ExerciseType.WORD_HIDING to 1,
                ExerciseType.TEXT_ORDERING to 1,
                ExerciseType.FIRST_LETTER to 1,
                ExerciseType.RECITATION to 0,
            )
    }
}
