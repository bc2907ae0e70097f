/*
 * Reads the composite modules from the profile preferences on every call, so changes to the
 * preferences show up at once. It also maps an abbreviation to the module to read for a book, or
 * to the modules behind it.
 */
package ua.fenvovan.mp.domain.module.composite

import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class CompositeBibleModules(
    private val profilePrefs: () -> ProfilePrefs? = { null },
) {
    fun modules(): List<CompositeBibleModule> {
        // Without a profile there are no composites, so every abbreviation is then treated as a
        // plain module.
        val prefs = profilePrefs() ?: return emptyList()
        return prefs.modules.compositeBibleModules
            .map { it.normalized() }
            .filter { it.abbreviation.isNotEmpty() }
    }

    fun customBookSets(): List<CustomBookSet> = profilePrefs()?.bookSets?.customBookSets.orEmpty()

    fun find(abbreviation: String): CompositeBibleModule? {
        return CompositeBibleModule.find(modules(), abbreviation)
    }

    fun resolveReadAbbreviation(moduleAbbreviation: String, bookNumber: Int): String {
        // An abbreviation that is not a composite passes through unchanged. So does a composite
        // that yields no source for this book.
        val composite = find(moduleAbbreviation) ?: return moduleAbbreviation
        return composite.sourceModuleAbbreviation(
            bookNumber,
            customBookSets(),
        ) ?: moduleAbbreviation
    }

    fun resolvePhysicalAbbreviations(moduleAbbreviation: String): List<String> {
        val key = moduleAbbreviation.trim()
        if (key.isEmpty()) return emptyList()
        // Example: components " KJV ", "KJV" and "" give ["KJV"]. If every component is blank, the
        // key itself is returned.
        val composite = find(key) ?: return listOf(key)
        return composite.components
            .map { it.moduleAbbreviation.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .ifEmpty { listOf(key) }
    }
}
