/*
 * Returns null as the content type for every item.
 */
package ua.fenvovan.mp.feature.memorize

private object SpeechSubstitutionsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
