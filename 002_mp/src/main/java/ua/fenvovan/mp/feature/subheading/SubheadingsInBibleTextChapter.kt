/*
 * Groups a chapter's subheading items under integer verse keys.
 */
package ua.fenvovan.mp.feature.subheading

data class SubheadingsInBibleTextChapter(
    val itemsByNativeVerse: Map<Int, List<SubheadingInBibleTextItem>> = emptyMap(),
) {
    companion object {
        /**
         * Equal to any instance built without arguments, since data class equality compares the
         * map.
         */
        val EMPTY = SubheadingsInBibleTextChapter()
    }
}
