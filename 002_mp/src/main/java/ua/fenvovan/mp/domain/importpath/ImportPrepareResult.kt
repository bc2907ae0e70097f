/*
 * Holds the session id plus the candidates classified during preparation.
 */
package ua.fenvovan.mp.domain.importpath

data class ImportPrepareResult(
    val sessionId: String,
    val candidates: List<ImportCandidate>,
)
