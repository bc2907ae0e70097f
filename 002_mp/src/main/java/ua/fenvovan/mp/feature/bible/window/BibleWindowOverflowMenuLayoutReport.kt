package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement

/**
 * Overflow popup report: popup layout together with the render parameters
 * (control panel placement / buttons / menu / elevation / presentation).
 */
data class BibleWindowOverflowMenuLayoutReport(
    val windowId: String,
    val layout: BibleWindowOverflowMenuLayout,
    val controlPanelPlacement: ControlPanelPlacement,
    val buttons: List<WindowControlButtonDescriptor>,
    val menu: BibleWindowControlMenuProps,
    val elevationScale: Float,
    val presentation: BibleWindowMenuPresentation = BibleWindowMenuPresentation.BUTTONS_AND_FEATURES,
)
