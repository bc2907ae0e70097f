package ua.fenvovan.mp.common.time

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * The current instant in UTC to the second, e.g. "2026-01-01T08:30:00Z".
 */
fun formatCurrentUtcTimestamp(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * Reads a stored instant ("...Z" or with an offset), a local date-time or a bare date; the last
 * two are taken in the device's time zone. Null when the text is none of these.
 */
fun parseStoredInstantToEpochMillis(value: String): Long? {
    val text = value.trim()
    runCatching { return OffsetDateTime.parse(text).toInstant().toEpochMilli() }
    runCatching { return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    runCatching { return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    return null
}
