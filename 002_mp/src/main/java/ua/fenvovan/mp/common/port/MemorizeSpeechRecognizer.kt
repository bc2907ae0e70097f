/*
 * Pairs an availability flag and a Flow of recognizer events with calls to prepare, to start and
 * stop listening, and to release.
 */
package ua.fenvovan.mp.common.port

import kotlinx.coroutines.flow.Flow

/**
 * Platform seam for microphone speech recognition.
 */
interface MemorizeSpeechRecognizer {
    val available: Boolean
    val events: Flow<MemorizeSpeechRecognizerEvent>
    fun prepare(language: String)
    fun startListening()
    fun stopListening()
    fun release()
}
