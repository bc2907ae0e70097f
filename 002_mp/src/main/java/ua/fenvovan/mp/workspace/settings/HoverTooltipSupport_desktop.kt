/*
 * Always reports that hover tooltips are supported on desktop.
 */
package ua.fenvovan.mp.workspace.settings

internal fun supportsHoverTooltips(): Boolean = true
