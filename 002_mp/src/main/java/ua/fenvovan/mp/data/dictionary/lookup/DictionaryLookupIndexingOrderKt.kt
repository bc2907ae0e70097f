/*
 * Ordering and decision rules for lookup indexing. Modules and catalog rows whose abbreviation or
 * name equals their language code sort first, and the rest sort alphabetically, ignoring case.
 * Helpers decide which rows get topic suffixes, which rows need reindexing, and what progress
 * percentage to report.
 */
@file:JvmName("DictionaryLookupIndexingOrderKt")

package ua.fenvovan.mp.data.dictionary.lookup

import kotlin.comparisons.compareBy

import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow

/**
 * False sorts before true, so language-code modules lead; e.g. with language en, modules Zed, EN,
 * abc end up as EN, abc, Zed.
 */
fun sortInstalledModulesForIndexing(
    installed: List<DictionaryLookupIndexBuilder.InstalledDictionaryModuleSnapshot>
): List<DictionaryLookupIndexBuilder.InstalledDictionaryModuleSnapshot> =
    installed.sortedWith(compareBy({ !isLanguageCodeModule(it) }, { it.info.abbreviation.lowercase() }))

fun sortCatalogRowsForIndexing(
    rows: List<DictionaryLookupCatalogRow>
): List<DictionaryLookupCatalogRow> =
    rows.sortedWith(compareBy({ !isLanguageCodeDictionary(it) }, { it.name.lowercase() }))

fun isLanguageCodeModule(module: DictionaryLookupIndexBuilder.InstalledDictionaryModuleSnapshot): Boolean =
    module.info.abbreviation.equals(module.info.language, ignoreCase = true)

fun isLanguageCodeDictionary(row: DictionaryLookupCatalogRow): Boolean =
    row.name.equals(row.language, ignoreCase = true)

/**
 * Topic suffixes are skipped for empty dictionaries (zero or negative row count), for
 * language-code dictionaries and for concordances.
 */
fun shouldIndexTopicSuffixes(row: DictionaryLookupCatalogRow): Boolean {
    if (row.dictionaryRows <= 0) return false
    if (isLanguageCodeDictionary(row)) return false
    if (row.type == DictionaryType.CONCORDANCE) return false
    return true
}

/**
 * Reindexing is needed when any one of three holds: the row changed, the version check failed, or
 * the last indexing did not succeed.
 */
fun needsDictionaryLookupIndexing(row: DictionaryLookupCatalogRow, versionOk: Boolean): Boolean =
    row.isChanged || !versionOk || !row.indexedSuccessfully

// Never reports 100 while units are still being counted.
fun dictionaryLookupIndexingProgressPercent(completedUnits: Int, totalUnits: Int): Int =
    (completedUnits.coerceAtLeast(0) * 100 / totalUnits.coerceAtLeast(1)).coerceIn(0, 99)
