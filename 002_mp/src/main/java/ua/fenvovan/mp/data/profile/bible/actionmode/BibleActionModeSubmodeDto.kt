/*
 * Lists the six submodes with lowercase JSON names and maps them one-to-one to the domain enum in
 * both directions.
 */
package ua.fenvovan.mp.data.profile.bible.actionmode

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode

@Serializable
enum class BibleActionModeSubmodeDto {
    /**
     * Stored JSON holds the SerialName values, not the constant names, so renaming a constant
     * still reads existing data, while changing a SerialName does not.
     */
    @SerialName("select")
    SELECT,
    @SerialName("erase")
    ERASE,
    @SerialName("highlight")
    HIGHLIGHT,
    @SerialName("underline")
    UNDERLINE,
    @SerialName("remark")
    REMARK,
    @SerialName("tts")
    TTS;

    /**
     * Both whens list every constant with no else branch, so a constant added to either enum stops
     * compilation until it is mapped here.
     */
    fun toDomain(): BibleActionModeSubmode =
        when (this) {
            SELECT -> BibleActionModeSubmode.SELECT
            ERASE -> BibleActionModeSubmode.ERASE
            HIGHLIGHT -> BibleActionModeSubmode.HIGHLIGHT
            UNDERLINE -> BibleActionModeSubmode.UNDERLINE
            REMARK -> BibleActionModeSubmode.REMARK
            TTS -> BibleActionModeSubmode.TTS
        }

    companion object {
        fun from(domain: BibleActionModeSubmode): BibleActionModeSubmodeDto =
            when (domain) {
                BibleActionModeSubmode.SELECT -> SELECT
                BibleActionModeSubmode.ERASE -> ERASE
                BibleActionModeSubmode.HIGHLIGHT -> HIGHLIGHT
                BibleActionModeSubmode.UNDERLINE -> UNDERLINE
                BibleActionModeSubmode.REMARK -> REMARK
                BibleActionModeSubmode.TTS -> TTS
            }
    }
}
