package ua.fenvovan.mp.feature.crossreference

/**
 * Delay in milliseconds used to debounce filter changes.
 */
private const val FILTER_DEBOUNCE_MS = 400L
