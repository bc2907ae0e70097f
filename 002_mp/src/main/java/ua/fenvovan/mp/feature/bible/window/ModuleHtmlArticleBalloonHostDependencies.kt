/*
 * Groups two loaders, two optional HTML base URLs and Strong number settings into one immutable
 * value with data-class equality and copy.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowLoader
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowLoader

/**
 * Only the Strong number settings have a default, StrongNumberShowingSettings.DEFAULT, so callers
 * must pass both loaders and both URLs, though either URL may be null.
 */
data class ModuleHtmlArticleBalloonHostDependencies(
    val commentaryLoader: CommentaryWindowLoader,
    val dictionaryLoader: DictionaryWindowLoader,
    val commentaryHtmlBaseUrl: String?,
    val dictionaryHtmlBaseUrl: String?,
    val strongNumberShowingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
)
