/*
 * Wraps a candidate comparator and breaks its ties by the exists flag.
 */
package ua.fenvovan.mp.data.importpath

import ua.fenvovan.mp.domain.importpath.ImportCandidate

private class ExistsTieBreaker(private val previous: Comparator<ImportCandidate>) : Comparator<ImportCandidate> {
    override fun compare(a: ImportCandidate, b: ImportCandidate): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Booleans order false before true, so candidates that do not exist sort first.
        return compareValues(a.exists, b.exists)
    }
}
