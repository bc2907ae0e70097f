/*
 * Formats one stdout debug line: AGENT_DEBUG, an optional hyp, then loc, msg and any key=value
 * pairs.
 */
package ua.fenvovan.mp.common.diagnostics

/** Prints one stdout line prefixed with AGENT_DEBUG. */
internal fun writeAgentDebugLog(
    location: String,
    message: String,
    data: Map<String, String>,
    hypothesisId: String?,
) {
    val hyp = hypothesisId?.let { " hyp=$it" } ?: ""
    val dataPart =
        if (data.isEmpty()) {
            ""
        } else {
            // The prefix supplies the leading space, so a=1,b=2 becomes " a=1 b=2".
            data.entries.joinToString(separator = " ", prefix = " ") { (k, v) -> "$k=$v" }
        }
    println("AGENT_DEBUG$hyp loc=$location msg=$message$dataPart")
}
