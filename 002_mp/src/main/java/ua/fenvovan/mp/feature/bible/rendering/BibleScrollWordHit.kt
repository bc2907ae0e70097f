package ua.fenvovan.mp.feature.bible.rendering

/**
 * Результат hit-test слова в снимке scroll-строк: само слово и его позиция (строка, слово).
 */
data class BibleScrollWordHit(
    val word: BibleScrollWord,
    val lineIndex: Int,
    val wordIndex: Int,
) {
    /**
     * Built anew on each read. Data-class equality keeps the copies comparable.
     */
    val location: BibleScrollWordLocation
        get() = BibleScrollWordLocation(lineIndex = lineIndex, wordIndex = wordIndex)
}
