package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bible.wordusage.WordUsagePercentageBase

@Serializable
enum class WordUsagePercentageBaseDto {
    @SerialName("all_occurrences")
    ALL_OCCURRENCES,
    @SerialName("listed_items")
    LISTED_ITEMS;

    /**
     * The when has no else branch, so adding a constant to either enum stops compilation until the
     * mapping here is extended.
     */
    fun toDomain() = when (this) {
        ALL_OCCURRENCES -> WordUsagePercentageBase.ALL_OCCURRENCES
        LISTED_ITEMS -> WordUsagePercentageBase.LISTED_ITEMS
    }

    companion object {
        fun from(domain: WordUsagePercentageBase) = when (domain) {
            WordUsagePercentageBase.ALL_OCCURRENCES -> ALL_OCCURRENCES
            WordUsagePercentageBase.LISTED_ITEMS -> LISTED_ITEMS
        }
    }
}
