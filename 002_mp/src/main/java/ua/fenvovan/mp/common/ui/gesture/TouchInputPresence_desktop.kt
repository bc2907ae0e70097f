package ua.fenvovan.mp.common.ui.gesture

/**
 * The best guess available before any input has arrived.
 *
 * Desktop always answers "no"; touch is only recognised once a touch or
 * stylus event is actually seen.
 */
internal fun platformReportsTouchScreen(): Boolean = false
