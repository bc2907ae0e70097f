/*
 * Builds the text styling for a Bible verse list and passes it down through Compose. The provider
 * creates a resolver for each window, scale and pair of window styles, seeds it with the window's
 * appearance plus a loader that maps a module and book to a style, and publishes it through a
 * static composition local. A verse list reads that resolver, shows a cached, seeded or ambient
 * appearance at once, and swaps in the resolved appearance when loading finishes. With no provider
 * in scope, it uses only the ambient style.
 */
package ua.fenvovan.mp.feature.bible.verselist

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyle

data class BibleVerseListAppearance(
    val verseTextStyle: StyleTextStyle,
    val contentScalePercentage: Int = 100,
    val explanationTextStyle: StyleTextStyle? = null,
) {
    /**
     * The base verse size is multiplied by the workspace multiplier for the percentage.
     */
    val scaledTextSizeDp: Float
        get() = verseTextStyle.textSizeDp * WorkspaceContentScale.multiplier(contentScalePercentage)

    /**
     * The note size is divided by the verse size, so a note of 15 and a verse of 18 gives about
     * 0.83. With no note style, or either size not above zero, the default is used, which also
     * avoids dividing by zero.
     */
    val explanationSizeRatio: Float
        get() = explanationTextStyle?.let { note ->
            val noteSize = note.textSizeDp
            val baseSize = verseTextStyle.textSizeDp
            if (noteSize > 0f && baseSize > 0f) noteSize / baseSize else DEFAULT_EXPLANATION_SIZE_RATIO
        } ?: DEFAULT_EXPLANATION_SIZE_RATIO

    companion object {
        const val DEFAULT_EXPLANATION_SIZE_RATIO = 0.83f

        fun of(
            bible: BibleAppearance,
            contentScalePercentage: Int = 100,
        ) = BibleVerseListAppearance(
            verseTextStyle = bible.verseTextStyle,
            contentScalePercentage = contentScalePercentage,
            explanationTextStyle = bible.noteTextStyle,
        )
    }
}

internal val LocalBibleVerseListAppearanceResolver: ProvidableCompositionLocal<BibleVerseListAppearanceResolver?> =
    staticCompositionLocalOf { null }

/**
 * Scene-scoped provider for [rememberBibleVerseListAppearance].
 *
 * [loadStyle] receives the window id, the selected module abbreviation and an optional book number; a failed load
 * resolves to no appearance.
 */
@Composable
internal fun ProvideBibleVerseListAppearance(
    windowId: String,
    windowBibleAppearance: BibleAppearance,
    contentScalePercentage: Int,
    loadStyle: suspend (windowId: String, moduleAbbreviation: String, bookNumber: Int?) -> AppearanceStyle?,
    content: @Composable () -> Unit,
) {
    // Holds the latest loader, so a new lambda on each recomposition does not rebuild the
    // resolver.
    val currentLoadStyle by rememberUpdatedState(loadStyle)
    val windowVerseTextStyle = windowBibleAppearance.verseTextStyle
    val windowExplanationTextStyle = windowBibleAppearance.noteTextStyle
    // Changing the window, either style or the scale creates a fresh resolver and discards the
    // previous one.
    val resolver = remember(windowId, windowVerseTextStyle, windowExplanationTextStyle, contentScalePercentage) {
        BibleVerseListAppearanceResolver(
            BibleVerseListAppearance(windowVerseTextStyle, contentScalePercentage, windowExplanationTextStyle),
        ) { moduleAbbreviation, bookNumber ->
            runCatching { currentLoadStyle(windowId, moduleAbbreviation, bookNumber) }.getOrNull()?.bible
        }
    }

    CompositionLocalProvider(LocalBibleVerseListAppearanceResolver provides resolver, content = content)
}

/**
 * Starts with a cached or fallback appearance and replaces it once the module/book style has been resolved.
 */
@Composable
internal fun rememberBibleVerseListAppearance(
    moduleAbbreviation: String,
    bookNumber: Int? = null,
): BibleVerseListAppearance {
    val resolver = LocalBibleVerseListAppearanceResolver.current
    val ambientStyle = LocalAppearanceStyle.current.bible
    val fallback = remember(ambientStyle) { BibleVerseListAppearance.of(ambientStyle) }
    // The appearance is chosen from the cached entry for this module and book, else the resolver's
    // seed, else the ambient fallback.
    val initialAppearance = resolver?.cached(moduleAbbreviation, bookNumber) ?: resolver?.initial ?: fallback
    // The initial value only seeds the state's first composition. When a key changes, the previous
    // appearance stays visible until the new resolve finishes.
    val appearance by produceState(initialAppearance, resolver, moduleAbbreviation, bookNumber, fallback) {
        // A null from the resolver, or no resolver at all, falls back to the ambient appearance.
        value = resolver?.resolve(moduleAbbreviation, bookNumber) ?: fallback
    }
    return appearance
}
