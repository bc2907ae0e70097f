/*
 * Waits pauseMs, then either restarts the Bible TTS selection through the controller or, if no
 * repeat is wanted, clears the speaking flag and leaves the TTS action mode.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.delay

internal class BibleTtsSelectionRepeat(
    private val pauseMs: Int,
    private val controller: BibleWindowTtsController,
) {
    suspend fun run() {
            delay(pauseMs.toLong())
            // The pause job is cleared once the delay has elapsed, before the repeat decision.
            controller.ttsRepeatPauseJob = null
            if (!controller.shouldRepeatBibleTtsSelection()) {
                controller.updateActionModeTtsSpeaking(false)
                controller.exitTtsActionModeAfterQueueFinished()
                return
            }
            controller.startBibleTtsSelection()
            if (!controller.ttsStartingOwnSession) {
                controller.updateActionModeTtsSpeaking(
                    controller.ttsSession.state.value.isSpeaking,
                )
            }
    }
}
