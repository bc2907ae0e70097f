package ua.fenvovan.mp.feature.subheading

/**
 * Debounce window in milliseconds for the filter text; pauses under 400 ms restart the wait.
 */
private const val FILTER_DEBOUNCE_MS = 400L
