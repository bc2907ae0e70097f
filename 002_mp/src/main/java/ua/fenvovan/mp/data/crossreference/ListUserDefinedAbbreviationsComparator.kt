/*
 * Orders strings without regard to case by comparing their Locale.ROOT lowercase forms, so "Gen"
 * and "gen" compare as equal.
 */
package ua.fenvovan.mp.data.crossreference

import java.util.Comparator
import java.util.Locale

class ListUserDefinedAbbreviationsComparator<T> : Comparator<String> {

    override fun compare(object1: String, object2: String): Int {
        return compareValues(object1.lowercase(Locale.ROOT), object2.lowercase(Locale.ROOT))
    }
}
