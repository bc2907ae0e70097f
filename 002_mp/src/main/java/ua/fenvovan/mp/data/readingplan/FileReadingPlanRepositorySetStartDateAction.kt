/*
 * Builds a suspend progress transform that moves a plan's start date and, when both flags allow
 * it, backfills completion for the days before today.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule

internal fun setStartDateAction(
    startDateIso: String,
    receiver: FileReadingPlanRepository,
    abbreviation: String,
    markCompletedUntilToday: Boolean,
    trackingApplicable: Boolean,
    todayIso: String,
): suspend (ReadingPlanProgress) -> ReadingPlanProgress =
    { existing ->
        if (existing.startDateIso != startDateIso) {
            // A log line is written only when the date actually changes; the abbreviation is
            // trimmed here but is passed untrimmed to generateSchedule.
            receiver.logger.log(
                "Reading plan progress: ${abbreviation.trim()} start date " +
                    "${existing.startDateIso} -> $startDateIso",
            )
        }
        val shifted = existing.withStartDate(startDateIso)
        if (!markCompletedUntilToday || !trackingApplicable) {
            shifted
        } else {
            // The schedule is generated from the shifted progress, so its days follow the new
            // start date before markCompletedUntilToday compares them with todayIso.
            val backfilled = receiver.generateSchedule(
                abbreviation = abbreviation,
                progress = shifted,
                trackingApplicable = trackingApplicable,
            )
            ReadingPlanSchedule.markCompletedUntilToday(
                days = backfilled,
                progress = shifted,
                todayIso = todayIso,
            )
        }
    }
