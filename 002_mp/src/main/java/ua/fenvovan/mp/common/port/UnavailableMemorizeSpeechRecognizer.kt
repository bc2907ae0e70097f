/*
 * No-op recognizer for when speech input is unavailable: it reports false for available and
 * ignores prepare, start, stop and release.
 */
package ua.fenvovan.mp.common.port

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object UnavailableMemorizeSpeechRecognizer : MemorizeSpeechRecognizer {
    override val available: Boolean = false
    /**
     * Nothing ever emits to this flow, so collectors wait without getting events.
     */
    private val _events = MutableSharedFlow<MemorizeSpeechRecognizerEvent>()
    override val events: Flow<MemorizeSpeechRecognizerEvent> = _events.asSharedFlow()

    override fun prepare(language: String) = Unit

    override fun startListening() = Unit

    override fun stopListening() = Unit

    override fun release() = Unit
}
