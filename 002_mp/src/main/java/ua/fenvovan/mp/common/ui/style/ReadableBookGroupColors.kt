package ua.fenvovan.mp.common.ui.style

import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.data.style.generation.GenerationColorMath
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.Material1BookGroupColors

/**
 * Resolved Books setup colors for one visible Bible surface.
 *
 * Imported Books colors are adjusted against the panel background they are drawn over.
 */
data class ReadableBookGroupColors private constructor(
    val enabled: Boolean,
    val panelBackground: Color,
    val defaultForeground: Color,
    val groupForegrounds: Map<BibleBookGroup, Color>,
    val usesFallbackPalette: Boolean,
) {
    /** Final label color for [group]; null when imported styles are disabled or the book is ungrouped. */
    fun foreground(group: BibleBookGroup?): Color? = group?.let(groupForegrounds::get)

    companion object {
        /** Minimum contrast ratio of a book-group label against the panel background. */
        const val MIN_LABEL_CONTRAST = 3.0f

        // Opaque black and white as signed ARGB Ints, used only to pick which polarity reads
        // better on the background.
        private const val BLACK = -16777216
        private const val WHITE = -1

        fun resolve(
            books: BooksAppearance,
            interfaceColors: InterfaceColors,
            useNightMode: Boolean,
        ): ReadableBookGroupColors {
            val background = interfaceColors.panelBackgroundColor.resolveArgb(useNightMode).toInt()
            val defaultForeground = interfaceColors.foregroundColor.resolveArgb(useNightMode).toInt()
            // When disabled, groupForegrounds is empty, so foreground() returns null for every
            // group.
            if (!books.bookGroupColorsEnabled || !books.coloring.enablesBookGroupColors()) {
                return ReadableBookGroupColors(
                    enabled = false,
                    panelBackground = background.toColor(),
                    defaultForeground = defaultForeground.toColor(),
                    groupForegrounds = emptyMap(),
                    usesFallbackPalette = false,
                )
            }
            // Every group is resolved, including ones not drawn, so the contrast check covers the
            // whole set.
            val candidates = BibleBookGroup.entries.associateWith { group ->
                books.foregroundForGroup(group).resolveArgb(useNightMode).toInt()
            }
            // One group below 3.0 is enough to replace every group, so labels stay one palette,
            // not a mix.
            val fallback = candidates.values.any { foreground ->
                GenerationColorMath.contrastRatio(foreground, background) < MIN_LABEL_CONTRAST
            }
            val source = if (fallback) {
                // Any imported color below the label contrast switches the whole set to the
                // Material 1 palette.
                BibleBookGroup.entries.associateWith { group ->
                    Material1BookGroupColors.foregroundColors.getValue(group).resolveArgb(useNightMode).toInt()
                }
            } else {
                candidates
            }
            // Fallback colors also pass through readableLabel, so they are still adjusted against
            // this background.
            return ReadableBookGroupColors(
                enabled = true,
                panelBackground = background.toColor(),
                defaultForeground = defaultForeground.toColor(),
                groupForegrounds = source.mapValues { (_, argb) ->
                    readableLabel(argb, background).toColor()
                },
                usesFallbackPalette = fallback,
            )
        }

        /**
         * Keeps the color family when possible, then converges toward the visible polarity.
         */
        private fun readableLabel(argb: Int, background: Int): Int {
            // On a tie, dark wins because the comparison uses >=.
            val preferDark = GenerationColorMath.contrastRatio(BLACK, background) >=
                GenerationColorMath.contrastRatio(WHITE, background)
            val adjusted = GenerationColorMath.toneForReadableAccent(
                argb,
                background,
                preferDark,
                MIN_LABEL_CONTRAST,
            )
            return GenerationColorMath.readableInk(adjusted, background, MIN_LABEL_CONTRAST)
        }

        // Widen through Long and mask, so a negative Int (alpha at or above 0x80) is not
        // sign-extended; -1 becomes 0xFFFFFFFF, not -1L.
        private fun Int.toColor(): Color = toComposeColorFromArgb(toLong() and 0xFFFFFFFFL)
    }
}
