/*
 * Aliases for the nested topic → word key → word info count maps.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

typealias StrongNumberUsageWordSummary = MutableMap<String, StrongNumberUsageWordInfo>

typealias StrongNumberUsageSummaryData = MutableMap<String, StrongNumberUsageWordSummary>
