/*
 * Turns a per-row key function into one that takes a list index.
 */
package ua.fenvovan.mp.feature.memorize

private class SpeechSubstitutionsKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<MemorizeSpeechSubstitutionRow>,
) : (Int) -> Any {
    /**
     * The key comes from the row itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
