package ua.fenvovan.mp.common.ui.input

// После короткой паузы убирает платформенную клавиатуру, если фокус так никому и не перешёл.
internal class DelayedResignCheck(private val host: SoftwareKeyboardDismissHost) {
    suspend fun check() {
        // The pause gives focus time to move to another field before owner is checked.
        kotlinx.coroutines.delay(32)
        if (host.owner != null) return
        resignPlatformSoftwareKeyboard()
    }
}
