package ua.fenvovan.mp.workspace.ui

/**
 * A window's rectangle in host pixels, as laid out by workspaceWindowPixelRect.
 */
internal data class WorkspaceWindowPixelRect(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
