/*
 * A single stateless instance that accepts any argument and always returns null.
 */
package ua.fenvovan.mp.feature.annotation

// Default per-item lambda of the lazy list: yields no value for any item.
private object AnnotationsForVerseDefaultKey : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
