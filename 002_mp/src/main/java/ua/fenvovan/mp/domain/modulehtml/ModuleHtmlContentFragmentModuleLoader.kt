/*
 * Blocking lookup of every fragment for one module, keyed by id.
 */
package ua.fenvovan.mp.domain.modulehtml

interface ModuleHtmlContentFragmentModuleLoader {
    fun loadFragments(moduleAbbreviationOrFileNameBeginning: String): Map<String, String>
}
