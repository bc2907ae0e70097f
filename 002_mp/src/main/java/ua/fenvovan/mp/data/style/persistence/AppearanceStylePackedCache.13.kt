package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.InterfaceColors

/**
 * Property names become the serialized keys, so renaming one changes the stored form. Because
 * balloonBackgroundColor has a default, data without that key still decodes.
 */
@Serializable
data class AppearanceStylePackedCache(
    val packedColors: List<Color>,
    val widgetSlots: WidgetSlots,
) {

    // Interface colours of a style, convertible to their domain form.
    @Serializable
    data class InterfacePalette(
        val backgroundColor: Color,
        val panelBackgroundColor: Color,
        val foregroundColor: Color,
        val ancillaryTextColor: Color,
        val separatorColor: Color,
        val primaryActionBackgroundColor: Color,
        val primaryActionForegroundColor: Color,
        val hyperlinkColor: Color,
        val selectionForegroundColor: Color,
        val selectionBackgroundColor: Color,
        val secondaryActionForegroundColor: Color,
        val destructiveActionBackgroundColor: Color,
        val destructiveActionForegroundColor: Color,
        // Optional; when absent, toDomain falls back to the panel background.
        val balloonBackgroundColor: Color? = null,
    ) {
        /**
         * Maps each field one to one onto InterfaceColors. The only derived value is the balloon
         * colour, which comes from the panel colour when balloonBackgroundColor is null.
         */
        fun toDomain(): InterfaceColors {
            // The panel colour is converted once and reused, so the panel background and a
            // fallback balloon background get the same converted value.
            val panel = panelBackgroundColor.toDomain()
            return InterfaceColors(
                backgroundColor = backgroundColor.toDomain(),
                panelBackgroundColor = panel,
                balloonBackgroundColor = balloonBackgroundColor?.toDomain() ?: panel,
                foregroundColor = foregroundColor.toDomain(),
                ancillaryTextColor = ancillaryTextColor.toDomain(),
                separatorColor = separatorColor.toDomain(),
                primaryActionBackgroundColor = primaryActionBackgroundColor.toDomain(),
                primaryActionForegroundColor = primaryActionForegroundColor.toDomain(),
                hyperlinkColor = hyperlinkColor.toDomain(),
                selectionForegroundColor = selectionForegroundColor.toDomain(),
                selectionBackgroundColor = selectionBackgroundColor.toDomain(),
                secondaryActionForegroundColor = secondaryActionForegroundColor.toDomain(),
                destructiveActionBackgroundColor = destructiveActionBackgroundColor.toDomain(),
                destructiveActionForegroundColor = destructiveActionForegroundColor.toDomain(),
            )
        }
    }

}
