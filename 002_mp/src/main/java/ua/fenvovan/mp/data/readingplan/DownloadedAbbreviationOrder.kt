/*
 * Compares strings through their lowercased forms, so ordering ignores case and "AB" equals "ab".
 */
package ua.fenvovan.mp.data.readingplan

import java.util.Comparator

object DownloadedAbbreviationOrder : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        return a.lowercase().compareTo(b.lowercase())
    }
}
