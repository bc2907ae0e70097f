package ua.fenvovan.mp.domain.bible.wordusage

import kotlin.math.roundToLong

/**
 * One ranked row of the word-usage analysis.
 *
 * @property key the displayed spelling
 * @property count how often the item occurs
 * @property percentage the item's share, in percent
 * @property excluded whether the item is excluded from the ranking
 */
data class WordUsageRankedItem(
    val key: String,
    val count: Int,
    val percentage: Double,
    val excluded: Boolean = false,
) {
    /** Percentage rounded to one decimal, with a trailing `%`. */
    val percentageText: String
        get() {
            // Rounds half up to tenths, so 12.36 gives 124 and "12.4%", and 7.0 gives "7.0%".
            val tenths = (percentage * 10).roundToLong()
            return "${tenths / 10}.${tenths % 10}%"
        }
}
