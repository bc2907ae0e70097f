/*
 * A function object that ignores its argument and always returns null.
 */
package ua.fenvovan.mp.feature.bible.window

internal object ItemKeyNull : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
