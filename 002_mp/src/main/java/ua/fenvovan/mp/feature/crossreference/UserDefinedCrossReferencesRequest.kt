/*
 * Groups a window id, two abbreviations and a starting BibleReference; fromEnd defaults to null,
 * so callers may pass only the start.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference

data class UserDefinedCrossReferencesRequest(
    val windowId: String,
    val bibleModuleAbbreviation: String,
    val bookAbbreviation: String,
    val fromStart: BibleReference,
    val fromEnd: BibleReference? = null,
)
