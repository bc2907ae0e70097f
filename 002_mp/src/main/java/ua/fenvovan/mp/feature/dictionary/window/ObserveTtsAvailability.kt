package ua.fenvovan.mp.feature.dictionary.window

/**
 * Mirrors the ancillary TTS availability into the window state.
 */
private suspend fun DictionaryWindowViewModel.observeTtsAvailability() {
    // collect suspends until the flow completes, so launch this separately.
    ancillaryTts.availability.collect(AvailabilityCollector(this))
}
