/*
 * Converts a domain InterfaceAppearance into plain serializable classes so it can be stored and
 * read back with kotlinx.serialization. Interface.from copies the dp sizes and style names
 * directly, turns colors into Color values through Color.from, and stores the window control mode
 * as the string from windowControlColorsModeStorageValue. It hands the palette to
 * InterfacePalette.from. Nullable style names and colors stay null and are not filled in. These
 * classes only hold data; nothing here converts them back to the domain type.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.InterfaceAppearance

/**
 * Has no properties of its own and serializes as an empty object; it only groups the nested record
 * types.
 */
@Serializable
class AppearanceStylePackedCache {
    /**
     * A snapshot of one InterfaceAppearance. Fields with a null default may be missing when
     * decoding and then come back as null. The other fields are required, so a stored record that
     * lacks one of them fails to decode.
     */
    @Serializable
    class Interface(
        @Suppress("unused")
        val colorsFromStyle: String? = null,
        @Suppress("unused")
        val typographyFromStyle: String? = null,
        @Suppress("unused")
        val colors: InterfacePalette,
        @Suppress("unused")
        val windowControlColorsMode: String,
        @Suppress("unused")
        val windowControlStripBackgroundColor: Color? = null,
        @Suppress("unused")
        val windowControlStripForegroundColor: Color? = null,
        @Suppress("unused")
        val windowMarginDp: Float,
        @Suppress("unused")
        val panelElevationDp: Float,
        @Suppress("unused")
        val windowControlsHeightDp: Float,
        @Suppress("unused")
        val windowControlButtonWidthDp: Float,
    ) {
        /**
         * This is the only factory shown, and every value comes from one domain object.
         */
        companion object {
            /**
             * Copies field by field. The optional strip colors go through ?.let, so a null domain
             * color stays null and never reaches Color.from. Dp values are copied unchanged; for
             * example, a margin of 8.0 is stored as 8.0.
             */
            fun from(appearance: InterfaceAppearance) =
                Interface(
                    colorsFromStyle = appearance.colorsFromStyle,
                    typographyFromStyle = appearance.typographyFromStyle,
                    colors = InterfacePalette.from(appearance.colors),
                    windowControlColorsMode = windowControlColorsModeStorageValue(appearance.windowControlColorsMode),
                    windowControlStripBackgroundColor = appearance.windowControlStripBackgroundColor?.let { Color.from(it) },
                    windowControlStripForegroundColor = appearance.windowControlStripForegroundColor?.let { Color.from(it) },
                    windowMarginDp = appearance.windowMarginDp,
                    panelElevationDp = appearance.panelElevationDp,
                    windowControlsHeightDp = appearance.windowControlsHeightDp,
                    windowControlButtonWidthDp = appearance.windowControlButtonWidthDp,
                )
        }
    }

    /**
     * The colors are private and have no accessors, so after construction only the serializer
     * reads them. balloonBackgroundColor is the only optional entry; the other thirteen are
     * required when decoding.
     */
    @Serializable
    class InterfacePalette(
        @Suppress("unused")
        private val backgroundColor: Color,
        @Suppress("unused")
        private val panelBackgroundColor: Color,
        @Suppress("unused")
        private val foregroundColor: Color,
        @Suppress("unused")
        private val ancillaryTextColor: Color,
        @Suppress("unused")
        private val separatorColor: Color,
        @Suppress("unused")
        private val primaryActionBackgroundColor: Color,
        @Suppress("unused")
        private val primaryActionForegroundColor: Color,
        @Suppress("unused")
        private val hyperlinkColor: Color,
        @Suppress("unused")
        private val selectionForegroundColor: Color,
        @Suppress("unused")
        private val selectionBackgroundColor: Color,
        @Suppress("unused")
        private val secondaryActionForegroundColor: Color,
        @Suppress("unused")
        private val destructiveActionBackgroundColor: Color,
        @Suppress("unused")
        private val destructiveActionForegroundColor: Color,
        @Suppress("unused")
        private val balloonBackgroundColor: Color? = null,
    ) {
        companion object {
            /**
             * Each of the thirteen required colors goes through Color.from. The balloon color is
             * converted only when it is present, and otherwise stays null.
             */
            fun from(palette: InterfaceAppearancePalette) =
                InterfacePalette(
                    backgroundColor = Color.from(palette.backgroundColor),
                    panelBackgroundColor = Color.from(palette.panelBackgroundColor),
                    foregroundColor = Color.from(palette.foregroundColor),
                    ancillaryTextColor = Color.from(palette.ancillaryTextColor),
                    separatorColor = Color.from(palette.separatorColor),
                    primaryActionBackgroundColor = Color.from(palette.primaryActionBackgroundColor),
                    primaryActionForegroundColor = Color.from(palette.primaryActionForegroundColor),
                    hyperlinkColor = Color.from(palette.hyperlinkColor),
                    selectionForegroundColor = Color.from(palette.selectionForegroundColor),
                    selectionBackgroundColor = Color.from(palette.selectionBackgroundColor),
                    secondaryActionForegroundColor = Color.from(palette.secondaryActionForegroundColor),
                    destructiveActionBackgroundColor = Color.from(palette.destructiveActionBackgroundColor),
                    destructiveActionForegroundColor = Color.from(palette.destructiveActionForegroundColor),
                    balloonBackgroundColor = palette.balloonBackgroundColor?.let { Color.from(it) },
                )
        }
    }

    /**
     * It has no members. Extension functions on AppearanceStylePackedCache.Companion need this
     * declaration to exist.
     */
    companion object
}
