package ua.fenvovan.mp.common.port

import java.util.Calendar
import java.util.Date

import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.common.time.parseStoredInstantToEpochMillis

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
        // Unparseable input is returned unchanged.
        val parsedDate = IsoCalendarDates.parse(isoDate) ?: return isoDate
        val calendar = Calendar.getInstance().apply {
            // clear() drops the current time so only the date is set; Calendar months are
            // zero-based, hence month - 1.
            clear()
            set(Calendar.YEAR, parsedDate.year)
            set(Calendar.MONTH, parsedDate.month - 1)
            set(Calendar.DAY_OF_MONTH, parsedDate.day)
        }
        return datePart(calendar.time)
    }

    override fun currentLocalDateIso(): String {
        // Uses the default time zone, so this is the local date; the month is shifted to 1-based.
        val calendar = Calendar.getInstance()
        return IsoCalendarDates.format(
            year = calendar.get(Calendar.YEAR),
            month = calendar.get(Calendar.MONTH) + 1,
            day = calendar.get(Calendar.DAY_OF_MONTH),
        )
    }
}
