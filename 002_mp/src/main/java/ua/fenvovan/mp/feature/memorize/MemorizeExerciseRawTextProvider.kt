package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.exercise.RawMemorizeText

/**
 * Loads the raw passage text the exercise engine operates on.
 */
interface MemorizeExerciseRawTextProvider {
    /**
     * Suspends, so call it from a coroutine; title may be null.
     */
    suspend fun load(passage: MemorizePassage, title: String?): RawMemorizeText
}
