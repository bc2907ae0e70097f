/*
 * Keeps a plan's progress as an immutable value: each with* method returns a new instance through
 * copy and leaves the receiver untouched. Item ids go through
 * ReadingPlanItem.normalizeProgressItemId both when stored and when tested, so lookups always
 * compare against the stored form. The repeat count is stored as given and is read through
 * coerceRepeatDays.
 */
package ua.fenvovan.mp.domain.readingplan

/**
 * The user's progress in one reading plan: the start date, the skipped calendar dates and the
 * completed item ids (see [ReadingPlanItem.itemId]).
 */
data class ReadingPlanProgress(
    val startDateIso: String,
    val skippedDatesIso: Set<String> = emptySet(),
    val completedItemIds: Set<Int> = emptySet(),
    val portionRepeatDays: Int = ReadingPlanDayRepetitions.DEFAULT_PORTION_REPEAT_DAYS,
) {
    /**
     * portionRepeatDays is stored as given, and withPortionRepeatDays treats this coerced form as
     * the old count.
     */
    val normalizedPortionRepeatDays: Int
        get() = ReadingPlanDayRepetitions.coerceRepeatDays(portionRepeatDays)

    /**
     * The id is normalized the same way as in withItemsCompleted, so a raw id and its normalized
     * form give the same answer.
     */
    fun isItemCompleted(itemId: Int): Boolean =
        ReadingPlanItem.normalizeProgressItemId(itemId) in completedItemIds

    fun isDateSkipped(dateIso: String): Boolean = dateIso in skippedDatesIso

    fun withStartDate(startDateIso: String): ReadingPlanProgress = copy(startDateIso = startDateIso)

    fun withItemCompleted(itemId: Int, completed: Boolean): ReadingPlanProgress =
        withItemsCompleted(listOf(itemId), completed)

    fun withItemsCompleted(itemIds: Collection<Int>, completed: Boolean): ReadingPlanProgress {
        val ids = itemIds.map(ReadingPlanItem::normalizeProgressItemId)
        // Adding an id that is already present, or removing one that is absent, leaves the set as
        // it was.
        return copy(completedItemIds = if (completed) completedItemIds + ids else completedItemIds - ids.toSet())
    }

    /**
     * Dates match as exact strings with no parsing, so two spellings of the same day count as
     * distinct dates.
     */
    fun withDateSkipped(dateIso: String, skipped: Boolean): ReadingPlanProgress =
        copy(skippedDatesIso = if (skipped) skippedDatesIso + dateIso else skippedDatesIso - dateIso)

    /** Changes the repeat count and remaps the completed ids to the new repeat slots. */
    fun withPortionRepeatDays(portionRepeatDays: Int, moduleItems: List<ReadingPlanItem>): ReadingPlanProgress {
        // Coercing first keeps the remap and the stored count on the same value.
        val repeats = ReadingPlanDayRepetitions.coerceRepeatDays(portionRepeatDays)
        return copy(
            completedItemIds = ReadingPlanDayRepetitions.remapCompletionsForRepeatChange(
                moduleItems = moduleItems,
                completedItemIds = completedItemIds,
                oldRepeatDays = normalizedPortionRepeatDays,
                newRepeatDays = repeats,
            ),
            portionRepeatDays = repeats,
        )
    }

    companion object {
        fun empty(startDateIso: String): ReadingPlanProgress = ReadingPlanProgress(startDateIso = startDateIso)

        /** January 1 of [year]. */
        fun defaultStartDateIso(year: Int): String = "${year.toString().padStart(4, '0')}-01-01"
    }
}
