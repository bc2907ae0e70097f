/*
 * Holds the program-editing screen state and builds a MemorizeProgram from it, clamping each value
 * into range first.
 */
package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.MemorizeProgram

data class MemorizeManageProgramState(
    val isEditMode: Boolean,
    val versesCount: Int,
    val versesPerDay: Int,
    val dailyCompletionGoals: Map<ExerciseType, Int>,
    val saveChangesVisible: Boolean = false,
    val isLoading: Boolean = false,
) {
    fun builtProgram(): MemorizeProgram {
        val total = versesCount.coerceAtLeast(1)
        // Per-day stays within 1..total; for example versesCount 0 and versesPerDay 5 give total 1
        // and perDay 1.
        val perDay = versesPerDay.coerceIn(1, total)
        // Every exercise type gets a goal in 0..10; missing ones default to 0
        val goals = ExerciseType.entries.associateWith { type ->
            (dailyCompletionGoals[type] ?: 0).coerceIn(0, 10)
        }

        // Arguments are positional as per-day, total, goals; both first values are Int, so their
        // order must match the constructor's.
        return MemorizeProgram(
            perDay,
            total,
            goals,
        )
    }
}
