package ua.fenvovan.mp.feature.note.countdown

/**
 * Pure math for the notes countdown and its time picker dialogs.
 */
object NotesCountdownMath {
    /** Minutes-left threshold for [isApproaching]. */
    const val APPROACHING_MINUTES: Long = 10L

    /** Minutes-left threshold for [isExpiring]. Less-or-equal against [minutesLeft]. */
    const val WARN_MINUTES: Long = 5L

    const val MS_PER_MIN: Long = 60_000L
    const val MINS_PER_HR: Int = 60

    /** Default Duration in minutes. */
    const val DEFAULT_DURATION_MINUTES: Int = 30

    /**
     * Whole minutes left until [countdownEndTimeMs], with [nowMs] first floored to a whole
     * minute.
     */
    fun minutesLeft(countdownEndTimeMs: Long, nowMs: Long): Long {
        // With the end at 10:30:00, any now from 10:29:00 to 10:29:59 floors to 10:29:00 and gives
        // 1 minute left.
        val flooredNowMs = nowMs - nowMs % MS_PER_MIN
        return (countdownEndTimeMs - flooredNowMs) / MS_PER_MIN
    }

    fun isExpired(minutesLeft: Long): Boolean = minutesLeft <= 0L

    fun isApproaching(minutesLeft: Long): Boolean = minutesLeft <= APPROACHING_MINUTES

    /**
     * The thresholds nest: an expiring value is also approaching, and an expired value is both.
     */
    fun isExpiring(minutesLeft: Long): Boolean = minutesLeft <= WARN_MINUTES

    /**
     * Computes `now + durationMinutes` minutes in epoch ms.
     */
    fun endTimeFromDurationMinutes(nowMs: Long, durationMinutes: Int): Long =
        nowMs + durationMinutes * MS_PER_MIN

    /**
     * Initial hour/minute buttons for the `Until` dialog from an [initialDurationMin] default and
     * the current local wall-clock time.
     *
     * @param nowLocalHour caller-supplied `Calendar.HOUR_OF_DAY` from the system clock.
     * @param nowLocalMinute caller-supplied `Calendar.MINUTE` from the system clock.
     * @param initialDurationMin how many minutes from "now" the timer should last; arithmetic wraps past midnight.
     */
    fun initialUntilHourMinute(
        nowLocalHour: Int,
        nowLocalMinute: Int,
        initialDurationMin: Int,
    ): Pair<Int, Int> {
        // Example: 10:28 plus 30 is 10:58, bumped to 63 minutes, rounded to 60, and carried to
        // 11:00.
        var total = nowLocalHour.coerceIn(0, 23) * MINS_PER_HR + nowLocalMinute.coerceIn(0, 59) + initialDurationMin
        // Wraps the total into one day, 0 to 1439, even for negative durations.
        while (total >= MINS_PER_HR * 24) total -= MINS_PER_HR * 24
        while (total < 0) total += MINS_PER_HR * 24

        var hour = total / MINS_PER_HR
        var minute = total % MINS_PER_HR
        // Bump by 5 or 10 minutes, then round down to a multiple of 10.
        minute += if (initialDurationMin >= 5) 5 else 10
        minute -= minute % 10
        // Minute is at most 69 before rounding, so the carry is at most one hour; 23:58 becomes
        // 00:00.
        if (minute >= MINS_PER_HR) {
            hour = (hour + minute / MINS_PER_HR) % 24
            minute %= MINS_PER_HR
        }
        return hour to minute
    }

    /**
     * Whole minutes from [nowMs] to [endMs]; a partially elapsed minute is dropped.
     */
    fun durationMinutesBetween(nowMs: Long, endMs: Long): Int = ((endMs - nowMs) / MS_PER_MIN).toInt()

    /** Splits a duration in minutes into `(hours, minutesRemainder)`. */
    fun durationHoursAndMinutes(durationMinutes: Int): Pair<Int, Int> {
        // Negative durations clamp to zero hours and zero minutes.
        val safe = durationMinutes.coerceAtLeast(0)
        return safe / MINS_PER_HR to safe % MINS_PER_HR
    }

    /**
     * Decomposes a signed Long-minutes value into the parts the Duration label needs.
     * When [cutMinutesIfZero] is `true` and the minutes remainder is zero, the label
     * collapses to an hours-only layout.
     */
    fun durationLabelParts(numMinutes: Long, cutMinutesIfZero: Boolean): NotesCountdownDurationLabelParts {
        var n = numMinutes
        val signPrefix: String
        // The sign is stripped before splitting, so -75 gives "-", 1 hour, 15 minutes instead of
        // negative parts.
        if (n < 0) {
            signPrefix = "-"
            n = -n
        } else {
            signPrefix = ""
        }
        val hours = n / MINS_PER_HR
        val minutes = n % MINS_PER_HR
        val kind = when {
            // Checked first, so zero hours always gives minutes only, even for a zero total.
            hours == 0L -> NotesCountdownDurationLabelKind.MINUTES_ONLY
            minutes == 0L && cutMinutesIfZero -> NotesCountdownDurationLabelKind.HOURS_ONLY
            else -> NotesCountdownDurationLabelKind.HOURS_AND_MINUTES
        }
        return NotesCountdownDurationLabelParts(
            signPrefix = signPrefix,
            hours = hours,
            minutes = minutes,
            kind = kind,
        )
    }

    /** Formats hour and minute as a two-digit `"HH:MM"` clock label. */
    fun formatClockTime(hour: Int, minute: Int): String {
        // Out-of-range values clamp rather than wrap: hour 24 prints as 23.
        val hh = hour.coerceIn(0, 23).toString().padStart(2, '0')
        val mm = minute.coerceIn(0, 59).toString().padStart(2, '0')
        return "$hh:$mm"
    }
}
