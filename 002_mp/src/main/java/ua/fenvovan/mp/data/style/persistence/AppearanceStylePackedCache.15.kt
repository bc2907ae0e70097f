/*
 * Holds appearance settings, wrapped in one study entry, as a class that kotlinx.serialization can
 * encode and decode.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

@Serializable
class AppearanceStylePackedCache(
    private val study: Study
) {
    @Serializable
    data class Study(
        private val textHighlightColor1: Color? = null,
        private val textHighlightColor2: Color? = null,
        private val textHighlightColor3: Color? = null,
        private val textHighlightColor4: Color? = null,
        private val textHighlightColor5: Color? = null,
        private val backgroundColor: Color,
        private val foregroundColor: Color,
        private val overrideWorkspaceWindowBackground: Boolean,
        private val overrideWorkspaceWindowForeground: Boolean,
        private val bodyTextStyle: TextStyle,
        private val linesSpacingRatio: Float
    )
}
