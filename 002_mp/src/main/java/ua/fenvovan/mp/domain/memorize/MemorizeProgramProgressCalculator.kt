/*
 * Turns stored exercise completions into a MemorizeProgramProgress by replaying them date by date.
 * Rows are grouped per date and counted per exercise type, with each count capped at the program's
 * goal for that type. These counts accumulate into the current program day until every goal is
 * met. A met day then advances unless it is the last program day or today. The day left open
 * yields the current progress and the per-type stats returned for it.
 */
package ua.fenvovan.mp.domain.memorize

class MemorizeProgramProgressCalculator {

    // Computes automatic program progress in days from stored completion rows and the goals captured on the program.
    fun calculate(
        program: MemorizeProgram,
        completions: List<ExerciseCompletion>,
        todayUtcDate: String
    ): MemorizeProgramProgress? {
        val expectedDays = program.expectedDays()
        // A program with no expected days gets no progress object at all.
        if (expectedDays <= 0) {
            return null
        }

        val totalProgress = expectedDays * program.dailyGoalSum()

        val dailyStatistics = completions
            .sortedBy { it.date }
            .groupBy { it.date }
            .map { (date, rows) ->
                DailyStatistics(
                    date = date,
                    completions = rows
                        .groupingBy { it.exerciseType }
                        .eachCount()
                        .mapValues { (exerciseType, count) -> count.coerceAtMost(program.goalFor(exerciseType)) }
                )
            }

        var currentDay = 1
        val currentDailyProgress = linkedMapOf<ExerciseType, Int>()
        // Several dates can feed one program day, because progress resets only when a day's goals
        // are met; on the date that completes a day, the surplus beyond the goals is dropped.
        for (dailyStats in dailyStatistics) {
            dailyStats.completions.forEach { (exerciseType, countByDay) ->
                currentDailyProgress[exerciseType] =
                    ((currentDailyProgress[exerciseType] ?: 0) + countByDay)
                        .coerceAtMost(program.goalFor(exerciseType))
            }
            if (isDayComplete(currentDailyProgress, program)) {
                // Stop on the last program day or on today's date, keeping that day's progress
                if (currentDay == expectedDays || todayUtcDate == dailyStats.date) {
                    break
                }
                currentDay++
                currentDailyProgress.clear()
            }
        }

        // Example: with dailyGoalSum 5, currentDay 3 and 2 completions so far today, progress is
        // 2*5+2 = 12.
        val currentProgress = ((currentDay - 1) * program.dailyGoalSum()) +
            currentDailyProgress.values.sum()

        return MemorizeProgramProgress(
            totalDays = expectedDays,
            currentDay = currentDay,
            totalProgress = totalProgress,
            currentProgress = currentProgress,
            dailyCompletionStats = currentDailyProgress.toDailyCompletionStats(program)
        )
    }

    private fun isDayComplete(
        dailyProgress: Map<ExerciseType, Int>,
        program: MemorizeProgram
    ): Boolean {
        // A goal of zero is always met, so an exercise type with no completions never blocks such
        // a day; an empty goals map makes every day complete.
        return program.dailyCompletionGoals.all { (exerciseType, goal) ->
            (dailyProgress[exerciseType] ?: 0) >= goal
        }
    }

    private fun Map<ExerciseType, Int>.toDailyCompletionStats(
        program: MemorizeProgram
    ): Map<ExerciseType, MemorizeProgramProgress.DailyCompletionStats> {
        val stats = linkedMapOf<ExerciseType, MemorizeProgramProgress.DailyCompletionStats>()
        forEach { (exerciseType, completed) ->
            stats[exerciseType] = MemorizeProgramProgress.DailyCompletionStats(
                expected = program.goalFor(exerciseType),
                completed = completed
            )
        }
        // Adds zero-completion entries for goals not yet touched in the current day, skipping zero
        // goals so they do not appear.
        program.dailyCompletionGoals.forEach { (exerciseType, goal) ->
            if (goal > 0 && !stats.containsKey(exerciseType)) {
                stats[exerciseType] = MemorizeProgramProgress.DailyCompletionStats(
                    expected = goal,
                    completed = 0
                )
            }
        }
        return stats
    }

    private data class DailyStatistics(
        val date: String,
        val completions: Map<ExerciseType, Int>
    )
}
