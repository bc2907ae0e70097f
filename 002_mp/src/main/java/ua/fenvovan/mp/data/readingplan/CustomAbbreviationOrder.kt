/*
 * Orders strings by comparing their lowercased forms, so case is ignored and "Ab" equals "aB".
 */
package ua.fenvovan.mp.data.readingplan

import java.util.Comparator

object CustomAbbreviationOrder : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        return a.lowercase().compareTo(b.lowercase())
    }
}
