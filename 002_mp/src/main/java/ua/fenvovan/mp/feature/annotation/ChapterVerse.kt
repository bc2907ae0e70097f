/*
 * Orders chapter-verse pairs by chapter, then verse, so (2,1) sorts after (1,30).
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.comparisons.compareValuesBy

internal data class ChapterVerse(val chapter: Int, val verse: Int) : Comparable<ChapterVerse> {
    override fun compareTo(other: ChapterVerse): Int {
        return compareValuesBy(this, other, { it.chapter }, { it.verse })
    }
}
