/*
 * Holds the switches for Strong number usage searching, summary layout and copying. All of them
 * default to false except combineTopicsWithAnd.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

data class StrongNumberUsageOptions(
    val singleNearestWordOnly: Boolean = false,
    val usingMorphology: Boolean = false,
    val sortingSummaryAlphabetically: Boolean = false,
    val sortingSummaryByMorphologyFirst: Boolean = false,
    val summaryInColumn: Boolean = false,
    val copyWithStrongNumbers: Boolean = false,
    val showExplanations: Boolean = false,
    val combineTopicsWithAnd: Boolean = true,
) {
    /**
     * True only when alphabetical sorting and morphology are both on, so usingMorphology true with
     * alphabetical sorting false gives false.
     */
    val sortingSummaryByMorphologyFirstVisible: Boolean
        get() = sortingSummaryAlphabetically && usingMorphology
}
