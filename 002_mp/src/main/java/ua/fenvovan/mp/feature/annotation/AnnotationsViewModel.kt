package ua.fenvovan.mp.feature.annotation

/**
 * Filter debounce window in milliseconds; larger values delay filtering longer.
 */
private const val FILTER_DEBOUNCE_MS = 400L
