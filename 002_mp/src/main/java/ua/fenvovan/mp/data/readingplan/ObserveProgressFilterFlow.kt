/*
 * Wraps an upstream string flow so that every collect subscribes upstream anew and forwards only
 * values equal to the abbreviation, ignoring case.
 */
package ua.fenvovan.mp.data.readingplan

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveProgressFilterFlow(
    private val upstream: Flow<String>,
    private val trimmed: String,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ObserveProgressFilterCollector(collector, trimmed))
    }
}
