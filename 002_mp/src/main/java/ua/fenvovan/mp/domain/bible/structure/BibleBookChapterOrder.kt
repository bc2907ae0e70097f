/*
 * Orders the held chapter numbers by distance from a given chapter, nearest first, and puts the
 * later chapter ahead of the earlier one when two are equally far.
 */
package ua.fenvovan.mp.domain.bible.structure

/**
 * Outward chapter progression.
 */
class BibleBookChapterOrder(
    val chapterNumbers: List<Int>,
) {

    fun outwardOf(currentChapterNumber: Int): List<Int> {
        if (chapterNumbers.isEmpty()) {
            return emptyList()
        }

        // The set collapses duplicate chapter numbers, so each chapter appears at most once in the
        // result.
        val availableChapterNumbers = chapterNumbers.toSet()
        val minChapterNumber = chapterNumbers.minOrNull() ?: return emptyList()
        val maxChapterNumber = chapterNumbers.maxOrNull() ?: return emptyList()
        // Distance to the farther end of the range reaches every chapter, even when the current
        // chapter lies outside the range: current 10 with chapters 1..5 gives max(9, -5) = 9.
        val maxDistance = maxOf(
            currentChapterNumber - minChapterNumber,
            maxChapterNumber - currentChapterNumber,
        )
        val orderedChapterNumbers = mutableListOf<Int>()

        // For chapters 1..5 and current 3 the loop yields 3, 4, 2, 5, 1. A current chapter missing
        // from the list is left out but still sets the distances.
        for (distance in 0..maxDistance) {
            val forwardChapterNumber = currentChapterNumber + distance
            if (availableChapterNumbers.contains(forwardChapterNumber)) {
                orderedChapterNumbers += forwardChapterNumber
            }

            val backwardChapterNumber = currentChapterNumber - distance
            // At distance 0 both directions point at the current chapter, so the backward check is
            // skipped to avoid adding it twice.
            if (distance != 0 && availableChapterNumbers.contains(backwardChapterNumber)) {
                orderedChapterNumbers += backwardChapterNumber
            }
        }

        return orderedChapterNumbers
    }

}
