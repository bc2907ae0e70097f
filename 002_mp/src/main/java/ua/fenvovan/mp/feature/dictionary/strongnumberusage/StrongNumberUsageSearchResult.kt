/*
 * Pairs the found usage items with a summary map that is nested two string keys deep.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

private data class StrongNumberUsageSearchResult(
    val items: List<StrongNumberUsageItem>,
    val summary: Map<String, Map<String, StrongNumberUsageWordInfo>>,
)
