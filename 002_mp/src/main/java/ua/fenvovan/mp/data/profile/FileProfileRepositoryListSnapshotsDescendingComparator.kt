/*
 * Orders snapshot name strings in descending lexicographic order by swapping the arguments, so "b"
 * precedes "a".
 */
package ua.fenvovan.mp.data.profile

class FileProfileRepositoryListSnapshotsDescendingComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val av = (a as String)
        val bv = (b as String)
        return compareValues(bv, av)
    }
}
