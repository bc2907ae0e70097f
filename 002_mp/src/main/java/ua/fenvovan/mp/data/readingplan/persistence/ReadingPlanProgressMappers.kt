/*
 * Converts reading plan progress between the domain model and its stored DTO. Writing stamps a
 * fixed kind and schema version and sorts lists so output is stable. Reading trims dates and drops
 * blank skipped dates.
 */
package ua.fenvovan.mp.data.readingplan.persistence

import ua.fenvovan.mp.domain.readingplan.ReadingPlanDayRepetitions
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress

/**
 * Ids are normalized before toSet, so ids that normalize alike are stored once.
 */
internal fun ReadingPlanProgress.toDto(): ReadingPlanProgressDto =
    ReadingPlanProgressDto(
        kind = "reading_plan_progress",
        schemaVersion = 2,
        startDate = startDateIso,
        skippedDates = skippedDatesIso.sorted(),
        completedItemIds = completedItemIds
            .map { itemId -> ReadingPlanItem.normalizeProgressItemId(itemId) }
            .toSet()
            .sorted(),
        portionRepeatDays = normalizedPortionRepeatDays
    )

/**
 * A null portionRepeatDays becomes 1 before passing through coerceRepeatDays.
 */
internal fun ReadingPlanProgressDto.toDomain(): ReadingPlanProgress =
    ReadingPlanProgress(
        startDateIso = startDate.trim(),
        skippedDatesIso = skippedDates.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.toSet(),
        completedItemIds = completedItemIds
            .map { itemId -> ReadingPlanItem.normalizeProgressItemId(itemId) }
            .toSet(),
        portionRepeatDays = ReadingPlanDayRepetitions.coerceRepeatDays(portionRepeatDays ?: 1)
    )
