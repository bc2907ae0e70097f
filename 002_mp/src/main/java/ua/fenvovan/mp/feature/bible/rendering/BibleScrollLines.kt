package ua.fenvovan.mp.feature.bible.rendering

/**
 * Lookahead measured in viewport heights.
 */
private const val TOP_INSERT_LOOKAHEAD_VIEWPORTS = 3
