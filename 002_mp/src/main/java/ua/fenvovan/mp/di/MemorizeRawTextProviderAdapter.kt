package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.exercise.MemorizeExerciseRawTextBuilder
import ua.fenvovan.mp.domain.memorize.exercise.RawMemorizeText
import ua.fenvovan.mp.feature.memorize.MemorizeExerciseRawTextProvider
import ua.fenvovan.mp.feature.memorize.exercise.MemorizeExerciseTextLoader

/**
 * Adapts the exercise text loader to the provider interface; when nothing loads, the text has no
 * paragraphs.
 */
internal class MemorizeRawTextProviderAdapter(private val loader: MemorizeExerciseTextLoader) : MemorizeExerciseRawTextProvider {
    override suspend fun load(passage: MemorizePassage, title: String?): RawMemorizeText =
        loader.loadRawText(passage, title)
            ?: MemorizeExerciseRawTextBuilder.build(verses = emptyList(), isSpaceSeparated = true, language = "")
}
