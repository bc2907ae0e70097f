/*
 * Orders strings case-insensitively by comparing lowercased copies, so "kjv" and "KJV" compare
 * equal.
 */
package ua.fenvovan.mp.data.bible.versification

import java.util.Comparator

private class VersificationIdComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = a.lowercase().compareTo(b.lowercase())
}
