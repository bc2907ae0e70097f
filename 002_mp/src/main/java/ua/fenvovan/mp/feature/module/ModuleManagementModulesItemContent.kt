/*
 * Holds everything one modules-list row needs and, when invoked with an index, turns the item at
 * that index into a ModuleManagementRow call. The row counts as selected when the item's key
 * equals selectedItemKey, and its active operation is looked up by the same key. Bundle contents
 * are passed on only for a selected bundle. Every callback passes straight through to the row
 * except the click handler, which is bound to the item.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail

// Renders the row of the modules list at the given index.
internal class ModuleManagementModulesItemContent(
    private val items: List<ModuleManagementItem>,
    private val direction: ModuleManagementDirection,
    private val selectedItemKey: String?,
    private val itemStatusKnown: Boolean,
    private val activeOperations: Map<String, ModuleManagementOperation>,
    private val selectedBundleContents: BundleContentsDetail?,
    private val displayLanguageCode: String,
    private val languageDisplayNameProvider: LanguageDisplayNameProvider,
    private val itemQuery: String,
    private val onItemSelected: (ModuleManagementItem) -> Unit,
    private val onStartOperation: (ModuleManagementItem, ModuleManagementOperationKind) -> Unit,
    private val onCancelActiveOperation: () -> Unit,
    private val onCancelScheduledDeletion: (ModuleManagementItem) -> Unit,
    private val onCancelScheduledUpdate: (ModuleManagementItem) -> Unit,
    private val onClearUpdateHighlight: (ModuleManagementItem) -> Unit,
    private val moduleShare: ModuleShareStatus?,
    private val onShareModule: (ModuleManagementItem) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the item count given to the lazy
        // list must match items.size.
        val item = items[index]
        val selected = item.key == selectedItemKey
        val activeOperation = activeOperations[item.key]
        // Bundle contents are shown only for the selected bundle.
        val bundleContents =
            if (selected && (item.kind == ModuleKind.BUNDLE)) selectedBundleContents else null
        // Remembered per callback and item, so the row gets the same click lambda across
        // recompositions until either changes and does not recompose just for a new lambda.
        val onSelect = remember(onItemSelected, item) { { onItemSelected(item) } }
        ModuleManagementRow(
            direction = direction,
            item = item,
            selected = selected,
            statusKnown = itemStatusKnown,
            operation = activeOperation,
            bundleContents = bundleContents,
            displayLanguageCode = displayLanguageCode,
            languageDisplayNameProvider = languageDisplayNameProvider,
            query = itemQuery,
            onClick = onSelect,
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
