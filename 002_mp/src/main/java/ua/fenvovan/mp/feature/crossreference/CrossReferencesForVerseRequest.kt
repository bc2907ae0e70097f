/*
 * Holds the window, module, book labels and verse reference that a cross-reference lookup needs.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference

data class CrossReferencesForVerseRequest(
    val windowId: String,
    val bibleModuleAbbreviation: String,
    val bookAbbreviation: String,
    val bookTitle: String,
    val reference: BibleReference,
)
