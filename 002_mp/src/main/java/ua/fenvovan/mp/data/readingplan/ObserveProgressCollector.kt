/*
 * Turns each upstream signal into a fresh progress snapshot: the emitted string is ignored, and
 * progress is reloaded for the fixed abbreviation and default start year, then passed downstream.
 */
package ua.fenvovan.mp.data.readingplan

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress

internal class ObserveProgressCollector(
    private val downstream: FlowCollector<ReadingPlanProgress>,
    private val repository: FileReadingPlanRepository,
    private val trimmed: String,
    private val defaultStartYear: Int,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        downstream.emit(repository.loadProgress(trimmed, defaultStartYear))
    }
}
