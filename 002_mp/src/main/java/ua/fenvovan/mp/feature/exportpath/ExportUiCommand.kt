package ua.fenvovan.mp.feature.exportpath

/** One-shot commands for the module-entry host to perform at the composable boundary. */
sealed interface ExportUiCommand {
    /**
     * The host answers by calling onDismiss; ShareArchive also dismisses after sharing.
     */
    data object Dismiss : ExportUiCommand

    /** Hand the exported archive file to the platform share sheet. */
    data class ShareArchive(
        val absolutePath: String,
        val fileName: String,
        val includeModules: Boolean,
    ) : ExportUiCommand
}
