/*
 * Applies a per-row content-type function to the row at a list index.
 */
package ua.fenvovan.mp.feature.memorize

private class SpeechSubstitutionsContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<MemorizeSpeechSubstitutionRow>,
) : (Int) -> Any? {
    /**
     * Out-of-range indices throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
