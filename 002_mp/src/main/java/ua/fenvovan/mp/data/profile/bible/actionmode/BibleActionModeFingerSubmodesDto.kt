package ua.fenvovan.mp.data.profile.bible.actionmode

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes

/**
 * A key missing from decoded JSON takes the default below, so an empty object gives select,
 * highlight, remark and underline in slots one to four.
 */
@Serializable
data class BibleActionModeFingerSubmodesDto(
    @SerialName("action_type_1")
    val actionType1: BibleActionModeSubmodeDto = BibleActionModeSubmodeDto.SELECT,
    @SerialName("action_type_2")
    val actionType2: BibleActionModeSubmodeDto = BibleActionModeSubmodeDto.HIGHLIGHT,
    @SerialName("action_type_3")
    val actionType3: BibleActionModeSubmodeDto = BibleActionModeSubmodeDto.REMARK,
    @SerialName("action_type_4")
    val actionType4: BibleActionModeSubmodeDto = BibleActionModeSubmodeDto.UNDERLINE
) {

    fun toDomain(): BibleActionModeFingerSubmodes {
        return BibleActionModeFingerSubmodes(
            actionType1 = actionType1.toDomain(),
            actionType2 = actionType2.toDomain(),
            actionType3 = actionType3.toDomain(),
            actionType4 = actionType4.toDomain()
        )
    }

    companion object {
        fun from(domain: BibleActionModeFingerSubmodes): BibleActionModeFingerSubmodesDto =
            BibleActionModeFingerSubmodesDto(
                actionType1 = BibleActionModeSubmodeDto.from(domain.actionType1),
                actionType2 = BibleActionModeSubmodeDto.from(domain.actionType2),
                actionType3 = BibleActionModeSubmodeDto.from(domain.actionType3),
                actionType4 = BibleActionModeSubmodeDto.from(domain.actionType4)

            )
    }
}
