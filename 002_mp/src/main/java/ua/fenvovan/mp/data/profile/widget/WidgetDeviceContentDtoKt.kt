package ua.fenvovan.mp.data.profile.widget

import ua.fenvovan.mp.data.style.persistence.DayNightColorDto
import ua.fenvovan.mp.domain.style.DayNightColor

/**
 * A missing or blank `day` becomes black. A missing or blank `night` falls back to `day`,
 * and to black if that is missing or blank too.
 */
internal fun DayNightColorDto.toDomain(): DayNightColor {
    val safeDay = day?.takeIf { it.isNotBlank() } ?: "#000000"
    val safeNight = night?.takeIf { it.isNotBlank() } ?: day?.takeIf { it.isNotBlank() } ?: "#000000"
    // Both returned fields are always non-null and non-blank.
    return DayNightColor(day = safeDay, night = safeNight)
}
