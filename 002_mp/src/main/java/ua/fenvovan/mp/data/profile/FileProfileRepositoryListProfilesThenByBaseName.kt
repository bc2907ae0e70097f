/*
 * Chains onto a prior comparator and, only when it ties, orders profile catalog entries by base
 * name, case-sensitively.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry

class FileProfileRepositoryListProfilesThenByBaseName<T>(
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
            val av = (a as ProfileCatalogEntry).baseName
            val bv = (b as ProfileCatalogEntry).baseName
            // Plain String order compares code units, so "Zeta" sorts before "alpha".
            compareValues(av, bv)
        }
    }
}
