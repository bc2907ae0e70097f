package ua.fenvovan.mp.domain.dictionary.lookup

/**
 * UI-facing snapshot for lookup-index import: percent, current module abbreviation,
 * whether the inline detail may be shown, and optional failure classification.
 */
data class DictionaryLookupIndexingProgress(
    val running: Boolean = false,
    val percent: Int = 0,
    val currentAbbreviation: String = "",
    val detailVisible: Boolean = false,
    val failure: DictionaryLookupIndexingFailureKind? = null,
) {
    /**
     * Only the label is clamped, so percent 120 shows "100%" and -5 shows "0%".
     */
    val percentLabel: String
        get() = "${percent.coerceIn(0, 100)}%"
}
