/*
 * A key function that ignores its argument and returns null for every item.
 */
package ua.fenvovan.mp.feature.annotation

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
