/*
 * Always reports that hover tooltips are supported on desktop.
 */
package ua.fenvovan.mp.workspace.settings

internal actual fun supportsHoverTooltips(): Boolean = true
