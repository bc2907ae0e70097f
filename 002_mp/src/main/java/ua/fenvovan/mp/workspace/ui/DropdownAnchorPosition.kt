package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

/**
 * A menu anchored to a control-panel button opens away from the panel's edge: below a top panel,
 * above a bottom one.
 */
internal fun dropdownAnchorPosition(placement: ControlPanelPlacement): InterfaceDropdownAnchorPosition =
    when (placement) {
        ControlPanelPlacement.TOP -> InterfaceDropdownAnchorPosition.BELOW
        ControlPanelPlacement.BOTTOM -> InterfaceDropdownAnchorPosition.ABOVE
    }
