/*
 * Callbacks for one utterance, matched by the id passed to speak.
 */
package ua.fenvovan.mp.common.port

interface SpeechSynthesizerListener {
    fun onStart(utteranceId: String)
    fun onDone(utteranceId: String)
    fun onError(utteranceId: String, message: String?)
}
