/*
 * A function object that returns a null key for every item passed in.
 */
package ua.fenvovan.mp.feature.module

object ExtraModuleRegistriesDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
