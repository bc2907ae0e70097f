package ua.fenvovan.mp.domain.readingplan

/**
 * Repeats of the same generated unique day within the calendar distribution.
 *
 * The algorithm always generates unique days (portions); calendar repetition expands them
 * after generation.
 */
object ReadingPlanDayRepetitions {

    /**
     * Any requested repeat count is clamped to 1..9 before use, so 0 acts as 1 and 12 acts as 9.
     */
    const val MIN_PORTION_REPEAT_DAYS = 1
    const val MAX_PORTION_REPEAT_DAYS = 9
    const val DEFAULT_PORTION_REPEAT_DAYS = 1

    fun coerceRepeatDays(value: Int): Int =
        value.coerceIn(MIN_PORTION_REPEAT_DAYS, MAX_PORTION_REPEAT_DAYS)

    fun calendarDurationDays(uniqueDurationDays: Int, portionRepeatDays: Int): Int {
        // Zero or negative unique durations give 0 calendar days. Otherwise, for example, 30
        // unique days × 2 repeats = 60.
        if (uniqueDurationDays <= 0) return 0
        return uniqueDurationDays * coerceRepeatDays(portionRepeatDays)
    }

    /** 1-based unique (portion) day for a 1-based calendar day. */
    fun uniqueDay(calendarPlanDayIndex: Int, portionRepeatDays: Int): Int {
        val repeats = coerceRepeatDays(portionRepeatDays)
        require(calendarPlanDayIndex >= 1)
        // With 3 repeats, calendar day 7 maps to (7-1)/3+1 = unique day 3.
        return (calendarPlanDayIndex - 1) / repeats + 1
    }

    /** 1-based repeat slot inside one unique day (1..portionRepeatDays). */
    fun repeatIndex(calendarPlanDayIndex: Int, portionRepeatDays: Int): Int {
        val repeats = coerceRepeatDays(portionRepeatDays)
        require(calendarPlanDayIndex >= 1)
        // With 3 repeats, calendar day 7 is slot (7-1)%3+1 = 1, the first repeat of unique day 3.
        return (calendarPlanDayIndex - 1) % repeats + 1
    }

    fun lastCalendarDayForUniqueDay(uniqueDay: Int, portionRepeatDays: Int): Int {
        require(uniqueDay >= 1)
        // Unique day 3 with 3 repeats ends on calendar day 9.
        return uniqueDay * coerceRepeatDays(portionRepeatDays)
    }

    /**
     * Expand generated unique-day items into calendar-day entries.
     */
    fun expandItemsByCalendarDay(
        moduleItems: List<ReadingPlanItem>,
        portionRepeatDays: Int
    ): Map<Int, List<ReadingPlanItem>> {
        val repeats = coerceRepeatDays(portionRepeatDays)
        val byUnique = moduleItems.groupBy { it.day }
        val uniqueDuration = byUnique.keys.maxOrNull() ?: 0
        if (uniqueDuration <= 0) return emptyMap()

        val result = LinkedHashMap<Int, List<ReadingPlanItem>>(uniqueDuration * repeats)
        // Every calendar day from 1 to max×repeats gets a key, so a unique day with no items
        // yields an empty list rather than a missing entry.
        for (calendarDay in 1..(uniqueDuration * repeats)) {
            val unique = uniqueDay(calendarDay, repeats)
            val repeat = repeatIndex(calendarDay, repeats)
            val base = byUnique[unique].orEmpty()
            result[calendarDay] = base.map { it.copy(repeatIndex = repeat) }
        }
        return result
    }

    /**
     * Remap completion ids from [oldRepeatDays] to [newRepeatDays], keeping the leading run of
     * fully-marked unique days.
     */
    fun remapCompletionsForRepeatChange(
        moduleItems: List<ReadingPlanItem>,
        completedItemIds: Set<Int>,
        oldRepeatDays: Int,
        newRepeatDays: Int
    ): Set<Int> {
        val oldRepeats = coerceRepeatDays(oldRepeatDays)
        val newRepeats = coerceRepeatDays(newRepeatDays)
        // With equal counts the input set comes back as is, not normalized.
        if (oldRepeats == newRepeats) return completedItemIds

        val byUnique = moduleItems.groupBy { it.day }
        val uniqueDuration = byUnique.keys.maxOrNull() ?: 0
        if (uniqueDuration <= 0) return emptySet()

        // Stored ids are normalized first so they compare with ids rebuilt through itemId.
        val normalizedCompleted = completedItemIds
            .map { ReadingPlanItem.normalizeProgressItemId(it) }
            .toSet()
        val lastFullyMarked = lastFullyMarkedUniqueDay(
            byUnique = byUnique,
            uniqueDuration = uniqueDuration,
            completedItemIds = normalizedCompleted,
            portionRepeatDays = oldRepeats
        )

        // Only the leading fully-marked run survives. Marks after the first incomplete day are
        // dropped, and each kept item is marked in every new repeat slot.
        return buildSet {
            if (lastFullyMarked != null) {
                for (unique in 1..lastFullyMarked) {
                    for (item in byUnique[unique].orEmpty()) {
                        for (repeat in 1..newRepeats) {
                            add(ReadingPlanItem.itemId(item.day, item.evening, item.item, repeat))
                        }
                    }
                }
            }
        }
    }

    /** Last unique day of the leading run whose items are marked in every repeat slot. */
    fun lastFullyMarkedUniqueDay(
        byUnique: Map<Int, List<ReadingPlanItem>>,
        uniqueDuration: Int,
        completedItemIds: Set<Int>,
        portionRepeatDays: Int
    ): Int? {
        val repeats = coerceRepeatDays(portionRepeatDays)
        var last: Int? = null
        for (unique in 1..uniqueDuration) {
            val items = byUnique[unique].orEmpty()
            // Days with no items neither count nor break the run.
            if (items.isEmpty()) continue
            val fullyMarked = items.all { item ->
                (1..repeats).all { repeat ->
                    ReadingPlanItem.itemId(item.day, item.evening, item.item, repeat) in completedItemIds
                }
            }
            // Returns null when the first day with items is not fully marked.
            if (!fullyMarked) break
            last = unique
        }
        return last
    }

    /** Approximate count of distinct generated items: one per day plus one per additional book. */
    fun approximateUniqueItemCount(durationDays: Int, bookCount: Int): Int {
        if (durationDays <= 0) return 0
        // 30 days and 3 books give 30 + 2 = 32.
        return durationDays + maxOf(0, bookCount - 1)
    }
}
