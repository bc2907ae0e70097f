/*
 * Renders timestamps and ISO dates in the default locale's short date and time formats, joining
 * date and time with two spaces. Stored instants go through the top-level function, which leaves
 * out the time at exact local midnight. Input that cannot be parsed is returned as given.
 */
package ua.fenvovan.mp.common.port

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.common.time.parseStoredInstantToEpochMillis
import java.text.DateFormat

class DesktopDateTimeFormatter : DateTimeFormatter {
    override fun format(timestamp: Long): String {
        val date = Date(timestamp)
        return datePart(date) + "  " + timePart(date)
    }

    override fun formatStoredInstant(isoString: String): String {
        return ua.fenvovan.mp.common.port.formatEpochMillisAsBriefLocalDateTime(
            epochMillis = parseStoredInstantToEpochMillis(isoString),
            fallback = isoString,
        )
    }

    override fun formatShortDate(isoDate: String): String {
        val parsedDate = IsoCalendarDates.parse(isoDate) ?: return isoDate
        // clear() zeroes every field, the time included, before the date is set, and Calendar
        // months count from zero, so ISO month 3 becomes 2.
        val calendar = GregorianCalendar().apply {
            clear()
            set(Calendar.YEAR, parsedDate.year)
            set(Calendar.MONTH, parsedDate.month - 1)
            set(Calendar.DAY_OF_MONTH, parsedDate.day)
        }
        return datePart(calendar.time)
    }

    override fun currentLocalDateIso(): String {
        // Reads the default time zone, so this is the local calendar day rather than the UTC one.
        val calendar = GregorianCalendar()
        return IsoCalendarDates.format(
            year = calendar.get(Calendar.YEAR),
            month = calendar.get(Calendar.MONTH) + 1,
            day = calendar.get(Calendar.DAY_OF_MONTH),
        )
    }
}

/**
 * Desktop local-time renderer for UI-neutral common code.
 */
fun formatEpochMillisAsBriefLocalDateTime(epochMillis: Long?, fallback: String): String {
    if (epochMillis == null) return fallback
    val date = Date(epochMillis)
    val calendar = Calendar.getInstance().apply { time = date }
    val datePart = datePart(date)
    // Milliseconds are not checked, so 00:00:00.500 local time counts as having no time and only
    // the date is shown.
    val timePresent = calendar.get(Calendar.HOUR_OF_DAY) != 0 ||
        calendar.get(Calendar.MINUTE) != 0 ||
        calendar.get(Calendar.SECOND) != 0
    return if (timePresent) "$datePart  ${timePart(date)}" else datePart
}

private fun datePart(date: Date): String = DateFormat.getDateInstance(DateFormat.SHORT).format(date)

private fun timePart(date: Date): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
