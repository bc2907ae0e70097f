package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.CollapsibleGroupHeaderRow
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.module.ModuleKind

@Composable
private fun RegistryRefreshErrorDismissButton(
    onDismiss: () -> Unit,
) {
    PrimaryActionButton(onClick = onDismiss) {
        Text(MR.string.button_ok.stableStringResource())
    }
}

@Composable
private fun RegistryRefreshErrorMessage(
    message: String,
) {
    Text(
        text = message,
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun ClearAllUpdateHighlightsConfirmButton(
    onConfirm: () -> Unit,
) {
    PrimaryActionButton(
        onClick = onConfirm,
    ) {
        Text(MR.string.button_yes.stableStringResource())
    }
}

@Composable
private fun ClearAllUpdateHighlightsDismissButton(
    onDismiss: () -> Unit,
) {
    SecondaryActionButton(
        onClick = onDismiss,
    ) {
        Text(MR.string.button_no.stableStringResource())
    }
}

@Composable
private fun ModuleKindGroupHeader(
    items: List<ModuleManagementItem>,
    kind: ModuleKind,
    collapsedKinds: MutableState<Set<ModuleKind>>,
    onExpandedKindsChanged: (Set<ModuleKind>) -> Unit,
    initialGroupKinds: Set<ModuleKind>,
    lazyItemScope: LazyItemScope,
) {
    // One item with an update is enough to highlight the group title. An empty group gives false
    // and keeps the default title color.
    val hasUpdates = items.any { it.updateAvailable }
    val groupName = stringResource(kind.titleResource)
    val titleWithCount = moduleManagementGroupTitle(groupName, items)
    // A kind missing from the collapsed set counts as expanded, so new groups start open.
    val isExpanded = kind !in collapsedKinds.value
    // Toggles this kind's collapsed state and reports the kinds that stay expanded.
    val onToggle = remember(collapsedKinds, kind, onExpandedKindsChanged, initialGroupKinds) {
        {
            // Reads collapsedKinds.value when clicked rather than when remembered, so the cached
            // lambda always toggles against the current set.
            val nextToBeCollapsedKinds = if (kind in collapsedKinds.value) {
                collapsedKinds.value - kind
            } else {
                collapsedKinds.value + kind
            }
            collapsedKinds.value = nextToBeCollapsedKinds
            // Only kinds from initialGroupKinds are reported, so collapsed kinds outside it never
            // show up. For example, initial {A, B, C} with collapsed {B, D} reports {A, C}.
            onExpandedKindsChanged(initialGroupKinds - nextToBeCollapsedKinds)
        }
    }
    CollapsibleGroupHeaderRow(
        title = titleWithCount,
        isExpanded = isExpanded,
        onToggle = onToggle,
        modifier = Modifier
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .padding(horizontal = windowMarginDp()),
        titleStyle = MaterialTheme.typography.labelLarge,
        titleFontWeight = FontWeight.Bold,
        titleColor = if (hasUpdates) interfaceStyleColors().selectionForeground else null,
        contentPadding = UiDimensions.spaceXs,
    )
}

private fun ignoreModuleItem(@Suppress("UNUSED_PARAMETER") item: ModuleManagementItem) = Unit

/**
 * Returned as Any so it fits wherever a key of any type is expected.
 */
private fun moduleItemKey(item: ModuleManagementItem): Any = item.key

/**
 * The item's running operation is looked up by item.key, the same key used for the list. It is
 * null when nothing is running for the item.
 */
private fun moduleStatusText(
    item: ModuleManagementItem,
    activeOperations: Map<out Any, ModuleManagementOperation>,
    installedStatusText: String,
    additionalStatusText: String,
    updateStatusText: String,
    availableStatusText: String,
    unavailableStatusText: String,
    failedStatusText: String,
    deletingOnRestartStatusText: String,
    updatingOnRestartStatusText: String,
    preparingUpdateStatusText: String,
    downloadingUpdateStatusText: String,
    unzippingUpdateStatusText: String,
    installingUpdateStatusText: String,
    stagingForRestartStatusText: String,
    deletingStatusText: String,
    recommendedStatusText: String,
    extraStatusSuffix: String,
): String = statusText(
    item,
    activeOperations[item.key],
    installedStatusText,
    additionalStatusText,
    updateStatusText,
    availableStatusText,
    unavailableStatusText,
    failedStatusText,
    deletingOnRestartStatusText,
    updatingOnRestartStatusText,
    preparingUpdateStatusText,
    downloadingUpdateStatusText,
    unzippingUpdateStatusText,
    installingUpdateStatusText,
    stagingForRestartStatusText,
    deletingStatusText,
    recommendedStatusText,
    extraStatusSuffix,
)

/**
 * Status text is computed for each item so that search matches the status shown.
 */
private fun moduleSearchFields(
    item: ModuleManagementItem,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    allModuleLanguagesText: String,
    noDescriptionText: String,
    statusTextForSearch: (ModuleManagementItem) -> String,
    descriptionsByAbbreviationAndKind: Map<Pair<String, ModuleKind>, String>,
): Iterable<String> = item.searchFields(
    displayLanguageCode,
    languageDisplayNameProvider,
    allModuleLanguagesText,
    noDescriptionText,
    statusTextForSearch(item),
) { abbreviation, kind -> descriptionsByAbbreviationAndKind[abbreviation to kind] ?: "" }
