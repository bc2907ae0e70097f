/*
 * Represents a half-open span of character positions, start inclusive and end exclusive, ordered
 * by start and then by end. The companion intersects two spans and merges a list into sorted spans
 * that neither overlap nor touch.
 */
package ua.fenvovan.mp.domain.bible.search.engine

/**
 * The end is a var in a data class, so equals and hashCode change when it moves; a range should
 * not be moved while it is a set element or map key.
 */
data class CharacterRange(val startCharInclusive: Int, var endCharacterExclusive: Int): Comparable<CharacterRange> {

    fun moveEndCharacterFurtherBy(numChars: Int) {
        endCharacterExclusive += numChars
    }

    /**
     * Empty ranges such as [4,4) and any negative start are invalid.
     */
    fun isValid() =
        (0 <= startCharInclusive) && (startCharInclusive < endCharacterExclusive)

    override fun compareTo(other: CharacterRange): Int {
        var result = startCharInclusive.compareTo(other.startCharInclusive)
        if (result == 0) {
            result = endCharacterExclusive.compareTo(other.endCharacterExclusive)
        }
        return result
    }

    companion object {
        /**
         * Returns the intersection, so disjoint inputs give a start at or past the end, which
         * isValid rejects. Example: [2,5) and [4,8) give [4,5), while [2,4) and [4,8) give [4,4).
         */
        fun overlap(first: CharacterRange, second: CharacterRange): CharacterRange {
            val leftMost = if (first.startCharInclusive <= second.startCharInclusive) first else second
            val rightMost = if (leftMost === first) second else first

            return CharacterRange(
                Math.max(leftMost.startCharInclusive, rightMost.startCharInclusive),
                Math.min(leftMost.endCharacterExclusive, rightMost.endCharacterExclusive))
        }

        fun sortAndCombineOverlapping(characterRanges: List<CharacterRange>): List<CharacterRange> {
            // Works on a copy, so the caller's list is not reordered. Empty and single-element
            // lists skip the loop.
            val optimizedCharacterRanges = characterRanges.toMutableList()

            optimizedCharacterRanges.sort()

            var index = 0
            while (index < optimizedCharacterRanges.size - 1) {
                val characterRange = optimizedCharacterRanges[index]
                val nextCharacterRange = optimizedCharacterRanges[index + 1]

                // Touching ranges fail the overlap test because their intersection is empty, hence
                // the separate start-equals-end check.
                if (overlap(characterRange, nextCharacterRange).isValid() ||
                    (nextCharacterRange.startCharInclusive == characterRange.endCharacterExclusive)
                ) {
                    val combinedCharacterRange = CharacterRange(
                        characterRange.startCharInclusive,
                        Math.max(characterRange.endCharacterExclusive, nextCharacterRange.endCharacterExclusive))
                    // Both neighbours are removed at the same index and replaced by the merge. The
                    // index stays put, so the merged range is then tested against the next one.
                    // Example: [0,3),[2,5),[5,7),[9,10) becomes [0,7),[9,10).
                    optimizedCharacterRanges.removeAt(index)
                    optimizedCharacterRanges.removeAt(index)
                    optimizedCharacterRanges.add(index, combinedCharacterRange)
                } else {
                    index++
                }
            }

            return optimizedCharacterRanges
        }

        /**
         * Shared (-1,-1) instance that fails isValid.
         */
        val invalid = CharacterRange(-1, -1)
    }
}
