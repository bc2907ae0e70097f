/*
 * Computes the word count one hide step should hide. Zero available words gives 0, and two or
 * fewer words in total give 1. Otherwise the count is total×8/36, rounded, then capped at the
 * available count. For example, 20 words give 4.44, rounded to 4; with 3 available, the result is
 * 3.
 */
package ua.fenvovan.mp.domain.memorize.exercise

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost

object WordsToHideCalculator {
    private const val PROPORTION_SETTING_LOWER = 8f
    private const val PROPORTION_SETTING_UPPER = 36f
    private const val WILL_RESULT_IN_ZERO = 2
    private const val DEFAULT_VALUE = 1

    fun calculateWordsToHide(allWordsCount: Int, availableWordsCount: Int): Int {
        val numberOfWordsTarget = when {
            availableWordsCount == 0 -> 0
            allWordsCount <= WILL_RESULT_IN_ZERO -> DEFAULT_VALUE
            else -> (allWordsCount * PROPORTION_SETTING_LOWER / PROPORTION_SETTING_UPPER).roundToInt()
        }
        return availableWordsCount.coerceAtMost(numberOfWordsTarget)
    }
}
