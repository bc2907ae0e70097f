/*
 * Wraps a candidate comparator and breaks its ties by display relative path, ignoring case.
 */
package ua.fenvovan.mp.data.importpath

import java.util.Locale

import ua.fenvovan.mp.domain.importpath.ImportCandidate

private class DisplayPathTieBreaker(private val previous: Comparator<ImportCandidate>) : Comparator<ImportCandidate> {
    override fun compare(a: ImportCandidate, b: ImportCandidate): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Locale.ROOT makes lowercasing the same on every device locale, so "A/x" and "a/x" still
        // compare as equal.
        return compareValues(a.displayRelativePath.lowercase(Locale.ROOT), b.displayRelativePath.lowercase(Locale.ROOT))
    }
}
