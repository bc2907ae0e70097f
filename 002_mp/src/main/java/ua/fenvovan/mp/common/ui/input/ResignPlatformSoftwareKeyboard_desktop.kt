package ua.fenvovan.mp.common.ui.input

/**
 * Both flags are false because there is no software keyboard on desktop.
 */
internal actual val dismissSoftwareKeyboardOnOutsideInteraction: Boolean = false

internal actual val platformUsesSoftwareKeyboard: Boolean = false

// На десктопе убирать нечего.
internal actual fun resignPlatformSoftwareKeyboard() {
}
