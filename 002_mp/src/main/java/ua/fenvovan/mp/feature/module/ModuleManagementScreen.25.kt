package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail

// Adds a header item for each module kind, followed by the kind's items unless it is collapsed.
private fun LazyListScope.moduleManagementKindSections(
    filteredGroupedItems: Map<ModuleKind, List<ModuleManagementItem>>,
    collapsedKindsState: MutableState<Set<ModuleKind>>,
    onExpandedKindsChanged: (Set<ModuleKind>) -> Unit,
    initialGroupKinds: Set<ModuleKind>,
    itemQuery: String,
    direction: ModuleManagementDirection,
    activeOperations: Map<ModuleKind, ModuleManagementOperation>,
    selectedItemKey: String?,
    itemStatusKnown: Boolean,
    selectedBundleContents: BundleContentsDetail?,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider,
    onItemSelected: (ModuleManagementItem) -> Unit,
    onStartOperation: (ModuleManagementItem, ModuleManagementOperation) -> Unit,
    onCancelActiveOperation: () -> Unit,
    onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    moduleShare: ModuleShareStatus,
    onShareModule: (ModuleShareSelection) -> Unit,
) {
    // Lazy list keys must be unique across the whole list. Header keys use the "kind-" prefix, so
    // moduleManagementItemKey must never produce a key of that form or repeat a key across kinds.
    filteredGroupedItems.forEach { (kind, items) ->
        item(key = "kind-${kind.name}") {
            moduleManagementKindItems(
                items = items,
                kind = kind,
                collapsedKindsState = collapsedKindsState,
                onExpandedKindsChanged = onExpandedKindsChanged,
                initialGroupKinds = initialGroupKinds,
            )
        }
        // The header item is emitted even for a collapsed kind, so the user can always expand it
        // again. Only the rows below it are skipped. Reading collapsedKindsState.value here makes
        // the list rebuild whenever the collapsed set changes.
        if (kind !in collapsedKindsState.value) {
            // The key lambda indexes into this kind's own list, so count and key stay in step with
            // the rows shown.
            items(
                count = items.size,
                key = { index -> moduleManagementItemKey(items[index]) },
            ) { index ->
                moduleManagementItemRow(
                    item = items[index],
                    direction = direction,
                    activeOperations = activeOperations,
                    selectedItemKey = selectedItemKey,
                    itemStatusKnown = itemStatusKnown,
                    selectedBundleContents = selectedBundleContents,
                    currentLanguageCode = displayLanguageCode,
                    languageDisplayNameProvider = languageDisplayNameProvider,
                    itemQuery = itemQuery,
                    onItemSelected = onItemSelected,
                    onStartOperation = onStartOperation,
                    onCancelActiveOperation = onCancelActiveOperation,
                    onCancelScheduledDeletion = onCancelScheduledDeletion,
                    onCancelScheduledUpdate = onCancelScheduledUpdate,
                    onClearUpdateHighlight = onClearUpdateHighlight,
                    moduleShare = moduleShare,
                    onShareModule = onShareModule,
                )
            }
        }
    }
}

// Terms a language filter option is matched against: its code and display name.
private fun languageFilterSearchTerms(
    option: ModuleManagementLanguageFilterOption,
    allLanguagesText: String,
    languageNames: Map<String, String>,
): List<String> {
    // A null language is the "all languages" option and is matched only by its display text. An
    // unknown code falls back to itself. For example, "uk" with {"uk" to "Ukrainian"} gives ["uk",
    // "Ukrainian"], and without a name it gives ["uk", "uk"].
    return option.language?.let { language ->
        listOf(language, languageNames[language] ?: language)
    } ?: listOf(allLanguagesText)
}

@Composable
private fun moduleManagementLoadingLanguageRow(
    colors: InterfaceStyleColors,
    loadingLanguagesText: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(UiDimensions.smallIconSize),
            color = colors.foreground,
            strokeWidth = UiDimensions.compactOutlinedFieldBorderThickness,
        )
        // Kept to a single ellipsized line so the row height stays fixed.
        Text(
            text = loadingLanguagesText,
            color = colors.foreground,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = rememberInterfaceSearchTextStyle(),
        )
    }
}

/**
 * languageNames may be null, and then each option is labelled by its bare code.
 */
@Composable
private fun moduleManagementLanguageLabel(
    option: ModuleManagementLanguageFilterOption,
    allLanguagesText: String,
    languageNames: Map<String, String>?,
): String = option.language?.let { code -> languageNames?.get(code) ?: code } ?: allLanguagesText

/**
 * The "all languages" option passes null, which clears the language filter.
 */
private fun onLanguageFilterOptionSelected(
    option: ModuleManagementLanguageFilterOption,
    onLanguageSelected: (String?) -> Unit,
) {
    onLanguageSelected(option.language)
}

@Composable
private fun moduleManagementLanguageOptionText(
    option: ModuleManagementLanguageFilterOption,
    allLanguagesText: String,
    languageNames: Map<String, String>?,
    languageFilterQuery: String,
    colors: InterfaceStyleColors,
) {
    // Search matches are highlighted in the shown label, which is the language name when one is
    // known, not the code.
    val label = moduleManagementLanguageLabel(option, allLanguagesText, languageNames)
    Text(
        text = label.withHighlightedSearchMatches(languageFilterQuery),
        color = colors.foreground,
        fontWeight = FontWeight.Normal,
        style = rememberInterfaceSearchTextStyle(),
    )
}
