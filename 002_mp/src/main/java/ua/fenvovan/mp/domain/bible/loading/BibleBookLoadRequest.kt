/*
 * Names the module and reference to load, optionally limited to a single chapter.
 */
package ua.fenvovan.mp.domain.bible.loading

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative

data class BibleBookLoadRequest(
    val moduleAbbreviation: String,
    val reference: BibleReferenceNative,
    val singleChapterOnly: Boolean = false
)
