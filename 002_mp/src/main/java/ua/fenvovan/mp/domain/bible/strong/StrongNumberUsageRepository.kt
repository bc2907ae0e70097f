/*
 * Declares the suspending lookup that returns verse rows for Strong topics within one module.
 */
package ua.fenvovan.mp.domain.bible.strong

import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo

interface StrongNumberUsageRepository {

    /**
     * The isCancelled parameter defaults to a check that always returns false.
     */
    suspend fun fetchHits(
        moduleAbbreviation: String,
        topics: List<String>,
        bookSetNumbers: Set<Int>?,
        moduleInfo: BibleModuleInfo?,
        combineWithAnd: Boolean,
        isCancelled: () -> Boolean = { false },
    ): List<StrongNumberUsageVerseRow>?
}
