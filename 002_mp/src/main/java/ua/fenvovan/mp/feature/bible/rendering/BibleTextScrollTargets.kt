/*
 * Computes the next scroll offset for paging Bible text, either by roughly one viewport or by
 * verse, from laid-out lines that carry a scrollY and words tagged with chapter and verse numbers.
 * bibleTextScrollTarget picks the mode and delegates to bibleScreenScrollTarget or
 * bibleVerseScrollTarget, which call forward or back helpers and clamp the result to
 * 0..maxScrollY. A null result means no movement: empty input, direction 0, or a target equal to
 * the current position. Lines are expected in ascending position order, since the scans stop at
 * their first match and lineIndexAtOrBeforeScrollY binary-searches them.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.profile.bible.BibleTextScrollBy
import ua.fenvovan.mp.domain.profile.bible.shouldScrollByVerse

internal fun bibleScreenScrollTarget(
    lines: List<BibleScrollLine>,
    currentScrollY: Int,
    maxScrollY: Int,
    viewportHeightPx: Int,
    direction: Int,
): Int? {
    // Any positive direction pages forward and any negative one pages back.
    if (lines.isEmpty() || viewportHeightPx <= 0 || direction == 0) {
        return null
    }

    val rawTarget =
        if (direction > 0) {
            bibleScreenScrollTargetForward(
                lines = lines,
                currentScrollY = currentScrollY,
                viewportHeightPx = viewportHeightPx,
            )
        } else {
            bibleScreenScrollTargetBack(
                lines = lines,
                currentScrollY = currentScrollY,
                viewportHeightPx = viewportHeightPx,
            )
        } ?: return null

    // For example, at the end of the text maxScrollY equals currentScrollY, so the clamped target
    // matches and null is returned.
    val targetScrollY = rawTarget.coerceIn(0, maxScrollY)
    return targetScrollY.takeIf { it != currentScrollY }
}

/** Returns the scroll position of the last line that is visible in the viewport. */
internal fun bibleScreenScrollTargetForward(
    lines: List<BibleScrollLine>,
    currentScrollY: Int,
    viewportHeightPx: Int,
): Int? {
    var scrollPositionFound = false
    var scrollPosition = 0

    // Keeps the last line whose top lies in [currentScrollY, currentScrollY + viewport), so that
    // line becomes the new top. For example, lines at 0, 40, 80 and 120 with current 0 and
    // viewport 100 give 80. Lines above the viewport are skipped, and the loop breaks at the first
    // line past the visible run.
    for (line in lines) {
        if (line.scrollY >= currentScrollY && line.scrollY < currentScrollY + viewportHeightPx) {
            scrollPositionFound = true
            scrollPosition = line.scrollY
        } else if (scrollPositionFound) {
            break
        }
    }

    // Null when no line top falls inside the viewport, for example when one line is taller than
    // the viewport.
    return scrollPosition.takeIf { scrollPositionFound }
}

/**
 * Returns the first line whose top is at most one viewport above currentScrollY. For example,
 * current 300 and viewport 100 with lines every 40px gives 200.
 */
internal fun bibleScreenScrollTargetBack(
    lines: List<BibleScrollLine>,
    currentScrollY: Int,
    viewportHeightPx: Int,
): Int? {
    lines.forEach { line ->
        if (line.scrollY + viewportHeightPx >= currentScrollY) {
            return line.scrollY
        }
    }
    return null
}

/**
 * First targets the line where the neighbouring verse starts. It steps again only when that
 * clamped target equals the current position.
 */
internal fun bibleVerseScrollTarget(
    lines: List<BibleScrollLine>,
    currentScrollY: Int,
    maxScrollY: Int,
    chapterNumber: Int,
    verseNumber: Int,
    direction: Int,
): Int? {
    if (
        lines.isEmpty() ||
        direction == 0 ||
        chapterNumber <= 0 ||
        verseNumber <= 0
    ) {
        return null
    }

    val rawStartTarget =
        if (direction > 0) {
            bibleVerseScrollTargetForward(lines, chapterNumber, verseNumber)
        } else {
            bibleVerseScrollTargetBack(lines, chapterNumber, verseNumber)
        } ?: return null
    val startTarget = rawStartTarget.coerceIn(0, maxScrollY)

    if (startTarget != currentScrollY) {
        return startTarget
    }

    // Already at the target: step relative to the verse actually being read at the current position.
    val currentReading =
        readingChapterAndVerseAtScrollY(lines, currentScrollY)
            ?: (chapterNumber to verseNumber)
    // Forward uses the AfterScrollY variant so a line at or above the current position cannot be
    // chosen again.
    val rawNextTarget =
        if (direction > 0) {
            bibleVerseScrollTargetForwardAfterScrollY(
                lines = lines,
                currentScrollY = currentScrollY,
                chapterNumber = currentReading.first,
                verseNumber = currentReading.second,
            )
        } else {
            bibleVerseScrollTargetBack(
                lines = lines,
                chapterNumber = currentReading.first,
                verseNumber = currentReading.second,
            )
        } ?: return null

    return rawNextTarget
        .coerceIn(0, maxScrollY)
        .takeIf { it != currentScrollY }
}

/**
 * Finds the verse's first line, then scans on for the first line holding any word of a later verse
 * (higher chapter, or same chapter and higher verse). If the verse's first line already starts the
 * next verse, that same line is returned. Null if the verse is absent or nothing follows it.
 */
internal fun bibleVerseScrollTargetForward(
    lines: List<BibleScrollLine>,
    chapterNumber: Int,
    verseNumber: Int,
): Int? {
    var index = lines.firstOrNull { line -> line.containsChapterAndVerse(chapterNumber, verseNumber) }
        ?.let { lines.indexOf(it) }
        ?: return null

    while (index < lines.size) {
        val line = lines[index]
        val hasLaterVerse =
            line.words.any { word ->
                word.chapterNumber > chapterNumber || (
                    word.chapterNumber == chapterNumber &&
                        word.verseNumber > verseNumber
                    )
            }

        if (hasLaterVerse) {
            return line.scrollY
        }

        index += 1
    }

    return null
}

internal fun bibleVerseScrollTargetForwardAfterScrollY(
    lines: List<BibleScrollLine>,
    currentScrollY: Int,
    chapterNumber: Int,
    verseNumber: Int,
): Int? {
    // Same later-verse test as the forward search, but lines at or above currentScrollY are
    // ignored.
    lines.forEach { line ->
        if (line.scrollY <= currentScrollY) {
            return@forEach
        }
        val hasLaterVerse =
            line.words.any { word ->
                word.chapterNumber > chapterNumber || (
                    word.chapterNumber == chapterNumber &&
                        word.verseNumber > verseNumber
                    )
            }
        if (hasLaterVerse) {
            return line.scrollY
        }
    }
    return null
}

/**
 * Returns the scroll position of the first line of the verse preceding the given one,
 * or the top when it can't be determined.
 */
internal fun bibleVerseScrollTargetBack(
    lines: List<BibleScrollLine>,
    chapterNumber: Int,
    verseNumber: Int,
): Int? {
    if (lines.isEmpty()) {
        return null
    }

    var scrollPosition = 0
    var lineIndex = 0
    // Stops one index before the verse's first line, or at -1 when the verse is on the first line.
    // If the verse is never found, lineIndex ends at lines.size and the result is 0.
    while (lineIndex < lines.size) {
        val line = lines[lineIndex]
        if (line.containsChapterAndVerse(chapterNumber, verseNumber)) {
            lineIndex--
            break
        }
        scrollPosition = line.scrollY
        lineIndex++
    }

    var scrollPositionFound = false
    if (lineIndex >= 0 && lineIndex < lines.size) {
        val previousLine = lines[lineIndex]
        // The previous verse is taken from the last word of the line before the target verse.
        val previousChapterNumber = previousLine.effectiveChapterNumber()
        val previousVerseNumber = previousLine.effectiveVerseNumber()
        // Walks back while lines still hold the previous verse. For example, with L1 (40) in verse
        // 1, L2 (80) in verses 1 and 2, L3 (120) in verse 2 and L4 in verse 3, the walk stops at
        // L1 and returns 80.
        while (lineIndex >= 0) {
            val line = lines[lineIndex]
            if (!line.containsChapterAndVerse(previousChapterNumber, previousVerseNumber)) {
                scrollPositionFound = true
                break
            }
            scrollPosition = line.scrollY
            lineIndex--
        }
    }

    // If the walk runs past the first line while still inside the previous verse, the result is
    // the top, 0.
    return if (scrollPositionFound) scrollPosition else 0
}

internal fun bibleVerseStartOrPreviousScrollTarget(
    lines: List<BibleScrollLine>,
    currentScrollY: Int,
    maxScrollY: Int,
): Int? {
    if (lines.isEmpty()) {
        return null
    }

    val currentReading =
        readingChapterAndVerseAtScrollY(lines, currentScrollY)
            ?: return currentScrollY.takeIf { it > 0 }?.let { 0 }

    val currentVerseStart =
        lines.firstOrNull { line ->
            line.containsChapterAndVerse(
                chapterNumber = currentReading.first,
                verseNumber = currentReading.second,
            )
        }?.scrollY

    // Mid-verse, goes back to the start of the current verse; otherwise goes to the previous
    // verse.
    if (currentVerseStart != null && currentVerseStart < currentScrollY) {
        // coerceAtLeast keeps coerceIn from throwing when maxScrollY is negative.
        return currentVerseStart.coerceIn(0, maxScrollY.coerceAtLeast(0))
    }

    return bibleVerseScrollTarget(
        lines = lines,
        currentScrollY = currentScrollY,
        maxScrollY = maxScrollY,
        chapterNumber = currentReading.first,
        verseNumber = currentReading.second,
        direction = -1,
    )
}

internal fun BibleScrollLine.effectiveChapterNumber(): Int {
    // A line without words yields 0, which readingChapterAndVerseAtScrollY treats as unknown.
    return words.lastOrNull()?.chapterNumber ?: 0
}

internal fun BibleScrollLine.effectiveVerseNumber(): Int {
    return words.lastOrNull()?.verseNumber ?: 0
}

internal fun readingChapterAndVerseAtScrollY(lines: List<BibleScrollLine>, scrollY: Int): Pair<Int, Int>? {
    if (lines.isEmpty()) {
        return null
    }

    val startIndex = lineIndexAtOrBeforeScrollY(lines, scrollY)

    // Walks up to the nearest line that has a positive chapter and verse, skipping lines without
    // words.
    for (index in startIndex downTo 0) {
        val line = lines[index]
        val chapterNumber = line.effectiveChapterNumber()
        val verseNumber = line.effectiveVerseNumber()
        if (chapterNumber > 0 && verseNumber > 0) {
            return chapterNumber to verseNumber
        }
    }

    return null
}

// Binary search for the line covering scrollY, or the closest line before it.
private fun lineIndexAtOrBeforeScrollY(lines: List<BibleScrollLine>, scrollY: Int): Int {
    var low = 0
    var high = lines.lastIndex
    while (low <= high) {
        // ushr halves the sum without turning it negative on Int overflow.
        val mid = (low + high) ushr 1
        val line = lines[mid]
        when {
            line.bottomPx <= scrollY -> low = mid + 1
            // A line covers scrollY when blockTopPx() <= scrollY < bottomPx.
            line.blockTopPx() <= scrollY -> return mid
            else -> high = mid - 1
        }
    }
    // With no covering line, low is the first line below scrollY, so low - 1 is the nearest line
    // above it. The value is clamped to 0 when scrollY lies above every line.
    return (low - 1).coerceAtLeast(0)
}

internal fun bibleTextScrollTarget(
    lines: List<BibleScrollLine>,
    currentScrollY: Int,
    maxScrollY: Int,
    viewportHeightPx: Int,
    direction: Int,
    scrollByVerse: Boolean,
    chapterNumber: Int,
    verseNumber: Int,
): Int? {
    return if (scrollByVerse) {
        // The verse read at the current position takes precedence. The passed chapter and verse
        // are used only when none can be read.
        val reading = readingChapterAndVerseAtScrollY(lines, currentScrollY)
        bibleVerseScrollTarget(
            lines = lines,
            currentScrollY = currentScrollY,
            maxScrollY = maxScrollY,
            chapterNumber = reading?.first ?: chapterNumber,
            verseNumber = reading?.second ?: verseNumber,
            direction = direction,
        )
    } else {
        bibleScreenScrollTarget(
            lines = lines,
            currentScrollY = currentScrollY,
            maxScrollY = maxScrollY,
            viewportHeightPx = viewportHeightPx,
            direction = direction,
        )
    }
}

/**
 * Derives the verse or screen mode from scrollBy and the number of Bible windows.
 */
internal fun bibleTextScrollTarget(
    lines: List<BibleScrollLine>,
    currentScrollY: Int,
    maxScrollY: Int,
    viewportHeightPx: Int,
    direction: Int,
    scrollBy: BibleTextScrollBy,
    bibleWindowCount: Int,
    chapterNumber: Int,
    verseNumber: Int,
): Int? {
    return bibleTextScrollTarget(
        lines = lines,
        currentScrollY = currentScrollY,
        maxScrollY = maxScrollY,
        viewportHeightPx = viewportHeightPx,
        direction = direction,
        scrollByVerse = scrollBy.shouldScrollByVerse(bibleWindowCount),
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
    )
}
