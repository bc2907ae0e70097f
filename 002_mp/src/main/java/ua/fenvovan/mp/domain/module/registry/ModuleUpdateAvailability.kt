package ua.fenvovan.mp.domain.module.registry

/**
 * A module is marked as "New / Updated" when:
 * 1. Its update date (from the registry) is after the app's first-start date.
 * 2. The local file is missing, or the local file is older than the registry update date.
 * 3. That update date has not been acknowledged yet.
 */
object ModuleUpdateAvailability {
    fun isNewOrUpdated(
        updateDateEpochMillis: Long?,
        firstStartEpochMillis: Long?,
        moduleExists: Boolean,
        moduleLastModifiedEpochMillis: Long?,
        acknowledgedUpdateDateEpochMillis: Long?,
    ): Boolean {
        // A missing update date or first-start date means the module is never marked.
        val updateDate = updateDateEpochMillis ?: return false
        val firstStart = firstStartEpochMillis ?: return false
        if (updateDate <= firstStart) {
            return false
        }

        val moduleIsNewOrUpdated = if (!moduleExists) {
            true
        } else {
            val lastModified = moduleLastModifiedEpochMillis
            // An existing file with an unknown modification time is not treated as outdated.
            lastModified != null && lastModified < updateDate
        }
        if (!moduleIsNewOrUpdated) {
            return false
        }

        val acknowledgedUpdateDate = acknowledgedUpdateDateEpochMillis
        // An acknowledgement only hides the mark for that update date or a later one, so a newer
        // registry date marks the module again.
        return acknowledgedUpdateDate == null || acknowledgedUpdateDate < updateDate
    }

    fun parseIsoDateToEpochMillis(value: String?): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null

        // Accept YYYY-MM-DD; anything after the first 10 characters is ignored.
        val datePart = raw.take(10)
        if (datePart.length < 10) return null

        val year = datePart.substring(0, 4).toIntOrNull() ?: return null
        val month = datePart.substring(5, 7).toIntOrNull() ?: return null
        val day = datePart.substring(8, 10).toIntOrNull() ?: return null
        if (month !in 1..12 || day !in 1..31) return null

        return civilDateToEpochMillisUtc(year, month, day)
    }

    /**
     * Civil date to days-since-epoch conversion (`days_from_civil`).
     * Returns milliseconds since epoch at midnight UTC.
     */
    private fun civilDateToEpochMillisUtc(year: Int, month: Int, day: Int): Long {
        // Counts years from March, so February 29 falls on the last day of the shifted year.
        val y = if (month <= 2) year - 1 else year
        val m = if (month <= 2) month + 9 else month - 3

        val era = y / 400
        val yoe = y - era * 400
        val doy = (153 * m + 2) / 5 + day - 1
        val doe = yoe * 365L + (yoe / 4) - (yoe / 100) + doy

        // Example: 1970-01-01 gives y=1969, m=10, era=4, yoe=369, doy=306, doe=135080, so days=0.
        // 2000-03-01 gives days=11017.
        val days = era * 146097L + doe - 719468L
        return days * 86_400_000L
    }
}
