/*
 * Holds one word's text, optional morphology code and a mutable occurrence count, and builds
 * display and sort strings from them.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

data class StrongNumberUsageWordInfo(
    val word: String,
    val morphologyCode: String?,
    val morphologyFirst: Boolean,
    var occurrenceCount: Int = 0,
) {
    fun wordWithMorphology(): String {
        return if (morphologyCode.isNullOrEmpty()) {
            word
        } else {
            "$word $morphologyCode"
        }
    }

    /**
     * The parameter overrides the stored flag for a single call. For example, word "logos", code
     * "N", flag true gives "N logos"; a null or empty code always gives the bare word.
     */
    fun wordAndMorphologyForSorting(morphologyFirst: Boolean = this.morphologyFirst): String {
        return if (morphologyCode.isNullOrEmpty()) {
            word
        } else if (morphologyFirst) {
            "$morphologyCode $word"
        } else {
            "$word $morphologyCode"
        }
    }
}
