/*
 * Feeds emitted ancillary TTS highlight ranges into window state, suspending while collection
 * runs.
 */
package ua.fenvovan.mp.feature.dictionary.window

private suspend fun DictionaryWindowViewModel.observeHighlightRange() {
    ancillaryTts.highlightPlainTextRange.collect(RangeCollector(this))
}
