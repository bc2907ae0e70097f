/*
 * Orders installed modules alphabetically by abbreviation, ignoring case, so "abc" and "ABC"
 * compare equal.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.module.InstalledModule

internal class ModuleAbbreviationComparator : Comparator<InstalledModule> {
    override fun compare(a: InstalledModule, b: InstalledModule): Int =
        compareValues(a.abbreviation.lowercase(), b.abbreviation.lowercase())
}
