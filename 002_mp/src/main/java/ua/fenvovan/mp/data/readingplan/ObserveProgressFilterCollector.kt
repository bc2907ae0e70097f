package ua.fenvovan.mp.data.readingplan

import kotlinx.coroutines.flow.FlowCollector

class ObserveProgressFilterCollector(
    private val downstream: FlowCollector<String>,
    private val trimmed: String,
) : FlowCollector<String> {

    // Passes on only values matching the abbreviation, ignoring case.
    override suspend fun emit(value: String) {
        // Forwards the upstream value itself, not trimmed, so its original casing reaches
        // downstream.
        if (value.equals(trimmed, ignoreCase = true)) {
            downstream.emit(value)
        }
    }
}
