/*
 * Orders strings case-insensitively by comparing their lowercased forms.
 */
package ua.fenvovan.mp.data.module.catalog

internal class ListAbbreviationsOfKindItemComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValuesBy(a, b) { it.lowercase() }
}
