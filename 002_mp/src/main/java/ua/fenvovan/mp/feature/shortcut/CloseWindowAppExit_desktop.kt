package ua.fenvovan.mp.feature.shortcut

/** On desktop, closing a window does not prompt to exit the app. */
internal fun closeWindowPromptsAppExit(): Boolean = false
