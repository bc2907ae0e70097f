/*
 * Splits a Bible outline into a day-by-day reading schedule of a requested length and measures how
 * evenly the verse load falls across the days. The public generate asks
 * ReadingPlanChapterBreakPolicy whether chapters may be broken. It then builds DraftPortion
 * records either from whole chapters or from verse ranges and turns them into ReadingPlanItem
 * values. Both builders walk the outline book by book against cumulative targets from
 * cumulativeTargets, so rounding error does not pile up on the final day. verseLoadsByDay and
 * maxToMeanLoadRatio turn a finished list of items back into per-day verse totals and a single
 * balance figure.
 */
package ua.fenvovan.mp.domain.readingplan

import kotlin.math.roundToInt

/** Generates legacy ranges by `durationDays` without calendar dates. */
object ReadingPlanGenerator {
    /**
     * How many verses a day may differ from the ideal load, in percent of that load (absolute value rounded).
     */
    const val VERSES_PER_DAY_ALLOWED_VARIATION_PERCENT = 25

    /**
     * Maximum allowed average load for "remaining days" relative to the current total average.
     */
    const val MAX_REMAINING_AVERAGE_RATIO = 1.35

    /**
     * Target "maximum day" to "average total load" ratio.
     */
    const val TARGET_MAX_DAY_LOAD_RATIO = 1.50

    /**
     * Every item gets the same abbreviation and numbering flag, with evening set to false. Day,
     * item index, book and chapter/verse bounds come straight from the draft, and a verse of 0
     * marks a whole-chapter bound.
     */
    fun generate(
        abbreviation: String,
        outline: ReadingPlanBibleOutline,
        durationDays: Int,
        breakChaptersRequested: Boolean,
        russianNumbering: Boolean = false,
        splitHints: ReadingPlanSplitHints = ReadingPlanSplitHints.chapterEndsOnly,
    ): List<ReadingPlanItem> {
        // A zero or negative duration is treated as a one-day plan rather than producing nothing.
        val duration = durationDays.coerceAtLeast(1)
        val useParts = ReadingPlanChapterBreakPolicy.shouldUseChapterParts(
            breakChaptersRequested = breakChaptersRequested,
            chaptersTotal = outline.totalChapters,
            durationDays = duration,
        )
        // Verse-level drafts may split chapters and use splitHints; whole-chapter drafts ignore
        // the hints entirely.
        val drafts = if (useParts) {
            generateByChapterParts(outline, duration, splitHints)
        } else {
            generateByEntireChapters(outline, duration)
        }
        return drafts.map { part ->
            ReadingPlanItem(
                readingPlanAbbreviation = abbreviation,
                day = part.day,
                evening = false,
                item = part.item,
                bookNumber = part.bookNumber,
                startChapter = part.startChapter,
                startVerse = part.startVerse,
                endChapter = part.endChapter,
                endVerse = part.endVerse,
                russianNumbering = russianNumbering,
            )
        }
    }

    /**
     * Delegates the normalized settings to the other overload. splitHints is not taken from the
     * settings, so this path always uses the chapter-ends-only default.
     */
    fun generate(
        settings: ReadingPlanCustomSettings,
        outline: ReadingPlanBibleOutline,
    ): List<ReadingPlanItem> {
        val normalized = settings.normalized()
        return generate(
            abbreviation = normalized.abbreviation,
            outline = outline,
            durationDays = normalized.durationDays,
            breakChaptersRequested = normalized.breakChapters,
            russianNumbering = normalized.russianNumbering,
        )
    }

    /**
     * Sums the number of verses the items assign to each day.
     */
    fun verseLoadsByDay(
        items: List<ReadingPlanItem>,
        outline: ReadingPlanBibleOutline,
    ): Map<Int?, Int> {
        // Building the lookup once makes each chapter's verse count a hash lookup instead of a
        // scan of the outline.
        val verseCount = outlineVerseLookup(outline)
        return items
            .groupingBy { it.day }
            .fold(0) { acc, item -> acc + verseCount(item, verseCount) }
    }

    /**
     * Gives how much heavier the busiest day is than the average day. For example, loads 10, 20
     * and 30 have mean 20, so the ratio is 30/20 = 1.5.
     */
    fun maxToMeanLoadRatio(loads: Collection<Int>): Double {
        if (loads.isEmpty()) return 0.0
        val mean = loads.sum().toDouble() / loads.size
        // Prevents a division by zero when all loads are zero; 0.0 then stands for "no measurable
        // load", the same as for an empty input.
        if (mean <= 0.0) return 0.0
        return loads.max().toDouble() / mean
    }

    /**
     * One scheduled range inside a single book. A startVerse or endVerse of 0 means the range
     * begins or ends on a chapter boundary.
     */
    internal data class DraftPortion(
        val day: Int,
        val item: Int,
        val bookNumber: Int,
        val startChapter: Int,
        val startVerse: Int,
        val endChapter: Int,
        val endVerse: Int,
    ) {
        /**
         * Splits the range into a partial first chapter, a run of whole chapters (verses 0..0)
         * and a partial last chapter, numbering the resulting items consecutively.
         */
        fun asSchedulePortions(verseCount: (Int) -> Int): List<DraftPortion> {
            // An inverted chapter range produces no items rather than an invalid one.
            if (startChapter > endChapter) return emptyList()
            // A start verse of 0 or 1 both count as starting at the top of the chapter.
            val startsAtChapterStart = startVerse <= 1
            val lastChapterVerseCount = verseCount(endChapter)
            // The end counts as the chapter end when it is 0 or less, or reaches the known verse
            // count. When the lookup returns 0 for the chapter, only an end of 0 or less
            // qualifies.
            val endsAtChapterEnd = endVerse <= 0 ||
                (lastChapterVerseCount > 0 && endVerse >= lastChapterVerseCount)
            // Inside one chapter, a full chapter collapses to the 0..0 form. Otherwise the verse
            // bounds are kept, and an end on the chapter boundary is written as the actual last
            // verse number.
            if (startChapter == endChapter) {
                return listOf(
                    if (startsAtChapterStart && endsAtChapterEnd) {
                        range(item, startChapter, 0, endChapter, 0)
                    } else {
                        range(
                            item = item,
                            fromChapter = startChapter,
                            fromVerse = startVerse.coerceAtLeast(1),
                            toChapter = endChapter,
                            toVerse = if (endsAtChapterEnd && lastChapterVerseCount > 0) lastChapterVerseCount else endVerse,
                        )
                    },
                )
            }

            val result = ArrayList<DraftPortion>(3)
            var nextItem = item
            if (!startsAtChapterStart) {
                // Clamping to startVerse keeps this piece from ending before it starts when the
                // lookup has no verse count for the chapter.
                val firstChapterVerseCount = verseCount(startChapter).coerceAtLeast(startVerse)
                result += range(
                    item = nextItem,
                    fromChapter = startChapter,
                    fromVerse = startVerse,
                    toChapter = startChapter,
                    toVerse = firstChapterVerseCount,
                )
                nextItem++
            }

            // Example: 3:5 through 6:10, where chapter 6 has 20 verses, gives three pieces
            // numbered item, item+1 and item+2. They are 3:5 to the end of chapter 3, then
            // chapters 4–5 as 0..0, then 6:1–6:10.
            val firstCompleteChapter = if (startsAtChapterStart) startChapter else startChapter + 1
            val lastCompleteChapter = if (endsAtChapterEnd) endChapter else endChapter - 1
            if (firstCompleteChapter <= lastCompleteChapter) {
                result += range(nextItem, firstCompleteChapter, 0, lastCompleteChapter, 0)
                nextItem++
            }
            // The closing partial chapter always starts at verse 1, because the earlier pieces
            // already cover everything before it.
            if (!endsAtChapterEnd) {
                result += range(
                    item = nextItem,
                    fromChapter = endChapter,
                    fromVerse = 1,
                    toChapter = endChapter,
                    toVerse = endVerse,
                )
            }
            return result
        }

        /**
         * copy keeps day and bookNumber, so every piece stays on the same day and book as the
         * original range.
         */
        private fun range(
            item: Int,
            fromChapter: Int,
            fromVerse: Int,
            toChapter: Int,
            toVerse: Int,
        ): DraftPortion {
            return copy(
                item = item,
                startChapter = fromChapter,
                startVerse = fromVerse,
                endChapter = toChapter,
                endVerse = toVerse,
            )
        }
    }

    /**
     * Assigns whole chapters to days, and a portion never crosses a book boundary. Each day ends
     * as soon as the running chapter count reaches its cumulative target.
     */
    internal fun generateByEntireChapters(
        outline: ReadingPlanBibleOutline,
        durationDays: Int,
    ): List<DraftPortion> {
        val totalChapters = outline.totalChapters
        if (totalChapters <= 0 || durationDays <= 0) return emptyList()

        // Capping at totalChapters keeps every day from being empty; a 5-chapter outline asked for
        // 10 days becomes a 5-day plan.
        val duration = durationDays.coerceAtMost(totalChapters).coerceAtLeast(1)

        // Cumulative assignment: prefix[i] ~ round(total*(i+1)/duration).
        // Since duration is capped at totalChapters, every day gets at least one chapter.
        val cumTargets = cumulativeTargets(totalChapters, duration)

        val portions = ArrayList<DraftPortion>(duration)
        var day = 1
        var item = 1
        var cumulative = 0

        // Books with no chapters add no portions and do not advance the day or the cumulative
        // count.
        for (book in outline.books) {
            val chapters = book.chapters
            if (chapters.isEmpty()) continue

            var currentStart = chapters.first().chapterNumber
            var currentCount = 0

            for (index in chapters.indices) {
                cumulative += 1
                currentCount += 1

                val isLastChapterOfBook = index == chapters.lastIndex
                // The final day has no target check, so it takes every remaining chapter. For 10
                // chapters over 3 days the targets are 3, 7 and 10, so day 1 closes after the
                // third chapter and day 2 after the seventh.
                val dayTargetReached = day < duration && cumulative >= cumTargets[day - 1]

                // A book end with no day target closes only the portion. The day stays open, and
                // the next book starts a new item on the same day.
                if (dayTargetReached || isLastChapterOfBook) {
                    portions += DraftPortion(
                        day = day,
                        item = item,
                        bookNumber = book.bookNumber,
                        startChapter = currentStart,
                        startVerse = 0,
                        endChapter = chapters[index].chapterNumber,
                        endVerse = 0,
                    )

                    if (dayTargetReached) {
                        day += 1
                        item = 1
                    } else {
                        item += 1
                    }

                    currentCount = 0
                    // After a book's last chapter, the next book's loop resets currentStart
                    // itself.
                    if (!isLastChapterOfBook) {
                        currentStart = chapters[index + 1].chapterNumber
                    }
                }
            }
        }

        return portions
    }

    /**
     * Assigns verse ranges to days, so a day may end mid-chapter. A portion is emitted whenever a
     * day closes or a book runs out, and asSchedulePortions then cuts it into schedule pieces.
     */
    internal fun generateByChapterParts(
        outline: ReadingPlanBibleOutline,
        durationDays: Int,
        splitHints: ReadingPlanSplitHints,
    ): List<DraftPortion> {
        val totalVerses = outline.totalVerses
        if (totalVerses <= 0 || durationDays <= 0) return emptyList()

        // Cumulative verse equalization: prefix[i] ≈ round(total*(i+1)/duration), so drift does not accumulate
        // into the last day.
        val duration = durationDays.coerceAtLeast(1)
        val cumTargets = cumulativeTargets(totalVerses, duration)
        // Average load per day. shouldCloseChapterPartsDay uses it to stop an early close from
        // overloading the later days.
        val averageTotalLoad = totalVerses.toDouble() / duration

        val portions = ArrayList<DraftPortion>(duration * 2)
        var day = 1
        var item = 1
        var cumulative = 0
        // currentDayTotal counts the verses on the open day. Unlike item, it carries over across
        // book boundaries until the day closes.
        var currentDayTotal = 0

        for (book in outline.books) {
            val chapters = book.chapters
            if (chapters.isEmpty()) continue

            // startChapter and startVerse mark where the portion not yet emitted begins. They move
            // forward each time a portion is emitted.
            var startChapter = chapters.first().chapterNumber
            var startVerse = 1
            val verseCountByChapter = chapters.associate { it.chapterNumber to it.verseCount }

            for (chapterIndex in chapters.indices) {
                val chapter = chapters[chapterIndex]
                // Only the chapter where an open portion starts can resume mid-chapter; later
                // chapters of the same portion are read from verse 1.
                var verse = if (chapter.chapterNumber == startChapter) startVerse else 1

                while (verse <= chapter.verseCount) {
                    val dayTargetCumulative = if (day < duration) {
                        cumTargets[day - 1]
                    } else {
                        // Last day takes the entire remainder without exception.
                        totalVerses
                    }
                    // At least one verse is always requested, even when the target is already met,
                    // so each pass of the loop moves verse forward.
                    val remainingForIdeal = if (day < duration) {
                        (dayTargetCumulative - cumulative).coerceAtLeast(1)
                    } else {
                        (totalVerses - cumulative).coerceAtLeast(1)
                    }
                    // Aims to end exactly on the day target, but never past the current chapter.
                    val targetEnd = minOf(verse + remainingForIdeal - 1, chapter.verseCount)
                    // The split search gets the whole day's load (verses already read plus verses
                    // still owed), so its tolerance window matches the size of the day.
                    val safeEnd = findGoodVerseToSplitAfter(
                        splitHints = splitHints,
                        bookNumber = book.bookNumber,
                        chapter = chapter,
                        dayNumber = day,
                        versesToAllocateForDay = remainingForIdeal + currentDayTotal,
                        candidateVerseNumber = targetEnd,
                    ).let { if (it < verse) targetEnd else it }
                    // A search result before the current position falls back to targetEnd, which
                    // is at least verse, so included is always at least one.
                    val included = safeEnd - verse + 1
                    cumulative += included
                    currentDayTotal += included
                    verse = safeEnd + 1

                    val isLastChapterFinished = chapterIndex == chapters.lastIndex && verse > chapter.verseCount
                    // passes duration - day, the number of days after this one. The last day never
                    // closes, so it keeps taking verses to the end of the outline, and only book
                    // ends split its portions.
                    val canCloseDay = day < duration &&
                        shouldCloseChapterPartsDay(
                            cumulative = cumulative,
                            dayTargetCumulative = dayTargetCumulative,
                            versesToAllocateForDay = remainingForIdeal,
                            currentDayTotal = currentDayTotal,
                            totalVerses = totalVerses,
                            remainingDaysIncludingThisOne = duration - day,
                            averageTotalLoad = averageTotalLoad,
                        )

                    // A portion runs from the saved start to the verse just read. A closed day
                    // restarts item numbering at 1, while a book end on an open day continues
                    // numbering past the pieces just added.
                    if (canCloseDay || isLastChapterFinished) {
                        val daySlice = DraftPortion(
                            day = day,
                            item = item,
                            bookNumber = book.bookNumber,
                            startChapter = startChapter,
                            startVerse = startVerse,
                            endChapter = chapter.chapterNumber,
                            endVerse = verse - 1,
                        ).asSchedulePortions { chapterNumber ->
                            verseCountByChapter[chapterNumber] ?: 0
                        }
                        portions += daySlice

                        if (canCloseDay) {
                            day += 1
                            item = 1
                            currentDayTotal = 0
                        } else {
                            item += daySlice.size
                        }

                        // The next portion starts after the last verse read, or at the next
                        // chapter number when this chapter was finished.
                        if (verse > chapter.verseCount) {
                            startChapter = chapter.chapterNumber + 1
                            startVerse = 1
                        } else {
                            startChapter = chapter.chapterNumber
                            startVerse = verse
                        }
                    }
                }
            }
        }

        return portions
    }

    /** Cumulative targets: `targets[i] = round(total*(i+1)/duration)`, kept non-decreasing. */
    internal fun cumulativeTargets(total: Int, duration: Int): IntArray {
        require(duration > 0)
        // Uses Long to avoid overflow, and adding duration/2 before the integer division rounds to
        // the nearest value. For a total of 10 over 4 days this yields 3, 5, 8 and 10.
        val targets = IntArray(duration) { i -> ((total.toLong() * (i + 1) + duration / 2) / duration).toInt() }
        targets[targets.lastIndex] = total // last element is always strictly equal to total
        // Makes the targets non-decreasing, so no day is given a negative share.
        for (i in 1 until targets.size) { if (targets[i] < targets[i - 1]) targets[i] = targets[i - 1] }
        return targets
    }

    /**
     * Returns 25% of the day's load, rounded. For example, 30 verses give 7.5, which rounds to 8.
     */
    internal fun allowedVerseVariation(versesToAllocateForDay: Int): Int {
        return (versesToAllocateForDay * VERSES_PER_DAY_ALLOWED_VARIATION_PERCENT / 100.0).roundToInt()
    }

    /**
     * Decides whether the current day may be closed, keeping cumulative progress near the targets
     * so that the remaining days are not overloaded.
     */
    private fun shouldCloseChapterPartsDay(
        cumulative: Int,
        dayTargetCumulative: Int,
        versesToAllocateForDay: Int,
        currentDayTotal: Int,
        totalVerses: Int,
        remainingDaysIncludingThisOne: Int,
        averageTotalLoad: Double,
    ): Boolean {
        // Example with 1000 verses over 10 days: day 1 has target 100 and a variation of 25.
        // Closing is refused below 75 and forced at 100. In between, it depends on the day total
        // and on the average left for the remaining days.
        val variation = allowedVerseVariation(versesToAllocateForDay)
        if (cumulative < dayTargetCumulative - variation) return false
        if (cumulative >= dayTargetCumulative) return true
        // Between the two targets: a day may close earlier than the ideal only if it is already "valid".
        if (currentDayTotal < versesToAllocateForDay - variation) return false
        if (remainingDaysIncludingThisOne <= 0) return true
        // Closing day 1 at cumulative 80 leaves 920 verses for 9 days, about 102 each. That is
        // within 100 × 1.35 = 135, so the day may close.
        val remaining = (totalVerses - cumulative).toDouble()
        val remainingAveragePerDay = remaining / remainingDaysIncludingThisOne
        return remainingAveragePerDay <= averageTotalLoad * MAX_REMAINING_AVERAGE_RATIO
    }

    /**
     * Moves the proposed end verse to a nearby preferred split point within the day's allowed
     * variation. The result is always a verse number inside the chapter.
     */
    private fun findGoodVerseToSplitAfter(
        splitHints: ReadingPlanSplitHints,
        bookNumber: Int,
        chapter: ReadingPlanBibleOutline.Chapter,
        dayNumber: Int,
        versesToAllocateForDay: Int,
        candidateVerseNumber: Int,
    ): Int {
        val allowedVariation = allowedVerseVariation(versesToAllocateForDay)
        // The chapter's last verse is always added as a candidate, so finishing the chapter is
        // accepted whenever it lies within range.
        val preferred = splitHints.preferredSplitAfterVerses(bookNumber, chapter.chapterNumber, chapter.verseCount) +
            chapter.verseCount

        // Alternating search direction by day: on even days, prefer the split to the left,
        // on odd days to the right.
        val preferredDirection = if (dayNumber % 2 == 0) -1 else 1

        // Steps outward from the candidate one verse at a time, up to allowedVariation steps. It
        // skips numbers outside the chapter and returns the first preferred verse.
        fun searchIn(direction: Int): Int? {
            for (delta in 0..allowedVariation) {
                val verseNumber = candidateVerseNumber + direction * delta
                if (verseNumber !in 1..chapter.verseCount) continue
                if (verseNumber in preferred) return verseNumber
                if (delta == allowedVariation) break
            }
            return null
        }

        searchIn(preferredDirection)?.let { return it }
        // On odd days a failed rightward search also tries leftward. On even days only the left
        // side is searched.
        if (preferredDirection != -1) searchIn(-1)?.let { return it }

        val safeTarget = candidateVerseNumber.coerceIn(1, chapter.verseCount)
        // When no preferred point was found, a short tail is absorbed into the day. With 40
        // verses, candidate 33 and variation 8, the end moves to 40.
        return if (chapter.verseCount - safeTarget <= allowedVariation) {
            chapter.verseCount
        } else {
            safeTarget
        }
    }

    /**
     * A book/chapter pair missing from the outline reads as 0 verses, and verseCount skips such
     * chapters.
     */
    private fun outlineVerseLookup(outline: ReadingPlanBibleOutline): (Int, Int) -> Int {
        val map = HashMap<Long, Int>()
        for (book in outline.books) {
            for (chapter in book.chapters) {
                map[pack(book.bookNumber, chapter.chapterNumber)] = chapter.verseCount
            }
        }
        return { book, chapter -> map[pack(book, chapter)] ?: 0 }
    }

    /**
     * Puts the book number in the upper 32 bits and the chapter in the lower 32. The mask keeps a
     * negative chapter from overwriting the book bits through sign extension.
     */
    private fun pack(book: Int, chapter: Int): Long = (book.toLong() shl 32) or (chapter.toLong() and 0xFFFFFFFFL)

    /**
     * Counts the verses an item covers, where 0 in startVerse or endVerse means the whole first or
     * last chapter. Example: 3:5 to 5:0 with 20 verses per chapter gives 16 + 20 + 20 = 56.
     */
    private fun verseCount(
        item: ReadingPlanItem,
        verseCount: (Int, Int) -> Int,
    ): Int {
        var total = 0
        for (chapter in item.startChapter..item.endChapter) {
            val chapterVerseCount = verseCount(item.bookNumber, chapter)
            if (chapterVerseCount <= 0) continue
            val from = if (chapter == item.startChapter && item.startVerse > 0) item.startVerse else 1
            // An end verse past the chapter's known length is clamped, so an overshoot does not
            // inflate the load.
            val to = if (chapter == item.endChapter && item.endVerse > 0) item.endVerse.coerceAtMost(chapterVerseCount) else chapterVerseCount
            if (to >= from) total += to - from + 1
        }
        return total
    }
}
