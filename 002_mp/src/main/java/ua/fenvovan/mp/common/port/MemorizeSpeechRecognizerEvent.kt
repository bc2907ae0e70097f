package ua.fenvovan.mp.common.port

sealed interface MemorizeSpeechRecognizerEvent {
    /** The recognizer is listening. */
    data object Ready : MemorizeSpeechRecognizerEvent

    /** Input sound level, as reported by the platform recognizer. */
    data class RmsChanged(val rms: Float) : MemorizeSpeechRecognizerEvent

    data class IntermediateResult(val words: List<String>) : MemorizeSpeechRecognizerEvent

    data class FinalResult(val words: List<String>) : MemorizeSpeechRecognizerEvent

    /** Listening stopped on a platform error code. */
    data class Error(val code: Int) : MemorizeSpeechRecognizerEvent
}
