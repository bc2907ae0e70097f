package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.bible.WordUsageStatisticsPreferences

@Serializable
data class WordUsageStatisticsPreferencesDto(
    @SerialName("book_set") val bookSet: BookSetSelectionDto? = null,
    val source: WordUsageSourceDto = WordUsageSourceDto.STRONG_NUMBERS,
    @SerialName("percentage_base") val percentageBase: WordUsagePercentageBaseDto =
        WordUsagePercentageBaseDto.ALL_OCCURRENCES,
    val top: Int = 5,
    @SerialName("normalize_word_forms") val normalizeWordForms: Boolean = true,
    @SerialName("exclude_function_words") val excludeFunctionWords: Boolean = true,
    @SerialName("show_excluded") val showExcluded: Boolean = false,
    @SerialName("exclusions_by_module") val exclusionsByModule:
        Map<String, WordUsageModuleExclusionsDto> = emptyMap(),
) {
    /**
     * Exclusions keep their module keys; only the values are converted. The final normalized()
     * call can adjust values read from storage, such as top.
     */
    fun toDomain(): WordUsageStatisticsPreferences = WordUsageStatisticsPreferences(
        bookSet = bookSet?.toDomain() ?: BookSetSelection.entireBible,
        source = source.toDomain(),
        percentageBase = percentageBase.toDomain(),
        top = top,
        normalizeWordForms = normalizeWordForms,
        excludeFunctionWords = excludeFunctionWords,
        showExcluded = showExcluded,
        exclusionsByModule = exclusionsByModule.mapValues { (_, moduleExclusions) ->
            moduleExclusions.toDomain()
        },
    ).normalized()

    companion object {
        // The input is normalized first, so the DTO stores the adjusted values rather than the raw
        // ones.
        fun from(domain: WordUsageStatisticsPreferences): WordUsageStatisticsPreferencesDto {
            val normalized = domain.normalized()
            return WordUsageStatisticsPreferencesDto(
                bookSet = BookSetSelectionDto.from(normalized.bookSet),
                source = WordUsageSourceDto.from(normalized.source),
                percentageBase =
                    WordUsagePercentageBaseDto.from(normalized.percentageBase),
                top = normalized.top,
                normalizeWordForms = normalized.normalizeWordForms,
                excludeFunctionWords = normalized.excludeFunctionWords,
                showExcluded = normalized.showExcluded,
                exclusionsByModule = normalized.exclusionsByModule.mapValues { (_, value) ->
                    WordUsageModuleExclusionsDto.from(value)
                },
            )
        }
    }
}
