package ua.fenvovan.mp.data.profile.widget

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.style.persistence.DayNightColorDto
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.domain.widget.WidgetTextAppearance

@Serializable
data class WidgetAppearanceDto(
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("dark_background") val darkBackground: Boolean? = null,
    @SerialName("separate_night_colors") val separateNightColors: Boolean = false,
    val verse: WidgetTextAppearanceDto = WidgetTextAppearanceDto(),
    val position: WidgetTextAppearanceDto = WidgetTextAppearanceDto.positionDefault(),
    val comment: WidgetTextAppearanceDto = WidgetTextAppearanceDto.commentDefault(),
    @SerialName("ancillary_info_below") val ancillaryInfoBelow: Boolean = false,
    @SerialName("ancillary_info_indent_dp") val ancillaryInfoIndentDp: Int = 4,
    @SerialName("background_color") val backgroundColor: DayNightColorDto? = null,
    @SerialName("background_opacity_percentage") val backgroundOpacityPercentage: Int = 10,
    @SerialName("sample_home_screen_background_color") val sampleHomeScreenBackgroundColor: DayNightColorDto? = null,
    @SerialName("invisible_settings_button") val invisibleSettingsButton: Boolean = false,
    @SerialName("invisible_next_and_previous_button") val invisibleNextAndPreviousButton: Boolean = false,
) {
    /**
     * Each nested text DTO is converted with the matching domain default passed in. A null color
     * becomes a fixed pair with the same day and night value. For example, stored data with no
     * background_color gives day and night both "#000000". normalized() runs last, on the
     * assembled domain value.
     */
    fun toDomain(): WidgetAppearance =
        WidgetAppearance(
            darkBackground = darkBackground,
            separateNightColors = separateNightColors,
            verse = verse.toDomain(WidgetTextAppearance()),
            position = position.toDomain(WidgetTextAppearance.positionDefault()),
            comment = comment.toDomain(WidgetTextAppearance.commentDefault()),
            ancillaryInfoBelow = ancillaryInfoBelow,
            ancillaryInfoIndentDp = ancillaryInfoIndentDp,
            backgroundColor = backgroundColor?.toDomain() ?: DayNightColor("#000000", "#000000"),
            backgroundOpacityPercentage = backgroundOpacityPercentage,
            sampleHomeScreenBackgroundColor = sampleHomeScreenBackgroundColor?.toDomain() ?: DayNightColor("#386f7a", "#386f7a"),
            invisibleSettingsButton = invisibleSettingsButton,
            invisibleNextAndPreviousButton = invisibleNextAndPreviousButton,
        ).normalized()

    companion object {
        fun from(domain: WidgetAppearance): WidgetAppearanceDto {
            // The domain value is normalized before copying, so only normalized values are
            // written.
            val normalized = domain.normalized()
            return WidgetAppearanceDto(
                darkBackground = normalized.darkBackground,
                separateNightColors = normalized.separateNightColors,
                verse = WidgetTextAppearanceDto.from(normalized.verse),
                position = WidgetTextAppearanceDto.from(normalized.position),
                comment = WidgetTextAppearanceDto.from(normalized.comment),
                ancillaryInfoBelow = normalized.ancillaryInfoBelow,
                ancillaryInfoIndentDp = normalized.ancillaryInfoIndentDp,
                backgroundColor = DayNightColorDto(normalized.backgroundColor.day, normalized.backgroundColor.night),
                backgroundOpacityPercentage = normalized.backgroundOpacityPercentage,
                sampleHomeScreenBackgroundColor = DayNightColorDto(
                    normalized.sampleHomeScreenBackgroundColor.day,
                    normalized.sampleHomeScreenBackgroundColor.night,
                ),
                invisibleSettingsButton = normalized.invisibleSettingsButton,
                invisibleNextAndPreviousButton = normalized.invisibleNextAndPreviousButton,
            )
        }
    }
}
