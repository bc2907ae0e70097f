/*
 * Describes a composite Bible module that draws its books from other modules, with each component
 * naming a source module abbreviation. Questions about routing, such as which module supplies a
 * book or which component first touches a testament, walk the components in list order. Custom
 * book sets are passed through so the components can resolve their book numbers. Language and
 * Strong's-number queries get their lookup data from the caller as a map or a predicate. Companion
 * helpers handle case-insensitive lookup and uniqueness checks of abbreviations across composites
 * and physical modules.
 */
package ua.fenvovan.mp.domain.module.composite

import ua.fenvovan.mp.domain.bookset.CustomBookSet

data class CompositeBibleModule(
    val abbreviation: String,
    val description: String = "",
    val components: List<CompositeBibleModuleComponent> = emptyList(),
) {
    /**
     * Trims the text fields and drops components whose normalized abbreviation ends up empty; the
     * remaining components keep their order.
     */
    fun normalized(): CompositeBibleModule = copy(
        abbreviation = abbreviation.trim(),
        description = description.trim(),
        components = components.map(CompositeBibleModuleComponent::normalized).filter { it.moduleAbbreviation.isNotEmpty() },
    )

    /**
     * Only the first covering component counts: if its abbreviation is blank, the result is null
     * rather than falling through to a later component.
     */
    fun sourceModuleAbbreviation(bookNumber: Int, customBookSets: List<CustomBookSet> = emptyList()): String? {
        return components.firstOrNull { component -> component.coversBook(bookNumber, customBookSets) }
            ?.moduleAbbreviation
            ?.takeIf(String::isNotBlank)
    }

    // Each book goes to the first component that covers it; later components only get books not yet claimed.
    fun sourceAssignments(customBookSets: List<CustomBookSet> = emptyList()): List<CompositeBibleSourceAssignment> {
        val claimedBooks = mutableSetOf<Int>()
        return buildList {
            components.forEach { component ->
                val abbreviation = component.moduleAbbreviation.trim()
                if (abbreviation.isEmpty()) return@forEach
                // For example, if the first component resolves books 10..20 and the second
                // resolves 15..30, the second is assigned only 21..30; a component left with no
                // books is omitted.
                val books = component.resolvedBookNumbers(customBookSets).filter { it !in claimedBooks }.toSet()
                if (books.isEmpty()) return@forEach
                claimedBooks += books
                add(CompositeBibleSourceAssignment(abbreviation, books))
            }
        }
    }

    fun firstComponentMappingOldTestament(customBookSets: List<CustomBookSet> = emptyList()): CompositeBibleModuleComponent? =
        firstComponentMappingTestament(false, customBookSets)

    fun firstComponentMappingNewTestament(customBookSets: List<CustomBookSet> = emptyList()): CompositeBibleModuleComponent? =
        firstComponentMappingTestament(true, customBookSets)

    /**
     * A component's language value may hold "ot/nt" codes. The first code counts for its Old
     * Testament books, and the second, or the first again, counts for its New Testament books;
     * codes collect per testament in first-seen order without duplicates.
     */
    fun derivedLanguage(languageByModuleAbbreviation: Map<String, String>, customBookSets: List<CustomBookSet> = emptyList()): String {
        val otCodes = linkedSetOf<String>()
        val ntCodes = linkedSetOf<String>()
        components.forEach { component ->
            val moduleAbbreviation = component.moduleAbbreviation.trim()
            if (moduleAbbreviation.isEmpty()) return@forEach
            val infoLanguage = languageByModuleAbbreviation[moduleAbbreviation].orEmpty()
            val codes = languageCodes(infoLanguage)
            if (codes.isEmpty()) return@forEach
            val otLanguage = codes.first()
            val ntLanguage = codes.getOrElse(1) { otLanguage }
            val books = component.resolvedBookNumbers(customBookSets)
            if (books.any { !isNewTestament(it) }) otCodes += otLanguage
            if (books.any(::isNewTestament)) ntCodes += ntLanguage
        }
        val ot = otCodes.joinToString(separator = "/")
        val nt = ntCodes.joinToString(separator = "/")
        // For example, component A with "uk/en" covering both testaments and B with "ru" covering
        // only the New Testament give ot "uk" and nt "en/ru", so the result is "uk/en/ru". If both
        // sides are "uk", the result is just "uk"; with no known languages it is empty.
        return when {
            ot.isEmpty() -> nt
            nt.isEmpty() -> ot
            ot == nt -> ot
            else -> "$ot/$nt"
        }
    }

    /**
     * Components with blank abbreviations are never passed to the predicate.
     */
    fun containsStrongNumbers(componentHasStrongNumbers: (String) -> Boolean): Boolean =
        components.any { component ->
            val abbreviation = component.moduleAbbreviation.trim()
            abbreviation.isNotEmpty() && componentHasStrongNumbers(abbreviation)
        }

    companion object {
        /**
         * Trims the query but compares it, ignoring case, against stored abbreviations as they
         * are, untrimmed.
         */
        fun find(modules: List<CompositeBibleModule>, abbreviation: String): CompositeBibleModule? {
            val trimmed = abbreviation.trim()
            if (trimmed.isEmpty()) return null
            return modules.firstOrNull { it.abbreviation.equals(trimmed, ignoreCase = true) }
        }

        /**
         * "uk / en/" yields ["uk", "en"]; empty input yields an empty list.
         */
        fun languageCodes(infoLanguageValue: String): List<String> =
            infoLanguageValue.split('/').map { it.trim() }.filter(String::isNotEmpty)

        /**
         * A match among physical abbreviations always counts as taken. ignoreAbbreviation only
         * exempts a composite whose trimmed name equals it, which lets a composite's current name
         * be left out of the check.
         */
        fun abbreviationTaken(
            abbreviation: String,
            composites: List<CompositeBibleModule>,
            physicalAbbreviations: Collection<String>,
            ignoreAbbreviation: String? = null,
        ): Boolean {
            val trimmed = abbreviation.trim()
            if (trimmed.isEmpty()) return false
            val ignored = ignoreAbbreviation?.trim().orEmpty()
            if (physicalAbbreviations.any { it.equals(trimmed, ignoreCase = true) }) return true
            return composites.any { composite ->
                val existing = composite.abbreviation.trim()
                if (existing.isEmpty() || !existing.equals(trimmed, ignoreCase = true)) return@any false
                if (ignored.isNotEmpty() && existing.equals(ignored, ignoreCase = true)) return@any false
                true
            }
        }

        // New Testament books start at book number 470.
        private fun isNewTestament(bookNumber: Int): Boolean = bookNumber >= 470
    }

    /**
     * A component whose books span both testaments qualifies for either query.
     */
    private fun firstComponentMappingTestament(newTestament: Boolean, customBookSets: List<CustomBookSet>): CompositeBibleModuleComponent? =
        components.firstOrNull { component ->
            component.resolvedBookNumbers(customBookSets).any { bookNumber ->
                isNewTestament(bookNumber) == newTestament
            }
        }
}
