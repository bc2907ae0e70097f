/*
 * Returns null as the content type for any item and ignores the argument.
 */
package ua.fenvovan.mp.feature.module.composite

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
