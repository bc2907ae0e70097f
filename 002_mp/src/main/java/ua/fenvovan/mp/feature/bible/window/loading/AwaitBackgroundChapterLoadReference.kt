/*
 * Exposes the loader's awaitBackgroundChapterLoad as a standalone suspend function value.
 */
package ua.fenvovan.mp.feature.bible.window.loading

internal fun awaitBackgroundChapterLoadReference(loader: BibleWindowContentLoader): suspend () -> Unit =
    loader::awaitBackgroundChapterLoad
