/*
 * Suspend function object that asks the view model to resolve the ancillary TTS voice each time it
 * is invoked.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.tts.TtsVoiceSelection

private class RestartTtsVoiceResolver(
    private val viewModel: DictionaryWindowViewModel,
) : suspend () -> TtsVoiceSelection? {
    override suspend fun invoke() = viewModel.resolveAncillaryTtsVoice()
}
