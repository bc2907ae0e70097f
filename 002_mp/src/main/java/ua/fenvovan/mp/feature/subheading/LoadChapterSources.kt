/*
 * Loads subheadings from all sources concurrently, one async job per source, and returns one list
 * per source in the same order as the sources. Because this runs in coroutineScope, a failure in
 * one job cancels the others and the exception reaches the caller.
 */
package ua.fenvovan.mp.feature.subheading

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification

internal suspend fun SubheadingsLoader.loadSubheadingsFromSources(
    sources: List<SubheadingsLoader.Source>,
    nativeBookNumber: Int,
    nativeChapterNumber: Int,
    verses: List<Int>,
    bibleModuleAbbreviation: String,
    currentVersification: CurrentVersification
) = coroutineScope {
    sources.map { source ->
        async {
            loadSourceSubheadings(
                nativeBookNumber = nativeBookNumber,
                nativeChapterNumber = nativeChapterNumber,
                verses = verses,
                bibleModuleAbbreviation = bibleModuleAbbreviation,
                currentVersification = currentVersification,
                source = source
            )
        }
    }.awaitAll()
}
