package ua.fenvovan.mp.domain.crossreference

import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceRangeNative

/**
 * A single inter-Bible-verse link: a source range ([from]) -> a target range ([to]),
 * with a popularity [votes] count and a [userDefined] flag.
 */
data class CrossReference(
    val from: BibleReferenceRangeNative,
    val to: BibleReferenceRangeNative,
    val votes: Int,
    val userDefined: Boolean,
) : Comparable<CrossReference> {

    /**
     * A missing source module reads as an empty string, never null.
     */
    val sourceModuleAbbreviation: String
        get() = from.start.moduleAbbreviation.orEmpty()

    /**
     * Only the source start is read. Instances built by [of] carry the same versification on both
     * ends.
     */
    val versificationId: String?
        get() = from.start.versificationId

    /**
     * Orders by the source sort key, then by the target sort key.
     */
    override fun compareTo(other: CrossReference): Int =
        compareSourceTo(other, forAllVersesInSourceRange = false)
            .takeIf { it != 0 }
            ?: compareTargetTo(other)

    /**
     * Compares by the source book first. With [forAllVersesInSourceRange] two
     * references compare as `0` when their source ranges intersect; otherwise they
     * are ordered by the end verse of the source range.
     */
    fun compareSourceTo(other: CrossReference, forAllVersesInSourceRange: Boolean): Int {
        // Different source books are decided here in both modes, before any chapter or verse is
        // compared.
        from.start.bookNumber.compareTo(other.from.start.bookNumber)
            .takeIf { it != 0 }
            ?.let { return it }

        // In this mode overlapping ranges compare as equal. For example, 3:3-5 equals 3:5-7, and
        // 3:5-7 equals 3:7-9, yet 3:3-5 is still less than 3:7-9.
        if (forAllVersesInSourceRange) {
            // Collapse an unset range end (0) to its start verse.
            val sourceStart = ChapterVerseValue.of(from.start.chapterNumber, from.start.verseNumber)
            // The range end always uses the start chapter, so a source range is treated as lying
            // within one chapter.
            val sourceEnd =
                if (from.verseNumberEnd == 0) sourceStart
                else ChapterVerseValue.of(from.start.chapterNumber, from.verseNumberEnd)
            val otherStart = ChapterVerseValue.of(other.from.start.chapterNumber, other.from.start.verseNumber)
            val otherEnd =
                if (other.from.verseNumberEnd == 0) otherStart
                else ChapterVerseValue.of(other.from.start.chapterNumber, other.from.verseNumberEnd)

            // For source 3:5-7, another source of 3:7 gives 0, 3:8 gives -1 and 3:4 gives 1.
            return when {
                sourceEnd < otherStart -> -1
                sourceStart > otherEnd -> 1
                else -> 0
            }
        }
        // Sort by each range's *end* (or its start, for a single-verse range).
        val sourceKey =
            ChapterVerseValue.of(
                from.start.chapterNumber,
                if (from.verseNumberEnd != 0) from.verseNumberEnd else from.start.verseNumber,
            )
        val otherSourceKey =
            ChapterVerseValue.of(
                other.from.start.chapterNumber,
                if (other.from.verseNumberEnd != 0) other.from.verseNumberEnd else other.from.start.verseNumber,
            )

        // Ordering uses the range end, so 3:2-9 (key 3:9) sorts after 3:5 (key 3:5). Equal keys
        // fall through to the target in [compareTo].
        return sourceKey.compareTo(otherSourceKey)
    }

    /**
     * Direction is ignored, so a link from A to B also matches the pair B, A.
     */
    fun linksSameRangesAs(from: BibleReferenceRangeNative, to: BibleReferenceRangeNative): Boolean =
        (this.from.hasSameBoundsAs(from) && this.to.hasSameBoundsAs(to))
            || (this.from.hasSameBoundsAs(to) && this.to.hasSameBoundsAs(from))

    fun compareTargetTo(other: CrossReference): Int {
        to.start.bookNumber.compareTo(other.to.start.bookNumber)
            .takeIf { it != 0 }
            ?.let { return it }

        to.start.chapterNumber.compareTo(other.to.start.chapterNumber)
            .takeIf { it != 0 }
            ?.let { return it }

        to.start.verseNumber.compareTo(other.to.start.verseNumber)
            .takeIf { it != 0 }
            ?.let { return it }

        // An end of 0 sorts before any set end, so a single-verse target precedes ranges with the
        // same start.
        return to.verseNumberEnd.compareTo(other.to.verseNumberEnd)
    }

    companion object {
        /**
         * Weight substituted for a raw vote count of 0 by [effectiveVotes].
         */
        const val ASSUMED_VOTES_FOR_ZERO_VOTES = 1000

        /**
         * Only a count of exactly 0 is replaced. Other values, including negative ones, are
         * returned unchanged.
         */
        fun effectiveVotes(rawVotes: Int): Int =
            rawVotes.takeUnless { it == 0 } ?: ASSUMED_VOTES_FOR_ZERO_VOTES

        /**
         * Builds a [CrossReference] from its constituent scalars.
         */
        fun of(
            sourceModuleAbbreviation: String,
            bookNumberFrom: Int,
            chapterNumberFrom: Int,
            verseNumberFromStart: Int,
            verseNumberFromEnd: Int = 0,
            bookNumberTo: Int,
            chapterNumberTo: Int,
            verseNumberToStart: Int,
            verseNumberToEnd: Int = 0,
            votes: Int,
            versificationId: String? = null,
            userDefined: Boolean = false,
        ): CrossReference = CrossReference(
            from = BibleReferenceRangeNative.of(
                bookNumberFrom,
                chapterNumberFrom,
                verseNumberFromStart,
                verseNumberFromEnd,
                versificationId,
                sourceModuleAbbreviation,
            ),
            to = BibleReferenceRangeNative.of(
                bookNumberTo,
                chapterNumberTo,
                verseNumberToStart,
                verseNumberToEnd,
                versificationId,
                sourceModuleAbbreviation,
            ),
            votes = votes,
            userDefined = userDefined,
        )

        /**
         * Builds a zero-votes, non-user-defined [CrossReference] used purely as a
         * lookup key for a verse location, module, and versification.
         */
        fun sourceLookupKey(
            bookNumber: Int,
            chapterNumber: Int,
            verseNumber: Int,
            sourceModuleAbbreviation: String = "",
            versificationId: String? = null,
        ): CrossReference = of(
            sourceModuleAbbreviation = sourceModuleAbbreviation,
            bookNumberFrom = bookNumber,
            chapterNumberFrom = chapterNumber,
            verseNumberFromStart = verseNumber,
            bookNumberTo = 0,
            chapterNumberTo = 0,
            verseNumberToStart = 0,
            votes = 0,
            versificationId = versificationId,
            userDefined = false,
        )
    }
}
