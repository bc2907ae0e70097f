package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.domain.note.html.escapeHtmlText
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.message_removed_due_to_copyright
import ua.fenvovan.mp.shared.generated.resources.message_removed_due_to_potential_copyright
import ua.fenvovan.mp.shared.generated.resources.module_management_group_count
import ua.fenvovan.mp.shared.generated.resources.module_management_group_count_with_hidden
import ua.fenvovan.mp.shared.generated.resources.reader_ok

@Composable
private fun HiddenModuleDownloadProhibitionDialog(
    prohibition: HiddenModuleDownloadProhibition,
    onDismiss: () -> Unit,
) {
    val moduleLabel = prohibition.abbreviation +
        prohibition.description
            .takeIf(String::isNotBlank)
            ?.let { "" + it }
            .orEmpty()
    val message = if (prohibition.copyrightProblemKnown) {
        stringResource(Res.string.message_removed_due_to_copyright, "", "")
    } else {
        stringResource(Res.string.message_removed_due_to_potential_copyright, "")
    }
    // Only a known copyright problem names the module with its description.
    val moduleName = if (prohibition.copyrightProblemKnown) moduleLabel else prohibition.abbreviation
    val messageHtml = remember(message, moduleName, prohibition.licenseHtml) {
        escapeHtmlText(message)
            .replace("\n", "")
            .replace("", escapeHtmlText(moduleName))
            .replace("", prohibition.licenseHtml)
    }
    val uriHandler = LocalUriHandler.current
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AppTextButton(onClick = onDismiss) { AppText(stringResource(Res.string.reader_ok)) }
        },
        title = { AppIcon(AppIcons.Warning, contentDescription = null) },
        text = { HtmlText(html = messageHtml, onLinkClick = { uriHandler.openUri(it) }) },
    )
}

@Composable
private fun moduleManagementGroupTitle(groupName: String, items: List<ModuleManagementItem>): String {
    val total = items.size
    val visible = items.count { !it.hidden }
    val hidden = total - visible
    return if (hidden == 0) {
        stringResource(Res.string.module_management_group_count, groupName, total)
    } else {
        stringResource(Res.string.module_management_group_count_with_hidden, groupName, total, visible, hidden)
    }
}
