/*
 * Builds the subheadings for one chapter of a Bible module, grouped by the module's native verse
 * number. It returns EMPTY when the profile hides subheadings, when no valid verses remain, or
 * when there are no sources. Otherwise it prepares versification for the module, gathers items
 * from every source, sorts them and groups them into an insertion-ordered map.
 */
package ua.fenvovan.mp.feature.subheading

import kotlin.comparisons.compareBy
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.profile.ProfilePrefs

suspend fun SubheadingsLoader.loadChapterSubheadings(
    profilePrefs: ProfilePrefs,
    nativeVerseNumbers: Collection<Int>,
    bibleModuleAbbreviation: String,
    nativeBookNumber: Int,
    nativeChapterNumber: Int
): SubheadingsInBibleTextChapter {
    if (!profilePrefs.bible.interaction.bibleShownFeatures.showSubheadings) {
        return SubheadingsInBibleTextChapter.EMPTY
    }

    // Drops non-positive numbers and duplicates, then sorts; for example, [3, 0, 1, 3] becomes [1,
    // 3], so the lowest verse picks each source's chapter.
    val verses = nativeVerseNumbers
        .filter { it > 0 }
        .distinct()
        .sorted()
    if (verses.isEmpty()) return SubheadingsInBibleTextChapter.EMPTY

    val sources = obtainSources(bibleModuleAbbreviation, profilePrefs)
    if (sources.isEmpty()) return SubheadingsInBibleTextChapter.EMPTY

    // The module must be prepared before currentVersification is read and before any references
    // are converted.
    versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))
    val currentVersification = versificationCoordinator.currentVersification
    // The linked map keeps insertion order, which after the sort below is ascending verse order.
    val subheadingsByNativeVerse = linkedMapOf<Int, MutableList<SubheadingInBibleTextItem>>()

    loadSubheadingsFromSources(
        sources = sources,
        nativeBookNumber = nativeBookNumber,
        nativeChapterNumber = nativeChapterNumber,
        verses = verses,
        bibleModuleAbbreviation = bibleModuleAbbreviation,
        currentVersification = currentVersification
    )
        .flatten()
        .sortedWith(
            compareBy<SubheadingInBibleTextItem>(
                { it.bibleNativeVerseNumber },
                { it.orderIfSeveral ?: 0 },
                { it.sourceAbbreviation }
            )
        )
        .forEach { item ->
            subheadingsByNativeVerse.getOrPut(item.bibleNativeVerseNumber) { mutableListOf() }.add(item)
        }

    return SubheadingsInBibleTextChapter(subheadingsByNativeVerse)
}
