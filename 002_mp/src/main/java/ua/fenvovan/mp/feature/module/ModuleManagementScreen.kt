package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider

/**
 * Maps each language code to its name in the display language. Repeated codes collapse into one
 * entry, and an empty list gives an empty map.
 */
internal fun localizedLanguageNames(
    languages: List<String>,
    displayLanguageCode: String?,
    provider: LanguageDisplayNameProvider,
): Map<String, String> = languages.associateWith {
    localizedLanguageName(
        code = it,
        displayLanguageCode = displayLanguageCode,
        provider = provider,
    )
}

// Waits until the pointer is released or the gesture is cancelled.
private val awaitPointerUp: suspend AwaitPointerEventScope.() -> PointerInputChange? = {
    waitForUpOrCancellation()
}
