/*
 * Bundles a widget instance id with a module, book, chapter and verse; the last two fields default
 * to null.
 */
package ua.fenvovan.mp.domain.widget

data class WidgetTapPayload(
    val instanceId: String,
    val moduleAbbreviation: String,
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val profilePathToActivate: String? = null,
    val readingPlanItem: WidgetReadingPlanItemRef? = null,
)
