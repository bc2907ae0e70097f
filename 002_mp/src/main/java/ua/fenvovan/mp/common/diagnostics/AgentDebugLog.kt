package ua.fenvovan.mp.common.diagnostics

/** Writes a debug line through the platform writer. */
fun agentDebugLog(
    location: String,
    message: String,
    data: Map<String, String> = emptyMap(),
    hypothesisId: String? = null,
) {
    // The platform writer decides format and destination; this only forwards.
    writeAgentDebugLog(location, message, data, hypothesisId)
}
