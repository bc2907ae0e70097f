/*
 * Orders installed modules by abbreviation without regard to case, lowercasing both sides before
 * comparing.
 */
package ua.fenvovan.mp.di

import java.util.Comparator

import ua.fenvovan.mp.domain.module.InstalledModule

class InstalledModuleAbbreviationComparator<T> : Comparator<InstalledModule> {
    override fun compare(a: InstalledModule, b: InstalledModule): Int {
        // For example "kjv" and "KJV" compare equal, and "abc" sorts before "ABD".
        return compareValues(a.abbreviation.lowercase(), b.abbreviation.lowercase())
    }
}
