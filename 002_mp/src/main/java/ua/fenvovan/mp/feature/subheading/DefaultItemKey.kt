/*
 * Key function that returns null for every item, whatever its value.
 */
package ua.fenvovan.mp.feature.subheading

private object DefaultItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
