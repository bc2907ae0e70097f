package ua.fenvovan.mp.data.profile.widget

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.style.persistence.DayNightColorDto
import ua.fenvovan.mp.domain.widget.WidgetTextAlignment
import ua.fenvovan.mp.domain.widget.WidgetTextAppearance

/**
 * When a key is absent from the stored data, the property defaults supply its value; only
 * fontSizeSp is stored under a different name, font_size_sp.
 */
@Serializable
data class WidgetTextAppearanceDto(
    val alignment: String = WidgetTextAlignment.START.toStorageKey(),
    @SerialName("font_size_sp")
    val fontSizeSp: Float = 15f,
    val color: DayNightColorDto? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
) {
    /**
     * If no color was stored, defaults.color is used, so the defaults the caller passes decide the
     * color of such entries.
     */
    fun toDomain(defaults: WidgetTextAppearance): WidgetTextAppearance = WidgetTextAppearance(
        alignment = WidgetTextAlignment.fromStorageKey(alignment),
        fontSizeSp = fontSizeSp,
        color = color?.toDomain() ?: defaults.color,
        bold = bold,
        italic = italic,
    ).normalized()

    companion object {
        fun from(domain: WidgetTextAppearance): WidgetTextAppearanceDto {
            val normalized = domain.normalized()
            return WidgetTextAppearanceDto(
                alignment = normalized.alignment.toStorageKey(),
                fontSizeSp = normalized.fontSizeSp,
                color = DayNightColorDto(
                    day = normalized.color.day,
                    night = normalized.color.night,
                ),
                bold = normalized.bold,
                italic = normalized.italic,
            )
        }

        fun positionDefault(): WidgetTextAppearanceDto = from(WidgetTextAppearance.positionDefault())

        fun commentDefault(): WidgetTextAppearanceDto = from(WidgetTextAppearance.commentDefault())
    }
}
