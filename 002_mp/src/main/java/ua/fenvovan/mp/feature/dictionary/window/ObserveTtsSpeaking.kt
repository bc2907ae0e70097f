/*
 * Mirrors ancillary TTS speaking flags into window state while collection runs.
 */
package ua.fenvovan.mp.feature.dictionary.window

private suspend fun DictionaryWindowViewModel.observeTtsSpeaking() {
    ancillaryTts.speaking.collect(SpeakingCollector(this))
}
