/*
 * Exposes the view model's ancillary voice lookup as a suspending object called like a function.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.tts.TtsVoiceSelection

class RestartTtsVoiceResolver(
    private val viewModel: CommentaryWindowViewModel,
) {
    suspend operator fun invoke(): TtsVoiceSelection =
        viewModel.resolveAncillaryTtsVoice()
}
