/*
 * Caches each module's fragment map under its cache key. The first request loads the map through
 * the blocking loader, and later requests are answered from memory. Preloaded fragments are stored
 * under the key of the storage's own abbreviation, and blank tokens fall back to that
 * abbreviation.
 */
package ua.fenvovan.mp.domain.modulehtml

class ModuleHtmlContentFragmentStorage(
    private val moduleAbbreviation: String,
    private val loader: ModuleHtmlContentFragmentModuleLoader,
    preloadedFragments: Map<String, String>? = null
) {
    private val fragmentsByModuleAbbreviation = mutableMapOf<String, Map<String, String>>()

    init {
        preloadedFragments?.let {
            fragmentsByModuleAbbreviation[moduleHtmlFragmentCacheKey(moduleAbbreviation)] = it
        }
    }

    fun fragment(moduleAbbreviationOrFileNameBeginning: String, fragmentId: String): String {
        val key = moduleHtmlFragmentCacheKey(moduleAbbreviationOrFileNameBeginning, moduleAbbreviation)
        // The loader gets the raw token, and even an empty result is cached, so each key loads at
        // most once until clear.
        val fragments = fragmentsByModuleAbbreviation.getOrPut(key) {
            loader.loadFragments(moduleAbbreviationOrFileNameBeginning)
        }
        return fragments[fragmentId].orEmpty()
    }

    fun clear() {
        fragmentsByModuleAbbreviation.clear()
    }

    /** True when the module's fragments are already cached. */
    fun isModuleCached(moduleAbbreviationOrFileNameBeginning: String): Boolean =
        fragmentsByModuleAbbreviation.containsKey(
            moduleHtmlFragmentCacheKey(moduleAbbreviationOrFileNameBeginning, moduleAbbreviation)
        )
}
