/*
 * Suspending lookup of a module's fragment texts, returned as a map keyed by fragment id.
 */
package ua.fenvovan.mp.domain.modulehtml

interface ModuleHtmlContentFragmentAsyncLoader {
    suspend fun loadFragments(
        moduleAbbreviationOrFileNameBeginning: String,
        fragmentIds: Set<String>
    ): Map<String, String>
}
