/*
 * Builds the relative paths and file names for reading plan databases and progress files, and
 * recovers a plan's abbreviation from such a name. Custom plan databases and progress files sit
 * under the reading plans directory, while downloaded plan databases go under modules.
 */
package ua.fenvovan.mp.domain.readingplan

object ReadingPlanPaths {
    const val READING_PLANS_DIRECTORY = "user/readingplans"

    /** Older hyphenated name of the reading plans directory. */
    const val LEGACY_HYPHENATED_DIRECTORY = "user/reading-plans"

    const val PROGRESS_FILE_SUFFIX = ".days.json"
    const val PLAN_DATABASE_SUFFIX = ".plan.SQLite3"

    fun planDatabaseFileName(abbreviation: String): String =
        "$abbreviation$PLAN_DATABASE_SUFFIX"

    fun customPlanDatabasePath(abbreviation: String): String =
        "$READING_PLANS_DIRECTORY/${planDatabaseFileName(abbreviation)}"

    fun downloadedPlanDatabasePath(abbreviation: String): String =
        "modules/${planDatabaseFileName(abbreviation)}"

    fun progressFileName(abbreviation: String): String =
        "$abbreviation$PROGRESS_FILE_SUFFIX"

    fun progressPath(abbreviation: String): String =
        "$READING_PLANS_DIRECTORY/${progressFileName(abbreviation)}"

    /**
     * Strips both slash and backslash separators, so "user/readingplans/abc.plan.SQLite3" gives
     * "abc". A name without the exact, case-sensitive suffix, or with only blanks before it, gives
     * null.
     */
    fun abbreviationFromPlanFileName(fileName: String): String? {
        val base = fileName.substringAfterLast('/').substringAfterLast('\\')
        if (!base.endsWith(PLAN_DATABASE_SUFFIX)) return null
        return base.removeSuffix(PLAN_DATABASE_SUFFIX).takeIf { it.isNotBlank() }
    }

    /**
     * Follows the same rules as abbreviationFromPlanFileName, using the progress file suffix.
     */
    fun abbreviationFromProgressFileName(fileName: String): String? {
        val base = fileName.substringAfterLast('/').substringAfterLast('\\')
        if (!base.endsWith(PROGRESS_FILE_SUFFIX)) return null
        return base.removeSuffix(PROGRESS_FILE_SUFFIX).takeIf { it.isNotBlank() }
    }
}
