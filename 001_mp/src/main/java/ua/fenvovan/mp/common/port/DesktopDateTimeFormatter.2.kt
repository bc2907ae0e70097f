package ua.fenvovan.mp.common.port

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * Desktop local-time renderer for UI-neutral common code.
 */
fun formatEpochMillisAsBriefLocalDateTime(epochMillis: Long?, fallback: String): String {
    if (epochMillis == null) return fallback
    val date = Date(epochMillis)
    val calendar = Calendar.getInstance().apply { time = date }
    val datePart = datePart(date)
    // Only local hour, minute and second are checked, so an exact local midnight shows the date
    // alone; milliseconds are ignored.
    val timePresent = calendar.get(Calendar.HOUR_OF_DAY) != 0 ||
        calendar.get(Calendar.MINUTE) != 0 ||
        calendar.get(Calendar.SECOND) != 0
    return if (timePresent) "$datePart  ${timePart(date)}" else datePart
}

private fun datePart(date: Date): String = DateFormat.getDateInstance(DateFormat.SHORT).format(date)

private fun timePart(date: Date): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
