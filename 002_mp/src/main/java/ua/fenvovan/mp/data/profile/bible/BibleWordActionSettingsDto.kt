package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings

/**
 * Every property has a default, so a stored object that lacks any key still decodes and takes the
 * value shown. Hyperlink and circling are stored under their property names.
 */
@Serializable
data class BibleWordActionSettingsDto(
    val hyperlink: BibleWordActionDto = BibleWordActionDto.DICTIONARIES_THEN_STRONG_LEXICONS,
    @SerialName("hyperlink_extra_tap")
    val hyperlinkExtraTap: BibleWordActionDto = BibleWordActionDto.NO_ACTION,
    @SerialName("horizontal_rub")
    val horizontalRub: BibleWordActionDto = BibleWordActionDto.NO_ACTION,
    val circling: BibleWordActionDto = BibleWordActionDto.NO_ACTION,
    @SerialName("repeated_word_tap_having_special_action")
    val repeatedWordTapHavingSpecialAction: Boolean = true,
) {
    fun toDomain(): BibleWordActionSettings =
        BibleWordActionSettings(
            hyperlink = hyperlink.toDomain(),
            hyperlinkExtraTap = hyperlinkExtraTap.toDomain(),
            horizontalRub = horizontalRub.toDomain(),
            circling = circling.toDomain(),
            repeatedWordTapHavingSpecialAction = repeatedWordTapHavingSpecialAction,
        )

    companion object {
        // Each action goes through BibleWordActionDto.from, and the boolean is copied as it is.
        fun from(domain: BibleWordActionSettings): BibleWordActionSettingsDto =
            BibleWordActionSettingsDto(
                hyperlink = BibleWordActionDto.from(domain.hyperlink),
                hyperlinkExtraTap = BibleWordActionDto.from(domain.hyperlinkExtraTap),
                horizontalRub = BibleWordActionDto.from(domain.horizontalRub),
                circling = BibleWordActionDto.from(domain.circling),
                repeatedWordTapHavingSpecialAction = domain.repeatedWordTapHavingSpecialAction,
            )
    }
}
