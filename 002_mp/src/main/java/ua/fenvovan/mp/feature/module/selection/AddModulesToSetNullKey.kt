/*
 * A function that ignores its argument and always returns a null key.
 */
package ua.fenvovan.mp.feature.module.selection

private object AddModulesToSetNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
