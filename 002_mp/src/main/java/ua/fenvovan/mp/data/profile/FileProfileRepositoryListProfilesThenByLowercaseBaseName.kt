/*
 * Chains onto a prior comparator and, only when it ties, orders profile catalog entries by base
 * name ignoring case.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry

class FileProfileRepositoryListProfilesThenByLowercaseBaseName<T>(
    private val thenBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare !=
            0
        ) {
            previousCompare
        } else {
            // Lowercasing both names puts "alpha" before "Zeta"; names equal apart from case
            // compare as 0.
            val av = (a as ProfileCatalogEntry).baseName.lowercase()
            val bv = (b as ProfileCatalogEntry).baseName.lowercase()
            compareValues(av, bv)
        }
    }
}
