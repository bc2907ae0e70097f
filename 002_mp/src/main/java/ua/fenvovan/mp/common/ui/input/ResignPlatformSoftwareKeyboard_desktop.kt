package ua.fenvovan.mp.common.ui.input

/**
 * Both flags are false because there is no software keyboard on desktop.
 */
internal val dismissSoftwareKeyboardOnOutsideInteraction: Boolean = false

internal val platformUsesSoftwareKeyboard: Boolean = false

// На десктопе убирать нечего.
internal fun resignPlatformSoftwareKeyboard() {
}
