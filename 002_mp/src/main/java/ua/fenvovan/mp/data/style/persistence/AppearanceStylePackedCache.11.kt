package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceAppearance

@Serializable
data class AppearanceStylePackedCache(
    val kind: String,
    val schemaVersion: Int,
    val createdAt: String,
    val updatedAt: String,
    val bible: Bible,
    val study: Study,
    val interfaceAppearance: Interface,
    val books: Books,
    val generation: AppearanceStyleGenerationDto?,
) {
    /**
     * Fields mirror InterfaceAppearance; the null defaults let stored data leave out the style
     * references and the strip colors.
     */
    @Serializable
    data class Interface(
        val colorsFromStyle: String? = null,
        val typographyFromStyle: String? = null,
        val colors: InterfacePalette,
        val windowControlColorsMode: String,
        val windowControlStripBackgroundColor: Color? = null,
        val windowControlStripForegroundColor: Color? = null,
        val windowMarginDp: Float,
        val panelElevationDp: Float,
        val windowControlsHeightDp: Float,
        val windowControlButtonWidthDp: Float,
    ) {
        /**
         * The mode string goes through windowControlColorsModeFromStorage, and strip colors that
         * are absent stay null instead of getting a default.
         */
        fun toDomain(): InterfaceAppearance = InterfaceAppearance(
            colorsFromStyle = colorsFromStyle,
            typographyFromStyle = typographyFromStyle,
            colors = colors.toDomain(),
            windowControlColorsMode = windowControlColorsModeFromStorage(windowControlColorsMode),
            windowControlStripBackgroundColor = windowControlStripBackgroundColor?.toDomain(),
            windowControlStripForegroundColor = windowControlStripForegroundColor?.toDomain(),
            windowMarginDp = windowMarginDp,
            panelElevationDp = panelElevationDp,
            windowControlsHeightDp = windowControlsHeightDp,
            windowControlButtonWidthDp = windowControlButtonWidthDp,
        )
    }

    @Serializable
    data class Color(
        val day: String,
        val night: String,
    ) {
        fun toDomain(): DayNightColor = DayNightColor(day = day, night = night)

        companion object {
            fun from(color: DayNightColor): Color = Color(day = color.day, night = color.night)
        }
    }

    companion object {
        /**
         * Generation stays null when the style has none; every other part is converted
         * unconditionally.
         */
        fun fromAppearanceStyle(style: AppearanceStyle): AppearanceStylePackedCache = AppearanceStylePackedCache(
            kind = style.kind,
            schemaVersion = style.schemaVersion,
            createdAt = style.createdAt,
            updatedAt = style.updatedAt,
            bible = Bible.from(style.bible),
            study = Study.from(style.study),
            interfaceAppearance = Interface.from(style.interfaceAppearance),
            books = Books.from(style.books),
            generation = style.generation?.toDto(),
        )
    }
}
