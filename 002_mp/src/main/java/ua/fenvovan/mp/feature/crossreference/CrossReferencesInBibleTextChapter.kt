/*
 * Holds one chapter's in-text cross references grouped by native verse number, plus a shared empty
 * instance.
 */
package ua.fenvovan.mp.feature.crossreference

data class CrossReferencesInBibleTextChapter(
    val itemsByNativeVerse: Map<Int, List<CrossReferenceInBibleTextItem>>,
) {
    val isEmpty: Boolean get() = itemsByNativeVerse.isEmpty()

    companion object {
        val EMPTY: CrossReferencesInBibleTextChapter =
            CrossReferencesInBibleTextChapter(emptyMap())
    }
}
