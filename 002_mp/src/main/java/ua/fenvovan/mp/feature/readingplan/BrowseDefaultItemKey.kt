/*
 * A key function that returns null for any value it receives.
 */
package ua.fenvovan.mp.feature.readingplan

object BrowseDefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
