/*
 * Orders reading plan summaries by abbreviation alone, so case and tie handling come from the
 * supplied string comparator.
 */
package ua.fenvovan.mp.feature.widget

import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary

internal class ReadingPlanAbbreviationComparator(
    private val comparator: Comparator<String>,
) : Comparator<ReadingPlanSummary> {
    override fun compare(
        a: ReadingPlanSummary,
        b: ReadingPlanSummary,
    ): Int =
        comparator.compare(a.abbreviation, b.abbreviation)
}
