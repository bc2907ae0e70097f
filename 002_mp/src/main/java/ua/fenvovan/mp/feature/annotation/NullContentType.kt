/*
 * A content type function that returns null for any item.
 */
package ua.fenvovan.mp.feature.annotation


private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(i: Any?) = null
}
