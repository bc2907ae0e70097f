package ua.fenvovan.mp.domain.memorize

/**
 * One completed exercise on a specific date.
 */
data class ExerciseCompletion(
    val passageId: String,
    val exerciseType: ExerciseType,
    val date: String,
)
