/*
 * One-off UI events: a finished export carrying the submitted form values, or a request to close.
 */
package ua.fenvovan.mp.feature.module

sealed interface ExportIntoCommentaryModuleUiCommand {
    data class ExportSucceeded(val values: ExportIntoCommentaryModuleFormValues) : ExportIntoCommentaryModuleUiCommand

    data object Dismiss : ExportIntoCommentaryModuleUiCommand
}
