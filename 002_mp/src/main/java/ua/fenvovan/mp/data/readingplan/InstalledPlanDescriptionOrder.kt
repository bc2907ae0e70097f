/*
 * Orders plan summaries by description, comparing lowercased text so case is ignored; descriptions
 * differing only in case compare as equal.
 */
package ua.fenvovan.mp.data.readingplan

import java.util.Comparator

import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary

object InstalledPlanDescriptionOrder : Comparator<ReadingPlanSummary> {

    override fun compare(a: ReadingPlanSummary, b: ReadingPlanSummary): Int {
        return a.description.lowercase().compareTo(b.description.lowercase())
    }
}
