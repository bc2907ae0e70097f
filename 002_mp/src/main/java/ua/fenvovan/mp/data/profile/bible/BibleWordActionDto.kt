package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction

/**
 * Decoding a string that matches none of these six serial names makes kotlinx.serialization throw
 * rather than pick a default.
 */
@Serializable
enum class BibleWordActionDto {
    @SerialName("no_action") NO_ACTION,
    @SerialName("strong_lexicons_then_dictionaries") STRONG_LEXICONS_THEN_DICTIONARIES,
    @SerialName("dictionaries_then_strong_lexicons") DICTIONARIES_THEN_STRONG_LEXICONS,
    @SerialName("strong_lexicons_only") STRONG_LEXICONS_ONLY,
    @SerialName("dictionaries_only") DICTIONARIES_ONLY,
    @SerialName("all_dictionaries_and_strong_lexicons") ALL_DICTIONARIES_AND_STRONG_LEXICONS;

    fun toDomain(): BibleWordAction = when (this) {
        NO_ACTION -> BibleWordAction.NO_ACTION
        STRONG_LEXICONS_THEN_DICTIONARIES -> BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES
        DICTIONARIES_THEN_STRONG_LEXICONS -> BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS
        STRONG_LEXICONS_ONLY -> BibleWordAction.STRONG_LEXICONS_ONLY
        DICTIONARIES_ONLY -> BibleWordAction.DICTIONARIES_ONLY
        ALL_DICTIONARIES_AND_STRONG_LEXICONS -> BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS
    }

    companion object {
        fun from(domain: BibleWordAction): BibleWordActionDto = when (domain) {
            BibleWordAction.NO_ACTION -> NO_ACTION
            BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES -> STRONG_LEXICONS_THEN_DICTIONARIES
            BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS -> DICTIONARIES_THEN_STRONG_LEXICONS
            BibleWordAction.STRONG_LEXICONS_ONLY -> STRONG_LEXICONS_ONLY
            BibleWordAction.DICTIONARIES_ONLY -> DICTIONARIES_ONLY
            BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS -> ALL_DICTIONARIES_AND_STRONG_LEXICONS
        }

        /**
         * Skips the DTO and its serial names and hands the raw, possibly null, string to
         * BibleWordAction.safeValueOf. What comes back for null or unknown text depends on that
         * method.
         */
        fun fromLegacyName(raw: String?): BibleWordAction = BibleWordAction.safeValueOf(raw)
    }
}
