/*
 * Holds the state and callbacks for the dictionary window's type menu, which
 * DictionaryWindowTypeMenuButton copies one-to-one into the shared window menu props.
 */
package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

data class DictionaryWindowTypeMenuProps(
    val imageVector: ImageVector,
    val contentDescription: String,
    val canSwitchWithPrevious: Boolean,
    val canSwitchWithNext: Boolean,
    val controlPanelPlacement: ControlPanelPlacement,
    val expanded: Boolean = false,
    val onOpen: () -> Unit,
    val onExpandedChange: (Boolean) -> Unit = {},
    val onSwitchWithPrevious: () -> Unit,
    val onSwitchWithNext: () -> Unit,
    val onClose: () -> Unit,
    val onControlPanelPlacementSelected: (ControlPanelPlacement) -> Unit,
    val onToggleMoveResizeMode: (() -> Unit)? = null,
)
