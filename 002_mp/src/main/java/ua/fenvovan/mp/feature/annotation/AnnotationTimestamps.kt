package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.common.port.DateTimeFormatter

/**
 * Formats a stored timestamp; a null or blank value yields an empty string.
 */
internal fun formatAnnotationTimestamp(formatter: DateTimeFormatter, iso: String?): String =
    iso?.takeIf { it.isNotBlank() }?.let(formatter::formatStoredInstant).orEmpty()
