package ua.fenvovan.mp.data.module.download

/**
 * No-op suspend action for callers that require a callback but need none.
 */
internal fun emptySuspendAction(): suspend () -> Unit = {}
