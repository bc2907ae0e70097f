package ua.fenvovan.mp.workspace.bible

/**
 * Float tolerance for treating two control panel fractions as equal.
 */
private const val CONTROL_PANEL_FRACTION_EPSILON = 0.001f
