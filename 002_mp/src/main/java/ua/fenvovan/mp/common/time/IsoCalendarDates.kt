package ua.fenvovan.mp.common.time

import java.time.LocalDate
import java.time.Month
import java.time.temporal.ChronoUnit

/**
 * Calendar arithmetic on `yyyy-MM-dd` date strings. Functions other than [isValid] and [parse]
 * throw on a string that is not a valid date.
 */
object IsoCalendarDates {
    private val ISO_DATE = Regex("""\d{4}-\d{2}-\d{2}""")

    data class Date(
        val year: Int,
        val month: Int,
        val day: Int,
    )

    fun isValid(iso: String): Boolean = toLocalDateOrNull(iso) != null

    /**
     * Null when [iso] is not a valid date.
     */
    fun parse(iso: String): Date? =
        toLocalDateOrNull(iso)?.let { Date(year = it.year, month = it.monthValue, day = it.dayOfMonth) }

    /**
     * Month and day are 1-based; e.g. (2026, 1, 1) gives "2026-01-01".
     */
    fun format(year: Int, month: Int, day: Int): String = LocalDate.of(year, month, day).toString()

    fun yearOf(iso: String): Int = toLocalDate(iso).year

    fun addDays(iso: String, days: Int): String = toLocalDate(iso).plusDays(days.toLong()).toString()

    /**
     * Feb 29 plus one year gives Feb 28.
     */
    fun addYears(iso: String, years: Int): String = toLocalDate(iso).plusYears(years.toLong()).toString()

    /**
     * Days from [fromIso] to [toIso]; negative when [toIso] is earlier.
     */
    fun daysBetween(fromIso: String, toIso: String): Int =
        ChronoUnit.DAYS.between(toLocalDate(fromIso), toLocalDate(toIso)).toInt()

    /**
     * Negative, zero or positive as [firstIso] is before, on or after [secondIso].
     */
    fun compare(firstIso: String, secondIso: String): Int =
        toLocalDate(firstIso).compareTo(toLocalDate(secondIso))

    fun isLeapDay(iso: String): Boolean {
        val date = toLocalDate(iso)
        return date.month == Month.FEBRUARY && date.dayOfMonth == 29
    }

    private fun toLocalDate(iso: String): LocalDate =
        toLocalDateOrNull(iso) ?: throw IllegalArgumentException("Invalid ISO date: $iso")

    private fun toLocalDateOrNull(iso: String): LocalDate? {
        if (!ISO_DATE.matches(iso)) return null
        return runCatching { LocalDate.parse(iso) }.getOrNull()
    }
}
