package ua.fenvovan.mp.feature.note.countdown

import java.util.Calendar

/** System clock helpers the `Until` dialog needs. */
object NotesCountdownWallClock {
    /** Local `(hour, minute)` for [epochMs]. */
    fun localHourMinute(epochMs: Long): Pair<Int, Int> {
        // Calendar.getInstance uses the default time zone, so results follow the device's current
        // zone.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = epochMs
        return calendar.get(Calendar.HOUR_OF_DAY) to calendar.get(Calendar.MINUTE)
    }

    /**
     * Epoch milliseconds for the day of [nowMs] at `(hour, minute)` in the device's local
     * time zone, with seconds and milliseconds zeroed.
     */
    fun epochMsTodayAt(hour: Int, minute: Int, nowMs: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowMs
        // Only time-of-day fields change, so a time earlier than now gives a past instant on the
        // same day.
        calendar.set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
        calendar.set(Calendar.MINUTE, minute.coerceIn(0, 59))
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
}
