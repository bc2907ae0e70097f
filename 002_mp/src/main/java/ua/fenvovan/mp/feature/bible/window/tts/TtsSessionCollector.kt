/*
 * Handles each emitted TTS session state for the controller, and ignores it unless the controller
 * owns the session. It can give up ownership to a foreign speaker, adopt a new active generation,
 * mirror the speaking flag, report advanced units and signal idleness.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.domain.tts.TtsSessionState

internal class TtsSessionCollector(
    private val controller: BibleWindowTtsController,
) : FlowCollector<TtsSessionState> {
    override suspend fun emit(value: TtsSessionState) {
            if (!controller.ttsOwnsSession) return
            val sessionState = value
            // A foreign speaking session takes ownership away unless our own
            // session is still being started.
            if (
                sessionState.isActive &&
                sessionState.sessionGeneration != controller.ttsOwnedGeneration &&
                sessionState.isSpeaking &&
                !controller.ttsStartingOwnSession
            ) {
                controller.ttsOwnsSession = false
                controller.ttsQueueExtendJob?.cancel()
                controller.updateActionModeTtsSpeaking(false)
                return
            }
            // Any other active generation that reaches this point is adopted as owned, for example
            // while our own session is still starting.
            if (sessionState.sessionGeneration != controller.ttsOwnedGeneration && sessionState.isActive) {
                controller.ttsOwnedGeneration = sessionState.sessionGeneration
            }
            if (!sessionState.isSpeaking) {
                controller.ttsQueueExtendJob?.cancel()
                controller.closeTtsCommentaryBalloon()
            }
            controller.updateActionModeTtsSpeaking(sessionState.isSpeaking)
            // Only a non-empty unit id that differs from the last one counts as an advance, so
            // repeated emissions of the same unit are ignored.
            if (sessionState.currentUnitId.isNotEmpty() && sessionState.currentUnitId != controller.ttsLastSpokenUnitId) {
                controller.ttsLastSpokenUnitId = sessionState.currentUnitId
                controller.handleSpokenUnitAdvanced(sessionState.currentUnitId)
            }
            if (!sessionState.isActive) {
                controller.onOwnedBibleTtsBecameIdle()
            }
    }
}
