/*
 * Maps the button action setting between serialized snake_case names and the domain enum, one
 * constant to one, in both directions.
 */
package ua.fenvovan.mp.data.profile.bible.position

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionButtonAction

@Serializable
enum class BiblePositionButtonActionDto {
    /**
     * Decoding matches these exact strings. Renaming one makes values serialized under the old
     * name fail to decode.
     */
    @SerialName("tap_select_long_entry") TAP_SELECT_LONG_ENTRY,
    @SerialName("tap_entry_long_select") TAP_ENTRY_LONG_SELECT,
    @SerialName("tap_select") TAP_SELECT,
    @SerialName("tap_entry") TAP_ENTRY;

    fun toDomain(): BiblePositionButtonAction = when (this) {
        TAP_SELECT_LONG_ENTRY -> BiblePositionButtonAction.TAP_SELECT_LONG_ENTRY
        TAP_ENTRY_LONG_SELECT -> BiblePositionButtonAction.TAP_ENTRY_LONG_SELECT
        TAP_SELECT -> BiblePositionButtonAction.TAP_SELECT
        TAP_ENTRY -> BiblePositionButtonAction.TAP_ENTRY
    }

    companion object {
        /**
         * This mapping is exhaustive over the domain enum, so adding a domain constant breaks
         * compilation until a matching wire constant exists.
         */
        fun from(domain: BiblePositionButtonAction): BiblePositionButtonActionDto = when (domain) {
            BiblePositionButtonAction.TAP_SELECT_LONG_ENTRY -> TAP_SELECT_LONG_ENTRY
            BiblePositionButtonAction.TAP_ENTRY_LONG_SELECT -> TAP_ENTRY_LONG_SELECT
            BiblePositionButtonAction.TAP_SELECT -> TAP_SELECT
            BiblePositionButtonAction.TAP_ENTRY -> TAP_ENTRY
        }
    }
}
