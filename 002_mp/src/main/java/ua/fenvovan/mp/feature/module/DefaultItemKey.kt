/*
 * Key selector that ignores the item it receives and always returns null.
 */
package ua.fenvovan.mp.feature.module

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
