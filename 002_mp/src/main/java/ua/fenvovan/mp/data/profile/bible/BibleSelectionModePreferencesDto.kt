package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences

/**
 * Serial names are the stored keys, so changing one orphans saved values. Defaults make data
 * missing either key decode as false instead of failing.
 */
@Serializable
data class BibleSelectionModePreferencesDto(
    @SerialName("select_individual_words")
    val selectIndividualWords: Boolean = false,
    @SerialName("cancel_individual_words_selection_mode_after_usage")
    val cancelIndividualWordsSelectionModeAfterUsage: Boolean = false,
) {
    fun toDomain(): BibleSelectionModePreferences {
        return BibleSelectionModePreferences(
            selectIndividualWords = selectIndividualWords,
            cancelIndividualWordsSelectionModeAfterUsage = cancelIndividualWordsSelectionModeAfterUsage,
        )
    }

    companion object {
        fun from(domain: BibleSelectionModePreferences): BibleSelectionModePreferencesDto {
            return BibleSelectionModePreferencesDto(
                selectIndividualWords = domain.selectIndividualWords,
                cancelIndividualWordsSelectionModeAfterUsage = domain.cancelIndividualWordsSelectionModeAfterUsage,
            )
        }
    }
}
