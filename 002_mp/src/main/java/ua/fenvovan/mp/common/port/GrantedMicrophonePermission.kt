package ua.fenvovan.mp.common.port

/** Always reports the microphone permission as granted. */
object GrantedMicrophonePermission : MicrophonePermission {
    override fun hasPermission(): Boolean = true
    /**
     * Never prompts, so callers awaiting a request get true immediately.
     */
    override suspend fun requestPermission(): Boolean = true
}
