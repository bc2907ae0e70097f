/*
 * A per-item key lambda that returns null for any item.
 */
package ua.fenvovan.mp.feature.annotation

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
