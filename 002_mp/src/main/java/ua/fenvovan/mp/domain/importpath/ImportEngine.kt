/*
 * Declares the import pipeline: prepare files from bytes or staged paths into a session of
 * classified candidates, then apply chosen candidates, optionally overwriting existing targets,
 * and clear sessions afterwards.
 */
package ua.fenvovan.mp.domain.importpath

interface ImportEngine {
    fun createSessionId(): String

    suspend fun prepareFromBytes(files: List<Pair<String, ByteArray>>): ImportPrepareResult

    suspend fun clearSession(sessionId: String)

    suspend fun clearAllSessions()

    /**
     * Removes every session except the one given.
     */
    suspend fun clearOtherSessions(keepSessionId: String)

    suspend fun prepareFromStagedPaths(
        sessionId: String,
        stagedFiles: List<Pair<String, String>>,
        onProgress: (ImportProgress) -> Unit = {},
    ): ImportPrepareResult

    suspend fun apply(
        sessionId: String,
        candidates: List<ImportCandidate>,
        overwriteExisting: Boolean,
        onProgress: (ImportProgress) -> Unit = {},
    ): ImportApplyResult
}
