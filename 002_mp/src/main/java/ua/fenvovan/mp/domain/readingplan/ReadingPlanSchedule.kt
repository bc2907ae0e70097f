package ua.fenvovan.mp.domain.readingplan

import ua.fenvovan.mp.common.time.IsoCalendarDates

object ReadingPlanSchedule {
    const val ANNUAL_DURATION_NON_LEAP = 365
    const val ANNUAL_DURATION_LEAP = 366

    /**
     * Builds the calendar-linked day list for a reading plan.
     *
     * When [trackingApplicable] is true, user-marked skipped dates become placeholder days
     * (day number 0, no items). When false, only the built-in leap-day gap of 365-day plans applies.
     *
     * The calendar is anchored at [ReadingPlanProgress.startDateIso]; without tracking and with
     * [scheduleForDateIso] given, it is anchored at the start of the cycle containing that date.
     */
    fun generateDays(
        itemsByDay: Map<Int, List<ReadingPlanItem>>,
        durationDays: Int,
        progress: ReadingPlanProgress,
        trackingApplicable: Boolean,
        scheduleForDateIso: String? = null,
    ): List<ReadingPlanDay> {
        // A zero or negative duration yields no days instead of an endless or meaningless
        // schedule.
        if (durationDays <= 0) return emptyList()

        // A non-tracking plan repeats, so the schedule is re-anchored to the cycle holding the
        // requested date. Tracking always anchors at the stored start date.
        val cycleStartIso = if (!trackingApplicable && scheduleForDateIso != null) {
            cycleStartContaining(progress.startDateIso, scheduleForDateIso, durationDays)
        } else {
            progress.startDateIso
        }
        return if (isAnnualDuration(durationDays)) {
            generateAnnualCycleDays(itemsByDay, durationDays, cycleStartIso, progress, trackingApplicable)
        } else {
            generateFixedDurationDays(itemsByDay, durationDays, cycleStartIso, progress, trackingApplicable)
        }
    }

    /**
     * Day shown on the plan calendar "today" (regardless of completion state).
     * Returns an empty placeholder day if today is not in [days].
     */
    fun dayForCalendarToday(
        days: List<ReadingPlanDay>,
        todayIso: String,
    ): ReadingPlanDay =
        days.firstOrNull { it.dateIso == todayIso }
            ?: ReadingPlanDay(planDayIndex = 0, dateIso = todayIso, items = emptyList(), completed = false)

    /**
     * First plan day with reading items that is not yet fully completed.
     * Skipped placeholder rows and already-finished days are excluded.
     */
    fun firstDayWithIncompleteItems(days: List<ReadingPlanDay>): ReadingPlanDay? =
        days.firstOrNull { !it.skipped && it.items.isNotEmpty() && !it.completed }

    /**
     * Day shown when opening the plan.
     * With tracking: first incomplete reading day. Otherwise: calendar today.
     */
    fun dayToShow(
        days: List<ReadingPlanDay>,
        todayIso: String,
        trackingApplicable: Boolean,
    ): ReadingPlanDay? =
        if (trackingApplicable) {
            firstDayWithIncompleteItems(days)
        } else {
            dayForCalendarToday(days, todayIso)
        }

    /** Calendar days from real [todayIso] to [planDayDateIso] (positive = plan day in the future). */
    fun daysDiffFromToday(planDayDateIso: String, todayIso: String): Int =
        IsoCalendarDates.daysBetween(todayIso, planDayDateIso)

    /** Moves the start date back by [daysDiff] days so the shown plan day maps to today. */
    fun startDateIsoAfterAligningShownDayToToday(currentStartDateIso: String, daysDiff: Int): String =
        IsoCalendarDates.addDays(currentStartDateIso, -daysDiff)

    /** Tracking: 1-based plan day N shown today means today is index N-1 from the plan start. */
    fun startDateIsoForMakeToday(planDayIndex: Int, todayIso: String): String {
        require(planDayIndex >= 1) { "planDayIndex must be >= 1" }
        // For example, plan day 3 shown today gives a start date two days before today.
        return IsoCalendarDates.addDays(todayIso, -(planDayIndex - 1))
    }

    /** Marks every applicable item from days before [todayIso] as completed (tracking plans). */
    fun markCompletedUntilToday(
        days: List<ReadingPlanDay>,
        progress: ReadingPlanProgress,
        todayIso: String,
    ): ReadingPlanProgress {
        var next = progress
        var changed = false
        for (day in days) {
            // This relies on days being in ascending date order, as generateDays produces them.
            // Everything after the first day on or after today is ignored.
            if (IsoCalendarDates.compare(day.dateIso, todayIso) >= 0) break
            if (day.skipped || day.items.isEmpty()) continue
            for (item in day.items) {
                val id = item.itemId()
                if (!next.isItemCompleted(id)) {
                    next = next.withItemCompleted(id, true)
                    changed = true
                }
            }
        }
        // The original instance is returned when nothing changed, so callers can tell by identity
        // that no update is needed.
        return if (changed) next else progress
    }

    /**
     * Module items expanded by repeat days into calendar-day order; the module items themselves
     * when the expansion is empty.
     */
    fun orderedItemsForAdjacentLookup(
        moduleItems: List<ReadingPlanItem>,
        portionRepeatDays: Int,
    ): List<ReadingPlanItem> {
        val expanded = ReadingPlanDayRepetitions.expandItemsByCalendarDay(moduleItems, portionRepeatDays)
        // The expanded map's values are concatenated in the map's iteration order.
        return if (expanded.isEmpty()) moduleItems else expanded.values.flatten()
    }

    /**
     * Next plan item after [from] within the same book that continues its text (next verse in the
     * same chapter, or the start of the next chapter when [from] ended at its chapter's end).
     * With [portionRepeatDays] > 1, continuing to a later day is allowed only when [from] is the
     * last repeat occurrence.
     */
    fun findAdjacentForward(
        orderedItems: List<ReadingPlanItem>,
        from: ReadingPlanItem,
        maxVerseInChapter: (bookNumber: Int, chapter: Int) -> Int,
        portionRepeatDays: Int = 1,
    ): ReadingPlanItem? {
        val startIndex = indexOfAdjacentLookupStart(orderedItems, from)
        if (startIndex < 0) return null
        val fromEndChapter = from.resolvedEndChapter()
        val fromEndVerse = from.endVerse
        val maxEndVerse = maxVerseInChapter(from.bookNumber, fromEndChapter)
        val lastRepeat = ReadingPlanDayRepetitions.coerceRepeatDays(portionRepeatDays)
        // Repeat indices at or above the coerced repeat count are treated as the last repeat. Only
        // then may the search continue onto a later day.
        val fromIsLastRepeat = from.repeatIndex >= lastRepeat
        for (i in startIndex + 1 until orderedItems.size) {
            val item = orderedItems[i]
            // Same book (sequential verse / chapter wrap). Across a repeat-day boundary we only
            // continue when [from] was the last repeat day and the next calendar day is still in the same book.
            if (item.bookNumber != from.bookNumber) continue
            val sameOccurrence = item.day == from.day && item.repeatIndex == from.repeatIndex
            val laterUniqueDayAfterLastRepeat = fromIsLastRepeat && item.day > from.day
            if (!sameOccurrence && !laterUniqueDayAfterLastRepeat) continue
            val sameChapterNextVerse =
                item.startChapter == fromEndChapter &&
                    fromEndVerse > 0 &&
                    item.startVerse == fromEndVerse + 1
            // An end verse of 0 counts as reaching the chapter end. If maxVerseInChapter returns 0
            // or less, only that case qualifies.
            val endedAtChapterEnd = fromEndVerse == 0 || (maxEndVerse > 0 && fromEndVerse == maxEndVerse)
            // A start verse of 0 or 1 both mean the next chapter starts at its beginning.
            val nextChapterContiguous =
                item.startChapter == fromEndChapter + 1 &&
                    endedAtChapterEnd &&
                    item.startVerse <= 1
            if (sameChapterNextVerse || nextChapterContiguous) {
                return item
            }
        }
        return null
    }

    /** Prefer exact occurrence ([itemId]), else the first portion with the same day, evening and item. */
    private fun indexOfAdjacentLookupStart(orderedItems: List<ReadingPlanItem>, from: ReadingPlanItem): Int {
        // Matching on itemId includes the repeat occurrence. The fallback below ignores it and
        // takes the first occurrence of the same day, evening and item.
        val exact = orderedItems.indexOfFirst {
            it.readingPlanAbbreviation.equals(from.readingPlanAbbreviation, ignoreCase = true) &&
                it.itemId() == from.itemId()
        }
        if (exact >= 0) return exact
        return orderedItems.indexOfFirst {
            it.readingPlanAbbreviation.equals(from.readingPlanAbbreviation, ignoreCase = true) &&
                it.day == from.day &&
                it.evening == from.evening &&
                it.item == from.item
        }
    }

    fun isTrackingApplicable(
        trackingReadingPlans: Boolean,
        activeAbbreviations: Collection<String>,
        planAbbreviation: String,
    ): Boolean =
        trackingReadingPlans && activeAbbreviations.any {
            // The match ignores case, as in pruneMissingActiveAbbreviations.
            it.equals(planAbbreviation, ignoreCase = true)
        }

    fun pruneMissingActiveAbbreviations(
        activeAbbreviations: List<String>,
        installedAbbreviations: Collection<String>,
    ): List<String> {
        // Names are compared in lower case, so installed abbreviations match whatever their case.
        // The original spelling of active entries is kept.
        val installed = installedAbbreviations.map { it.lowercase() }.toSet()
        return activeAbbreviations.filter { it.lowercase() in installed }
    }

    /** Progress fraction (0..1) of the plan for browse mode. */
    fun browseProgressFraction(
        durationDays: Int,
        startDateIso: String,
        todayIso: String,
        trackingEnabled: Boolean,
        completedPlanDayCount: Int,
    ): Float {
        if (durationDays <= 0) return 0f
        if (trackingEnabled) {
            // Counts outside 0..durationDays are clamped, keeping the result within 0..1.
            return completedPlanDayCount.coerceIn(0, durationDays).toFloat() / durationDays
        }
        val offset = IsoCalendarDates.daysBetween(startDateIso, todayIso)
        // Before the start date there is no progress, so this returns 0.
        if (offset < 0) return 0f
        if (isAnnualDuration(durationDays)) {
            val cycleStart = cycleStartContaining(startDateIso, todayIso, durationDays)
            val nextAnniversary = IsoCalendarDates.addYears(startDateIso, IsoCalendarDates.yearOf(cycleStart) - IsoCalendarDates.yearOf(startDateIso) + 1)
            val cycleLength = IsoCalendarDates.daysBetween(cycleStart, nextAnniversary)
            if (cycleLength <= 0) return 0f
            val intoCycle = IsoCalendarDates.daysBetween(cycleStart, todayIso)
            // The cycle start is on or before today and the next anniversary is after it, so the
            // result stays below 1.
            return (intoCycle.toFloat() / cycleLength.toFloat())
        }
        // For example, a 30-day plan with an offset of 65 gives 5 / 30 ≈ 0.167.
        return (offset % durationDays).toFloat() / durationDays.toFloat()
    }

    fun countCompletedPlanDays(
        items: List<ReadingPlanItem>,
        completedItemIds: Set<Int>,
        durationDays: Int,
        portionRepeatDays: Int = 1,
    ): Int {
        if (durationDays <= 0) return 0
        val r = ReadingPlanDayRepetitions.coerceRepeatDays(portionRepeatDays)
        // Stored ids are normalized before lookup, so older id forms still match the ids rebuilt
        // below.
        val normalizedCompleted = completedItemIds.map { ReadingPlanItem.normalizeProgressItemId(it) }.toSet()
        val itemsByDay = items.groupBy { it.day }
        var count = 0
        for (day in 1..durationDays) {
            val dayItems = itemsByDay[day].orEmpty()
            if (dayItems.isEmpty()) continue
            // A day counts only when every repeat 1..r of every one of its items is marked. Days
            // without items never count.
            val fullyMarked = dayItems.all { item ->
                (1..r).all { repeat ->
                    normalizedCompleted.contains(
                        ReadingPlanItem.itemId(item.day, item.evening, item.item, repeat),
                    )
                }
            }
            if (fullyMarked) count++
        }
        return count
    }

    fun isAnnualDuration(durationDays: Int): Boolean =
        durationDays == ANNUAL_DURATION_NON_LEAP || durationDays == ANNUAL_DURATION_LEAP

    /**
     * Cycle start on or before [dateIso], recomputed from [startDateIso]
     * (yearly anniversaries for annual plans, multiples of [durationDays] otherwise).
     */
    fun cycleStartContaining(startDateIso: String, dateIso: String, durationDays: Int): String {
        // Dates before the plan start map to the start date itself, not to an earlier cycle.
        if (IsoCalendarDates.compare(dateIso, startDateIso) < 0) return startDateIso
        if (isAnnualDuration(durationDays)) {
            var cycleStart = startDateIso
            var years = 0
            // This walks one year per iteration, so the cost grows with the number of years since
            // the start date.
            while (true) {
                val next = IsoCalendarDates.addYears(startDateIso, years + 1)
                if (IsoCalendarDates.compare(dateIso, next) < 0) return cycleStart
                cycleStart = next
                years++
            }
        }
        val offset = IsoCalendarDates.daysBetween(startDateIso, dateIso)
        // The offset is non-negative here, so this is floor division. For example, an offset of 65
        // with 30 days gives index 2 and a cycle start of start + 60.
        val cycleIndex = offset / durationDays
        return IsoCalendarDates.addDays(startDateIso, cycleIndex * durationDays)
    }

    /**
     * 365/366-day packages: one calendar cycle from [cycleStartIso] through the day before the
     * next anniversary. For a 365-day plan Feb 29 is an empty gap day; a 366-day plan in a cycle
     * without a leap day is capped at 365 plan days. With tracking, days continue past the
     * anniversary until all plan days are placed.
     */
    private fun generateAnnualCycleDays(
        itemsByDay: Map<Int, List<ReadingPlanItem>>,
        durationDays: Int,
        cycleStartIso: String,
        progress: ReadingPlanProgress,
        trackingApplicable: Boolean,
    ): List<ReadingPlanDay> {
        val nextAnniversaryIso = IsoCalendarDates.addYears(progress.startDateIso, IsoCalendarDates.yearOf(cycleStartIso) - IsoCalendarDates.yearOf(progress.startDateIso) + 1)
        val calendarDaysInCycle = IsoCalendarDates.daysBetween(cycleStartIso, nextAnniversaryIso)
        // A 366-day plan in a cycle of only 365 calendar days is capped at 365, so its day 366 is
        // never placed. Only when the cycle itself has 366 days does the full plan fit.
        val maxPlanDay = if (durationDays == ANNUAL_DURATION_LEAP && calendarDaysInCycle < ANNUAL_DURATION_LEAP) {
            ANNUAL_DURATION_NON_LEAP
        } else {
            durationDays
        }
        // The capacity covers both the calendar length and the plan length. With tracking, skipped
        // dates can still grow the list beyond it.
        val days = ArrayList<ReadingPlanDay>(maxOf(calendarDaysInCycle, maxPlanDay))
        var dateIso = cycleStartIso
        var planDay = 0
        // With tracking, the loop runs until every plan day is placed. Skipped dates therefore
        // push the list past the anniversary. Without tracking, it stops at the anniversary
        // whatever plan day was reached.
        while (
            if (trackingApplicable) planDay < maxPlanDay else IsoCalendarDates.compare(dateIso, nextAnniversaryIso) < 0
        ) {
            val userSkipped = trackingApplicable && progress.isDateSkipped(dateIso)
            // The leap-day gap applies with or without tracking and does not consume a plan day. A
            // 365-day plan in a 366-day cycle therefore still ends on the day before the
            // anniversary.
            val leapDayGap = durationDays == ANNUAL_DURATION_NON_LEAP && IsoCalendarDates.isLeapDay(dateIso)
            // The planDay >= maxPlanDay branch pads any remaining calendar days with placeholders,
            // so a day number never exceeds maxPlanDay.
            if (userSkipped || leapDayGap || planDay >= maxPlanDay) {
                days.add(
                    ReadingPlanDay(
                        planDayIndex = 0,
                        dateIso = dateIso,
                        items = emptyList(),
                        completed = false,
                    ),
                )
            } else {
                planDay++
                val items = itemsByDay[planDay].orEmpty()
                // Days with no items are never marked completed, even under tracking.
                val completed = trackingApplicable &&
                    items.isNotEmpty() &&
                    items.all { progress.isItemCompleted(it.itemId()) }
                days.add(
                    ReadingPlanDay(
                        planDayIndex = planDay,
                        dateIso = dateIso,
                        items = items,
                        completed = completed,
                    ),
                )
            }
            dateIso = IsoCalendarDates.addDays(dateIso, 1)
        }
        return days
    }

    private fun generateFixedDurationDays(
        itemsByDay: Map<Int, List<ReadingPlanItem>>,
        durationDays: Int,
        cycleStartIso: String,
        progress: ReadingPlanProgress,
        trackingApplicable: Boolean,
    ): List<ReadingPlanDay> {
        val days = ArrayList<ReadingPlanDay>(durationDays)
        var dateIso = cycleStartIso
        var planDay = 0
        // Skipped dates do not advance planDay, so the list has durationDays entries plus one per
        // skipped date.
        while (planDay < durationDays) {
            val skipped = trackingApplicable && progress.isDateSkipped(dateIso)
            if (skipped) {
                days.add(
                    ReadingPlanDay(
                        planDayIndex = 0,
                        dateIso = dateIso,
                        items = emptyList(),
                        completed = false,
                    ),
                )
            } else {
                planDay++
                val items = itemsByDay[planDay].orEmpty()
                val completed = trackingApplicable &&
                    items.isNotEmpty() &&
                    items.all { progress.isItemCompleted(it.itemId()) }
                days.add(
                    ReadingPlanDay(
                        planDayIndex = planDay,
                        dateIso = dateIso,
                        items = items,
                        completed = completed,
                    ),
                )
            }
            dateIso = IsoCalendarDates.addDays(dateIso, 1)
        }
        return days
    }
}
