/*
 * Orders installed modules by abbreviation, ignoring case. Lowercasing with Locale.ROOT makes the
 * order independent of the device locale.
 */
package ua.fenvovan.mp.workspace.bible

import java.util.Locale

import ua.fenvovan.mp.domain.module.InstalledModule

private class InstalledModuleAbbreviationComparator : Comparator<InstalledModule> {
    override fun compare(a: InstalledModule, b: InstalledModule): Int = compareValues(
        a.abbreviation.lowercase(Locale.ROOT),
        b.abbreviation.lowercase(Locale.ROOT),
    )
}
