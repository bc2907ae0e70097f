package ua.fenvovan.mp.data.sync.googledrive

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val RFC3339_UTC_SECONDS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

private val RFC3339_UTC_MILLIS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/**
 * UTC, e.g. 1500 gives "1970-01-01T00:00:01.500Z". With [trimZeroMillis] a whole second drops the
 * fraction: 0 gives "1970-01-01T00:00:00Z" rather than "1970-01-01T00:00:00.000Z".
 */
fun formatEpochMillisToRfc3339(epochMillis: Long, trimZeroMillis: Boolean = true): String {
    val instant = Instant.ofEpochMilli(epochMillis)
    return if (trimZeroMillis && epochMillis % 1000L == 0L) {
        RFC3339_UTC_SECONDS.format(instant)
    } else {
        RFC3339_UTC_MILLIS.format(instant)
    }
}

/**
 * Accepts "Z" or a numeric offset; text that does not parse gives 0.
 */
fun parseRfc3339ToEpochMillis(value: String): Long =
    runCatching { OffsetDateTime.parse(value.trim()).toInstant().toEpochMilli() }.getOrDefault(0L)
