/*
 * Immutable value type that carries one report row as display strings.
 */
package ua.fenvovan.mp.feature.annotation

/**
 * Only the two timestamp labels may be null.
 */
data class AnnotationsReportItem(
    val categoryName: String,
    val referenceLabel: String,
    val verseText: String,
    val comment: String,
    val createdAtLabel: String?,
    val modifiedAtLabel: String?,
)
