package ua.fenvovan.mp.common.ui.input

/**
 * Both flags are false because there is no software keyboard on desktop.
 */
internal val dismissSoftwareKeyboardOnOutsideInteraction: Boolean = false

internal val platformUsesSoftwareKeyboard: Boolean = false

// На десктопе убирать нечего.
internal fun resignPlatformSoftwareKeyboard() {
}

// Nothing was resigned, so there is nothing to wait for.
internal suspend fun awaitHideSoftwareKeyboardCompletion() {
}

internal fun hasPlatformSoftwareKeyboardResign(): Boolean = false
