package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail
import ua.fenvovan.mp.feature.modulehtml.InterfaceScaledModuleHtml
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_removed_due_to_copyright
import ua.fenvovan.mp.shared.generated.resources.label_removed_due_to_potential_copyright
import ua.fenvovan.mp.shared.generated.resources.module_management_all_languages
import ua.fenvovan.mp.shared.generated.resources.module_management_extra_module_marker
import ua.fenvovan.mp.shared.generated.resources.module_management_no_description
import ua.fenvovan.mp.shared.generated.resources.module_management_share_module_failed
import ua.fenvovan.mp.shared.generated.resources.module_management_share_module_preparing
import ua.fenvovan.mp.shared.generated.resources.module_management_word_forms_module

// One module row: its abbreviation, language, status, size and description, and the
// details and actions shown when the row is selected.
@Composable
private fun ModuleManagementRow(
    direction: ModuleManagementDirection,
    item: ModuleManagementItem,
    selected: Boolean,
    statusKnown: Boolean,
    operation: ModuleManagementOperation?,
    bundleContents: BundleContentsDetail? = null,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    query: String,
    onClick: () -> Unit,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShare: ModuleShareStatus?,
    onShareModule: (ModuleManagementItem) -> Unit,
) {
    // Remembered so the same interaction source survives recomposition and the click indication is
    // not reset.
    val interactionSource = remember { MutableInteractionSource() }
    // Rows with an available update use the selection foreground colour for the abbreviation and
    // language text.
    val primaryColor = if (item.updateAvailable) {
        interfaceStyleColors().selectionForeground
    } else {
        interfaceStyleColors().foreground
    }
    val abbreviationSizeStyle = MaterialTheme.typography.bodySmall
    val moduleSizeColumnWidth = moduleSizeColumnWidth(abbreviationSizeStyle)
    // The extra-module marker is part of the highlighted text, so a query can match inside the
    // marker too.
    val abbreviationText = item.abbreviation + if (item.isExtra) {
        stringResource(Res.string.module_management_extra_module_marker)
    } else {
        ""
    }
    // Hidden modules are struck through in both the abbreviation and the description.
    val rawAbbreviationTextDecoration = if (item.hidden) TextDecoration.LineThrough else TextDecoration.None
    // Keyed by item.key, so a reused row for another module starts untruncated. Only the
    // single-line Text below updates this flag, and that Text is not composed while the
    // abbreviation sits on its own line. So once moved, the abbreviation stays on its own line
    // until the key changes, rather than flipping back and forth between layouts.
    var abbreviationTruncated by remember(item.key) { mutableStateOf(false) }
    // Long abbreviations take their own line when the row is selected, so the full text is shown instead of being cut off.
    val abbreviationOnOwnLine = selected && abbreviationTruncated

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .background(if (selected) interfaceStyleColors().selectionBackground else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .padding(dataTableRowPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        if (abbreviationOnOwnLine) {
            // No maxLines here, so a long abbreviation wraps instead of being ellipsized.
            Text(
                text = abbreviationText.withHighlightedSearchMatches(query),
                modifier = Modifier.fillMaxWidth(),
                color = primaryColor,
                fontWeight = FontWeight.SemiBold,
                textDecoration = rawAbbreviationTextDecoration,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.dataTableColumnSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (abbreviationOnOwnLine) {
                // The abbreviation is shown above; its space is kept so the other columns stay in place.
                Spacer(Modifier.weight(1f))
            } else {
                Text(
                    text = abbreviationText.withHighlightedSearchMatches(query),
                    modifier = Modifier.weight(1f),
                    color = primaryColor,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    textDecoration = rawAbbreviationTextDecoration,
                    maxLines = 1,
                    onTextLayout = { abbreviationTruncated = it.hasVisualOverflow },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // A blank language code means the module is not tied to one language, so the "all
            // languages" label is shown. Search highlighting applies to whichever text is
            // displayed.
            Text(
                text = (item.language.takeIf { it.isNotBlank() }
                    ?.localizedLanguageName(displayLanguageCode, languageDisplayNameProvider)
                    ?: stringResource(Res.string.module_management_all_languages))
                    .withHighlightedSearchMatches(query),
                modifier = Modifier.width(UiDimensions.moduleLanguageColumnWidth),
                color = primaryColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Status icons and their text are shown only once the status is known.
            val statusIcons = if (statusKnown) item.statusIcons(operation) else emptyList()
            // Also used as the icons' content description. It is null while the status is unknown,
            // matching the empty icon list.
            val statusText = if (statusKnown) item.statusText(operation) else null
            ModuleManagementStatusIcons(icons = statusIcons, contentDescription = statusText)
            Text(
                text = item.sizeText.withHighlightedSearchMatches(query),
                modifier = Modifier.width(moduleSizeColumnWidth),
                color = interfaceStyleColors().ancillaryText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = abbreviationSizeStyle,
            )
        }
        Text(
            text = item.description.ifBlank {
                stringResource(Res.string.module_management_no_description)
            }.withHighlightedSearchMatches(query),
            color = interfaceStyleColors().ancillaryText,
            textDecoration = if (item.hidden) TextDecoration.LineThrough else TextDecoration.None,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall,
        )
        if (item.hidden) {
            val hiddenLicenseHtml = item.downloadableModule?.licenseHtml
            val hiddenLabelText = if (hiddenLicenseHtml.isNullOrBlank()) {
                stringResource(Res.string.label_removed_due_to_potential_copyright)
            } else {
                stringResource(Res.string.label_removed_due_to_copyright)
            }
            Text(
                text = hiddenLabelText,
                color = interfaceStyleColors().ancillaryText,
                fontStyle = FontStyle.Italic,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (item.wordFormsProvider) {
            val wordFormsLabelText = stringResource(Res.string.module_management_word_forms_module)
            Text(
                text = wordFormsLabelText,
                color = interfaceStyleColors().ancillaryText,
                fontStyle = FontStyle.Italic,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (selected) {
            // A bundle whose contents are not loaded yet (null) falls through to the info HTML
            // branch. Loaded but empty contents show nothing.
            if (item.kind == ModuleKind.BUNDLE && bundleContents != null) {
                if (!bundleContents.isEmpty()) {
                    BundleContentsSection(bundleContents)
                }
            } else {
                val infoHtml = item.downloadableModule?.infoHtml.orEmpty()
                if (infoHtml.isNotBlank()) {
                    InterfaceScaledModuleHtml(
                        html = infoHtml,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = UiDimensions.spaceXl * 10),
                        color = interfaceStyleColors().selectionBackground,
                    )
                }
            }
        }
        // Actions appear only for the selected row, and only once its status is known, so they are
        // not offered from an undetermined state.
        if (selected && statusKnown) {
            ModuleManagementActions(
                direction,
                item,
                operation,
                onStartOperation,
                onCancelActiveOperation,
                onCancelScheduledDeletion,
                onCancelScheduledUpdate,
                onClearUpdateHighlight,
                moduleShare != null && moduleShare.errorMessage == null,
                onShareModule,
            )
        }
        // Only operations that report showsProgressPanel() get a progress panel. Other operations
        // are reflected only in the status icons and actions.
        val progressOperation = operation?.takeIf { it.showsProgressPanel() }
        if (progressOperation != null) {
            ModuleManagementProgress(operation = progressOperation)
        }
        // The share progress or error is shown only under the row whose key matches the shared
        // item.
        val shareStatus = moduleShare?.takeIf { it.itemKey == item.key }
        if (shareStatus != null) {
            val sharePlatformError = shareStatus.errorMessage
            if (sharePlatformError != null) {
                ErrorMessage(
                    stringResource(Res.string.module_management_share_module_failed, sharePlatformError),
                )
            } else {
                ModuleManagementProgressLine(
                    text = stringResource(Res.string.module_management_share_module_preparing),
                )
            }
        }
    }
}
