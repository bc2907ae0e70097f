/*
 * Holds the counts, restart hints and error messages produced by applying import candidates.
 */
package ua.fenvovan.mp.domain.importpath

data class ImportApplyResult(
    val importedCount: Int = 0,
    val updatedCount: Int = 0,
    val skippedCount: Int = 0,
    val unsupportedCount: Int = 0,
    val failedCount: Int = 0,
    val restartSuggested: Boolean = false,
    val restartKinds: Set<ImportKind> = emptySet(),
    val errorMessages: List<String> = emptyList(),
) {
    /**
     * Null for an empty list; otherwise the messages joined one per line.
     */
    val errorMessage: String?
        get() = errorMessages.takeIf { it.isNotEmpty() }?.joinToString("\n")
}
