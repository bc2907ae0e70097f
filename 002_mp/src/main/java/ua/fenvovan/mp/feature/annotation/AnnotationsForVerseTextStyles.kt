/*
 * Builds the three Compose text styles for verse annotations (category, comment and comment link)
 * from a Bible appearance. Each text size is scaled by the workspace content scale, and each color
 * is picked for day or night. rememberFor reads density and night mode from the composition and
 * caches the result of from, which does the actual conversion.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.toComposeTextStyle
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle

data class AnnotationsForVerseTextStyles(
    val category: TextStyle,
    val comment: TextStyle,
    val commentLink: SpanStyle,
) {

    companion object {
        @Composable
        fun rememberFor(
            bible: BibleAppearance,
            contentScalePercentage: Int,
        ): AnnotationsForVerseTextStyles {
            val density = LocalDensity.current
            val useNightMode = useAppearanceNightMode()
            // The styles are rebuilt only when one of these four keys changes. Density is a key
            // because the conversion to Compose styles takes it, so a density change must produce
            // new sizes.
            return remember(bible, contentScalePercentage, useNightMode, density) {
                from(
                    bible = bible,
                    contentScalePercentage = contentScalePercentage,
                    useNightMode = useNightMode,
                    density = density,
                )
            }
        }

        fun from(
            bible: BibleAppearance,
            contentScalePercentage: Int,
            useNightMode: Boolean,
            density: Density,
        ): AnnotationsForVerseTextStyles {
            val contentScale = WorkspaceContentScale.multiplier(contentScalePercentage)
            fun resolve(style: StyleTextStyle): TextStyle {
                // Only the size is scaled: with a multiplier of 1.25, a 16 dp style becomes 20 dp.
                // The color is resolved from the unscaled style, which has the same color.
                val scaledStyle = style.copy(textSizeDp = style.textSizeDp * contentScale)
                return scaledStyle.toComposeTextStyle(
                    color = style.color.resolveArgb(useNightMode).toComposeColorFromArgb(),
                    density = density,
                )
            }

            return AnnotationsForVerseTextStyles(
                category = resolve(bible.annotationCategoryTextStyle),
                comment = resolve(bible.annotationCommentTextStyle),
                commentLink = resolve(bible.annotationCommentLinkTextStyle).toSpanStyle(),
            )
        }
    }
}
