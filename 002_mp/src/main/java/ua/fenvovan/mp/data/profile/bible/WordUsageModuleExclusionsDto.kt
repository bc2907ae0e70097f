/*
 * Serializable storage form of word-usage module exclusions and inclusions, kept as lists on disk
 * and as sets in the domain.
 */
package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.WordUsageModuleExclusions

@Serializable
data class WordUsageModuleExclusionsDto(
    val excluded: List<String> = emptyList(),
    val included: List<String> = emptyList(),
) {
    /**
     * Converting to sets drops duplicates, so the stored list ["a","a"] becomes {"a"}.
     */
    fun toDomain(): WordUsageModuleExclusions = WordUsageModuleExclusions(
        excluded = excluded.toSet(),
        included = included.toSet(),
    )

    companion object {
        // Sorting gives a stable order, so equal sets always serialize to identical lists.
        fun from(domain: WordUsageModuleExclusions): WordUsageModuleExclusionsDto = WordUsageModuleExclusionsDto(
            excluded = domain.excluded.sorted(),
            included = domain.included.sorted(),
        )
    }
}
