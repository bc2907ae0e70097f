/*
 * Sealed set of user events for an export-into-commentary-module form: opening it with starting
 * values, editing four text fields, asking to export, answering an overwrite prompt, and
 * requesting dismissal.
 */
package ua.fenvovan.mp.feature.module

sealed interface ExportIntoCommentaryModuleUiEvent {

    /**
     * Carries the starting form values and the interface language code.
     */
    data class Open(
        val initialValues: ExportIntoCommentaryModuleFormValues,
        val uiLanguageCode: String,
    ) : ExportIntoCommentaryModuleUiEvent

    data class AbbreviationChanged(val value: String) : ExportIntoCommentaryModuleUiEvent

    data class DescriptionChanged(val value: String) : ExportIntoCommentaryModuleUiEvent

    data class AdditionalInfoChanged(val value: String) : ExportIntoCommentaryModuleUiEvent

    data class LanguageChanged(val value: String) : ExportIntoCommentaryModuleUiEvent

    data object ExportClicked : ExportIntoCommentaryModuleUiEvent

    /**
     * These two objects are the alternative answers to the overwrite prompt.
     */
    data object ConfirmOverwrite : ExportIntoCommentaryModuleUiEvent

    data object DismissOverwriteAndClose : ExportIntoCommentaryModuleUiEvent

    data object RequestDismiss : ExportIntoCommentaryModuleUiEvent
}
