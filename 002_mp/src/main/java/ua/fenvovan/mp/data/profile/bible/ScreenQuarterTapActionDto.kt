package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction

/**
 * Serialized form of the action performed on a tap in a screen quarter.
 */
@Serializable
enum class ScreenQuarterTapActionDto {
    /**
     * These strings are the stored form. Renaming a constant is harmless, but changing a string
     * stops saved profiles from decoding.
     */
    @SerialName("none") NONE,
    @SerialName("next_verse") NEXT_VERSE,
    @SerialName("previous_verse") PREVIOUS_VERSE,
    // Older spellings are still accepted when decoding.
    @SerialName("screen_forward") @JsonNames("scroll_forward", "scroll_down") SCREEN_FORWARD,
    @SerialName("screen_back") @JsonNames("scroll_back", "scroll_up") SCREEN_BACK;

    /**
     * Neither mapping has an else branch, so adding a constant to either enum won't compile until
     * both mappings are updated.
     */
    fun toDomain(): ScreenQuarterTapAction = when (this) {
        NONE -> ScreenQuarterTapAction.NONE
        NEXT_VERSE -> ScreenQuarterTapAction.NEXT_VERSE
        PREVIOUS_VERSE -> ScreenQuarterTapAction.PREVIOUS_VERSE
        SCREEN_FORWARD -> ScreenQuarterTapAction.SCREEN_FORWARD
        SCREEN_BACK -> ScreenQuarterTapAction.SCREEN_BACK
    }

    companion object {
        fun from(domain: ScreenQuarterTapAction): ScreenQuarterTapActionDto = when (domain) {
            ScreenQuarterTapAction.NONE -> NONE
            ScreenQuarterTapAction.NEXT_VERSE -> NEXT_VERSE
            ScreenQuarterTapAction.PREVIOUS_VERSE -> PREVIOUS_VERSE
            ScreenQuarterTapAction.SCREEN_FORWARD -> SCREEN_FORWARD
            ScreenQuarterTapAction.SCREEN_BACK -> SCREEN_BACK
        }

        /**
         * Maps a legacy integer touch action to a tap action; unknown or
         * missing values map to [ScreenQuarterTapAction.NONE].
         */
        fun fromLegacyTouchAction(value: Int?): ScreenQuarterTapAction = when (value) {
            1 -> ScreenQuarterTapAction.SCREEN_BACK
            2 -> ScreenQuarterTapAction.SCREEN_FORWARD
            3 -> ScreenQuarterTapAction.PREVIOUS_VERSE
            4 -> ScreenQuarterTapAction.NEXT_VERSE
            else -> ScreenQuarterTapAction.NONE
        }
    }
}
