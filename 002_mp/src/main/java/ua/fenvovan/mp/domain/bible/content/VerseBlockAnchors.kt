/*
 * Maps each verse number to the first and last verse-text block holding it, telling callers
 * whether a block opens or closes a multi-block verse.
 */
package ua.fenvovan.mp.domain.bible.content

class VerseBlockAnchors(
    private val firstBlockIndexByVerse: Map<Int, Int>,
    private val lastBlockIndexByVerse: Map<Int, Int>
) {
    /**
     * A verse with no recorded block answers true for any block index.
     */
    fun isFirstBlockForVerse(blockIndex: Int, verseNumber: Int): Boolean =
        firstBlockIndexByVerse[verseNumber].let { it == null || it == blockIndex }

    fun isLastBlockForVerse(blockIndex: Int, verseNumber: Int): Boolean =
        lastBlockIndexByVerse[verseNumber].let { it == null || it == blockIndex }

    companion object {
        fun from(blocks: List<BibleContentBlock>): VerseBlockAnchors {
            val first = HashMap<Int, Int>()
            val last = HashMap<Int, Int>()
            blocks.forEachIndexed { blockIndex, block ->
                if (block.kind != BibleContentWordKind.VERSE_TEXT) return@forEachIndexed
                val verseNumbers = block.words
                    .mapNotNull { it.verseNumber.takeIf { vn -> vn > 0 } }
                    .distinct()
                for (vn in verseNumbers) {
                    // The earliest index sticks and later ones overwrite last: verse 3 in blocks 2
                    // and 5 gives first 2, last 5.
                    first.getOrPut(vn) { blockIndex }
                    last[vn] = blockIndex
                }
            }
            return VerseBlockAnchors(first, last)
        }
    }
}
