package ua.fenvovan.mp.common.ui.control

/**
 * Shared debounce window for "Find in text" search fields: how long to wait after the last
 * keystroke before running the search.
 */
const val FindInTextQueryDebounceMillis: Long = 300
