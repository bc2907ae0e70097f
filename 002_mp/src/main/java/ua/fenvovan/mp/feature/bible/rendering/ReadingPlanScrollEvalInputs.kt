package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

/** Bundles the scroll and text signals used for the reading-plan scroll evaluation. */
internal data class ReadingPlanScrollEvalInputs(
    val layoutStable: Boolean,
    val scrollY: Int,
    val scrollGeneration: Int,
    val userScrollGeneration: Int,
    val viewportHeightPx: Int,
    val linesGeneration: Int,
    val item: ReadingPlanItem?,
    val trackingApplicable: Boolean,
    val autoSelectNext: Boolean,
    val bookNumber: Int,
)
