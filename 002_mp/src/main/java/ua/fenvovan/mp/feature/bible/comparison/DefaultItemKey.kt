/*
 * Key function that returns null for every item, of any type.
 */
package ua.fenvovan.mp.feature.bible.comparison

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
