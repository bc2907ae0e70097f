/*
 * Sorts profile catalog entries so default ones come first; every element must be a
 * ProfileCatalogEntry.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry

class FileProfileRepositoryListProfilesDefaultFirstComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val av = (a as ProfileCatalogEntry).isDefault
        val bv = (b as ProfileCatalogEntry).isDefault
        // The arguments are swapped because false sorts below true.
        return compareValues(bv, av)
    }
}
