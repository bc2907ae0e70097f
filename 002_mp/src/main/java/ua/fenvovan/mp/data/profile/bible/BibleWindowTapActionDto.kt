package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction

@Serializable
enum class BibleWindowTapActionDto {
    @SerialName("scroll_hyperlink_on_double_tap") SCROLL_HYPERLINK_ON_DOUBLE_TAP,
    @SerialName("scroll_hyperlink_on_tap") SCROLL_HYPERLINK_ON_TAP,
    @SerialName("hyperlink_on_tap_no_double") HYPERLINK_ON_TAP_NO_DOUBLE,
    @SerialName("hyperlink_on_double_tap_no_scroll") HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL;

    /**
     * Each when has no else branch, so adding a constant to either enum stops compilation until
     * this mapping covers it.
     */
    fun toDomain(): BibleWindowTapAction = when (this) {
        SCROLL_HYPERLINK_ON_DOUBLE_TAP -> BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP
        SCROLL_HYPERLINK_ON_TAP -> BibleWindowTapAction.SCROLL_HYPERLINK_ON_TAP
        HYPERLINK_ON_TAP_NO_DOUBLE -> BibleWindowTapAction.HYPERLINK_ON_TAP_NO_DOUBLE
        HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL -> BibleWindowTapAction.HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL
    }

    companion object {
        fun from(domain: BibleWindowTapAction): BibleWindowTapActionDto = when (domain) {
            BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP -> SCROLL_HYPERLINK_ON_DOUBLE_TAP
            BibleWindowTapAction.SCROLL_HYPERLINK_ON_TAP -> SCROLL_HYPERLINK_ON_TAP
            BibleWindowTapAction.HYPERLINK_ON_TAP_NO_DOUBLE -> HYPERLINK_ON_TAP_NO_DOUBLE
            BibleWindowTapAction.HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL -> HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL
        }
    }
}
