package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.common.ui.style.windowUnderTitleMarginDp
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_clear_module_highlighting_cd
import ua.fenvovan.mp.shared.generated.resources.module_management_module_update_info_title

@Composable
private fun moduleManagementRowCall(
    direction: ModuleManagementDirection,
    item: ModuleManagementItem,
    selected: Boolean,
    statusKnown: Boolean,
    operation: ModuleManagementOperation?,
    bundleContents: BundleContentsDetail?,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    query: String,
    onClick: () -> Unit,
    onStartOperation: (ModuleManagementOperation, ModuleManagementItem) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShare: ModuleShareStatus?,
    onShareModule: ((ModuleManagementItem) -> Unit)?
) {
    // Arguments are passed by position, so their order must stay in step with the parameter order
    // of ModuleManagementRow.
    ModuleManagementRow(
        direction,
        item,
        selected,
        statusKnown,
        operation,
        bundleContents,
        displayLanguageCode,
        languageDisplayNameProvider,
        query,
        onClick,
        onStartOperation,
        onCancelActiveOperation,
        onCancelScheduledDeletion,
        onCancelScheduledUpdate,
        onClearUpdateHighlight,
        moduleShare,
        onShareModule
    )
}

@Composable
private fun moduleManagementActionsCall(
    direction: ModuleManagementDirection,
    item: ModuleManagementItem,
    operation: ModuleManagementOperation?,
    onStartOperation: (ModuleManagementOperation, ModuleManagementItem) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShareInProgress: Boolean,
    onShareModule: (ModuleManagementItem) -> Unit
) {
    // Arguments are passed by position; unlike the row call, sharing here takes a plain progress
    // flag and a non-null callback.
    ModuleManagementActions(
        direction,
        item,
        operation,
        onStartOperation,
        onCancelActiveOperation,
        onCancelScheduledDeletion,
        onCancelScheduledUpdate,
        onClearUpdateHighlight,
        moduleShareInProgress,
        onShareModule
    )
}

// Body of the module update info dialog: title row with optional highlight-clearing and close buttons,
// followed by the update message when there is one.
@Composable
private fun moduleUpdateInfoDialogContent(
    message: String,
    abbreviation: String,
    onClearHighlight: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // The end padding uses the header edge inset instead of the window margin, so it differs from
    // the other three sides where the trailing buttons sit.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = windowMarginDp(),
                top = windowUnderTitleMarginDp(),
                end = UiDimensions.dialogHeaderEdgeInset,
                bottom = windowMarginDp()
            )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the title take the remaining width, so the trailing buttons keep
            // their size at the end of the row.
            StandardDialogTitle(
                stringResource(Res.string.module_management_module_update_info_title, abbreviation),
                Modifier.weight(1f),
                false
            )
            // The highlight-clearing button appears only when a callback is supplied; passing null
            // hides it.
            if (onClearHighlight != null) {
                SquareIconButton(
                    onClearHighlight,
                    FenvoVanIcons.InkHighlighterOff,
                    stringResource(Res.string.module_management_clear_module_highlighting_cd)
                )
            }
            // The close button is always present and always last, whether or not the clear button
            // is shown.
            TaskDialogCloseIconButton(onDismiss)
        }
        // A blank or whitespace-only message adds neither the spacer nor the text, leaving just
        // the title row.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(UiDimensions.dialogSectionSpacing))
            // The height cap sits before verticalScroll so the scroll viewport is limited to
            // twenty times spaceXl; reversing the order would cap the text inside the scroller and
            // clip it.
            Text(
                text = message,
                // Long messages scroll inside a capped height
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = UiDimensions.spaceXl * 20)
                    .verticalScroll(rememberScrollState()),
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
private fun moduleUpdateInfoDialogCall(
    abbreviation: String,
    updateDate: String,
    updateComments: String?,
    onClearHighlight: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Arguments are passed by position, so they must follow the parameter order of
    // ModuleUpdateInfoDialog.
    ModuleUpdateInfoDialog(abbreviation, updateDate, updateComments, onClearHighlight, onDismiss)
}

@Composable
private fun moduleManagementProgressCall(operation: ModuleManagementOperation) {
    ModuleManagementProgress(operation)
}

private fun moduleManagementStatusIconsSemantics(
    contentDescription: String?,
    semantics: SemanticsPropertyReceiver
) {
    // A null description leaves the semantics untouched instead of assigning an empty label.
    contentDescription?.let { semantics.contentDescription = it }
}
