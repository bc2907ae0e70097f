package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange

/**
 * Registers, under a string key, a provider of the currently shown Bible fragment range and returns a
 * function that removes it. Null where no registrar is provided.
 */
public val LocalBibleShownFragmentRangeRegistrar:
    ProvidableCompositionLocal<((String, () -> CommentaryArticleApplicabilityRange) -> (() -> Unit))?> =
        staticCompositionLocalOf { null }

/**
 * Reads the currently shown Bible fragment range. Null where no query is provided.
 */
public val LocalBibleShownFragmentRangeQuery:
    ProvidableCompositionLocal<(() -> CommentaryArticleApplicabilityRange?)?> =
        staticCompositionLocalOf { null }

/** The Bible fragment a window currently shows. */
typealias BibleShownFragmentRange = CommentaryArticleApplicabilityRange
