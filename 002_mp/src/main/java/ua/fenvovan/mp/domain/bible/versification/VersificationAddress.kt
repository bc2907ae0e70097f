package ua.fenvovan.mp.domain.bible.versification

import kotlin.comparisons.compareValuesBy

/**
 * Chapter/verse coordinate to align between versification profiles, with an optional
 * segment-level address for split verses.
 *
 * A whole-verse reference is modeled by `VersificationAddress(book, chapter, verse)`.
 * A segment-level reference is modeled by the same shape with a non-null `segment` value.
 *
 * A ref whose `segment` is null is a whole-verse reference. A ref with a non-null
 * `segment` is segment-level.
 *
 * @property bookNumber book number.
 * @property chapter chapter number.
 * @property verse verse number.
 * @property segment source segment number for split-verse refs, or `null` when
 *   the reference is whole-verse.
 */
data class VersificationAddress(
    val bookNumber: Int,
    val chapter: Int,
    val verse: Int,
    val segment: Int? = null,
) : Comparable<VersificationAddress> {
    /**
     * True for any non-null segment, 0 included, even though 0 also stands for a whole verse in
     * alignment rows.
     */
    val isSegmentLevel: Boolean get() = segment != null

    /**
     * Orders by book, chapter and verse first, then by segment. A whole-verse ref sorts before the
     * positive segments of its own verse and after every segment of the previous verse.
     */
    override fun compareTo(other: VersificationAddress): Int {
        val byVerse = compareValuesBy(
            this,
            other,
            { it.bookNumber },
            { it.chapter },
            { it.verse },
        )
        if (byVerse != 0) return byVerse
        // A missing segment sorts as segment 0.
        return (segment ?: 0).compareTo(other.segment ?: 0)
    }
}
