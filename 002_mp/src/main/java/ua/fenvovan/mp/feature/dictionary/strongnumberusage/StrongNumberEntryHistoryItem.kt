/*
 * Pairs a Strong number with its info label, empty when the label adds nothing.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

data class StrongNumberEntryHistoryItem(
    val strongNumber: String,
    val info: String,
)
