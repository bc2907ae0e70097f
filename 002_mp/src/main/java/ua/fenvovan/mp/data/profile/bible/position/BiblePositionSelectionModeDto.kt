/*
 * Maps the selection mode setting between the serialized names "browse", "keypad" and "entry" and
 * the domain enum, one constant to one.
 */
package ua.fenvovan.mp.data.profile.bible.position

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

@Serializable
enum class BiblePositionSelectionModeDto {
    @SerialName("browse") BROWSE,
    @SerialName("keypad") KEYPAD,
    @SerialName("entry") ENTRY;

    /**
     * The when is exhaustive, so a constant added to either enum must be added to both mappings
     * before the code compiles.
     */
    fun toDomain(): BiblePositionSelectionMode = when (this) {
        BROWSE -> BiblePositionSelectionMode.BROWSE
        KEYPAD -> BiblePositionSelectionMode.KEYPAD
        ENTRY -> BiblePositionSelectionMode.ENTRY
    }

    companion object {
        fun from(domain: BiblePositionSelectionMode): BiblePositionSelectionModeDto = when (domain) {
            BiblePositionSelectionMode.BROWSE -> BROWSE
            BiblePositionSelectionMode.KEYPAD -> KEYPAD
            BiblePositionSelectionMode.ENTRY -> ENTRY
        }
    }
}
