/*
 * Holds the kind tag and current and first schema versions for reading-plan progress documents.
 */
package ua.fenvovan.mp.domain.storage

object ReadingPlanProgressSchema {
    const val KIND = "reading_plan_progress"
    const val SCHEMA_VERSION = 2
    const val SCHEMA_VERSION_V1 = 1
}
