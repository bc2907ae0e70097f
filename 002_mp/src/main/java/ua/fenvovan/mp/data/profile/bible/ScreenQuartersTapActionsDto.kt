package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions

/**
 * A key missing from the stored JSON takes its default, so left quarters step back and right
 * quarters step forward.
 */
@Serializable
data class ScreenQuartersTapActionsDto(
    @SerialName("left_top")
    val leftTop: ScreenQuarterTapActionDto = ScreenQuarterTapActionDto.SCREEN_BACK,
    @SerialName("right_top")
    val rightTop: ScreenQuarterTapActionDto = ScreenQuarterTapActionDto.SCREEN_FORWARD,
    @SerialName("left_bottom")
    val leftBottom: ScreenQuarterTapActionDto = ScreenQuarterTapActionDto.SCREEN_BACK,
    @SerialName("right_bottom")
    val rightBottom: ScreenQuarterTapActionDto = ScreenQuarterTapActionDto.SCREEN_FORWARD,
) {
    fun toDomain() = ScreenQuartersTapActions(
        leftTop = leftTop.toDomain(),
        rightTop = rightTop.toDomain(),
        leftBottom = leftBottom.toDomain(),
        rightBottom = rightBottom.toDomain(),
    )

    companion object {
        // Builds the stored form from the domain value, mapping quarter by quarter.
        fun from(domain: ScreenQuartersTapActions) = ScreenQuartersTapActionsDto(
            leftTop = ScreenQuarterTapActionDto.from(domain.leftTop),
            rightTop = ScreenQuarterTapActionDto.from(domain.rightTop),
            leftBottom = ScreenQuarterTapActionDto.from(domain.leftBottom),
            rightBottom = ScreenQuarterTapActionDto.from(domain.rightBottom),
        )
    }
}
