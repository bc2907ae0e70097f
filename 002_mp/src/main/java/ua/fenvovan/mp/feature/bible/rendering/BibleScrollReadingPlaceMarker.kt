package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.readingplace.ReadingPlace

/**
 * Placement of reading-place markers in the scroll page: a marker is drawn over the anchor word
 * (the verse number, or else the first verse-body word) on the first line of its verse.
 */
object BibleScrollReadingPlaceMarker {
    /** Vertical offset between markers stacked on the same spot, in dp. */
    const val STACK_OFFSET_DP: Float = 4f

    private val HEADING_KINDS = setOf(
        BibleContentWordKind.BOOK_NAME,
        BibleContentWordKind.CHAPTER_TITLE,
        BibleContentWordKind.SUBHEADING,
    )

    /**
     * Whether [lineIndex] is the first line holding verse-body words of [chapter]/[verse]: the closest
     * preceding non-annotation, non-empty line must not contain that verse's body.
     */
    fun isFirstLineOfVerse(lines: List<BibleScrollLine>, lineIndex: Int, chapter: Int, verse: Int): Boolean {
        if (lineIndex !in lines.indices) return false
        val line = lines[lineIndex]
        if (line.isAnnotationInfoLine() || !containsVerseBody(line, chapter, verse)) return false
        // Walks upward past annotation-info and empty lines, and the first other line decides. A
        // heading line never contains verse body, so a verse right after a heading counts as
        // starting here.
        for (previous in lineIndex - 1 downTo 0) {
            val candidate = lines[previous]
            if (!candidate.isAnnotationInfoLine() && candidate.words.isNotEmpty()) {
                return !containsVerseBody(candidate, chapter, verse)
            }
        }
        // No content line above means the verse starts on this line.
        return true
    }

    private fun isHeadingLine(line: BibleScrollLine): Boolean = line.kind in HEADING_KINDS

    /**
     * Heading words carrying the verse's numbers are not body, so a subheading alone never anchors
     * a marker.
     */
    private fun isVerseBodyWord(word: BibleScrollWord, chapter: Int, verse: Int): Boolean =
        word.chapterNumber == chapter && word.verseNumber == verse && word.kind !in HEADING_KINDS

    private fun containsVerseBody(line: BibleScrollLine, chapter: Int, verse: Int): Boolean =
        !isHeadingLine(line) && line.words.any { isVerseBodyWord(it, chapter, verse) }

    /** The word a marker is anchored to: the verse number if present, else the first verse-body word. */
    fun anchorWord(line: BibleScrollLine, chapter: Int, verse: Int): BibleScrollWord? {
        if (isHeadingLine(line)) return null
        val onVerse = line.words.filter { isVerseBodyWord(it, chapter, verse) }
        if (onVerse.isEmpty()) return null
        return onVerse.firstOrNull { it.kind == BibleContentWordKind.VERSE_NUMBER } ?: onVerse.first()
    }

    /**
     * Clamped so a negative word height gives a zero-size marker rather than a negative one.
     */
    fun markerSizePx(anchor: BibleScrollWord): Float = anchor.heightPx.coerceAtLeast(0).toFloat()

    /** Left edge of a marker centered horizontally over [anchor]. */
    fun leftPx(contentOriginXPx: Float, anchor: BibleScrollWord, markerWidthPx: Float): Float {
        // For example, origin 10, x 20 and width 30 give a centre of 45, so a 16 px marker starts
        // at 37.
        val anchorCenterX = contentOriginXPx + anchor.xPx + anchor.widthPx / 2f
        return anchorCenterX - markerWidthPx / 2f
    }

    /** Top edge of a marker sitting on the anchor's baseline, shifted down by its stack position. */
    fun topPx(
        line: BibleScrollLine,
        anchor: BibleScrollWord,
        firstBaselinePx: Float,
        markerHeightPx: Float,
        scrollYPx: Float,
        stackIndex: Int,
        stackOffsetPx: Float,
    ): Float {
        val baselineY = line.scrollY + line.wordTopPx(anchor) + firstBaselinePx.coerceAtLeast(0f)
        // For example, a line at 1000 with word top 5 and baseline 14 puts the baseline at 1019. A
        // 16 px marker with scroll 900, stack index 2 and a 4 px offset then tops at 1019 - 16 -
        // 900 + 8 = 111.
        return baselineY - markerHeightPx - scrollYPx + stackIndex * stackOffsetPx
    }

    /**
     * Filled places of [currentBookNumber] whose verse starts on [lineIndex], sorted by id.
     */
    fun placesOnFirstLine(
        places: List<ReadingPlace>,
        lines: List<BibleScrollLine>,
        lineIndex: Int,
        currentBookNumber: Int,
    ): List<ReadingPlace> {
        if (lineIndex !in lines.indices) return emptyList()
        // Sorting by id gives each place the same stack position whatever order the input list
        // has.
        return places
            .filter { place ->
                val target = place.reference
                // Unfilled places and places without a reference are never placed.
                place.isFilled && target != null &&
                    target.bookNumber == currentBookNumber &&
                    isFirstLineOfVerse(lines, lineIndex, target.chapterNumber, target.verseNumber)
            }
            .sortedBy { it.id }
    }
}
