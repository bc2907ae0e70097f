package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.common.ui.style.UiDimensions

// Dialog for choosing which window control buttons are shown and in what order.
// Every change is applied to the draft and reported through onArrangementChanged at once.
@Composable
fun WindowControlButtonConfigurationDialog(
    hostSize: IntSize,
    arrangement: WindowControlButtonArrangement,
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>? = defaultItemIds,
    buttons: List<WindowControlButtonDescriptor>,
    resources: WindowControlButtonConfigurationResources,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
    extraSettingsContent: (@Composable (String) -> Unit)? = {},
    onResetToDefaults: (() -> Unit)? = null,
    headerContent: (@Composable () -> Unit)? = null,
) {
    // Keyed on the incoming arrangement and defaults, so the draft is rebuilt from the caller's
    // values when any of them changes; otherwise local edits survive recomposition.
    var draftArrangement by remember(arrangement, defaultItemIds, defaultSelectedItemIds) {
        // Normalization runs only when the draft is created; later edits such as select all or
        // reorder are stored as given.
        mutableStateOf(
            arrangement.normalizedForWindowControlButtons(
                defaultItemIds = defaultItemIds,
                defaultSelectedItemIds = defaultSelectedItemIds,
            ),
        )
    }
    // With duplicate ids, associateBy keeps the last descriptor for each id.
    val buttonsById = buttons.associateBy { it.id }
    // A set is used for membership checks per row; the display order still comes from
    // orderedItemIds.
    val selectedItemIds = draftArrangement.selectedItemIds.toSet()

    val reorderListState = rememberVerticalReorderListState()
    val reorderListScrollState = rememberLazyListState()
    fun updateDraftArrangement(newArrangement: WindowControlButtonArrangement) {
        // The draft is set before the callback, so the dialog shows the edit even if the caller
        // does not pass a new arrangement back.
        draftArrangement = newArrangement
        onArrangementChanged(newArrangement)
    }

    // Select all copies orderedItemIds, so the selection follows the current order. The system
    // default ignores the current draft and starts from defaultItemIds.
    val header: @Composable () -> Unit = {
        WindowControlButtonConfigurationHeader(
            resources = resources,
            onResetToDefaults = onResetToDefaults,
            onSelectAll = {
                updateDraftArrangement(
                    draftArrangement.copy(
                        selectedItemIds = draftArrangement.orderedItemIds,
                    ),
                )
            },
            onSelectNone = {
                updateDraftArrangement(
                    draftArrangement.copy(
                        selectedItemIds = emptyList(),
                    ),
                )
            },
            onUseSystemDefault = {
                updateDraftArrangement(
                    WindowControlButtonArrangementPolicy.systemDefault(
                        availableItemIds = defaultItemIds,
                        defaultSelectedItemIds = defaultSelectedItemIds,
                    ),
                )
            },
            onDismiss = onDismiss,
        )
    }

    TaskDialog(
        hostSize = hostSize,
        onDismiss = onDismiss,
        elevation = UiDimensions.dialogElevation,
        header = {
            WindowControlButtonConfigurationHeaderBarContent(
                header = header,
                headerContent = headerContent,
            )
        },
        body = { _ ->
            Column(
                modifier = Modifier
                    .padding(horizontal = UiDimensions.controlSpacing, vertical = UiDimensions.itemAlternateSpacing)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.controlSpacing),
            ) {
                // Each callback copies draftArrangement as it is at call time, so consecutive
                // edits build on one another.
                WindowControlButtonConfigurationOrderRows(
                    draftArrangement = draftArrangement,
                    buttonsById = buttonsById,
                    selectedItemIds = selectedItemIds,
                    resources = resources,
                    onOrderChanged = { orderedIds ->
                        updateDraftArrangement(
                            draftArrangement.copy(orderedItemIds = orderedIds),
                        )
                    },
                    onSelectionChanged = { itemId, isSelected ->
                        updateDraftArrangement(
                            draftArrangement.setSelected(itemId, isSelected),
                        )
                    },
                    extraSettingsContent = extraSettingsContent,
                    reorderListState = reorderListState,
                    listState = reorderListScrollState,
                    buttonOpeningEnabled = false,
                )
            }
        },
    )
}
