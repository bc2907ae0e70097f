/*
 * Suspend function object whose every call delegates to the view model's resolveAncillaryTtsVoice.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.tts.TtsVoiceSelection

private class ToggleTtsVoiceResolver(
    private val viewModel: DictionaryWindowViewModel,
) : suspend () -> TtsVoiceSelection? {
    override suspend fun invoke() = viewModel.resolveAncillaryTtsVoice()
}
