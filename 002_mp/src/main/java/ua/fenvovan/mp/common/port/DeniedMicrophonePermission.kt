/*
 * Microphone permission that is never held and denies every request.
 */
package ua.fenvovan.mp.common.port

object DeniedMicrophonePermission : MicrophonePermission {
    override fun hasPermission(): Boolean = false

    override suspend fun requestPermission(): Boolean = false
}
