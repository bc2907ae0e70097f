package ua.fenvovan.mp.feature.commentary

/**
 * Milliseconds of quiet after the last filter change before filtering runs.
 */
private const val FILTER_DEBOUNCE_MS = 400L
