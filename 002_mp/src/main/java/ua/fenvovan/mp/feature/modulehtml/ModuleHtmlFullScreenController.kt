/*
 * Holds the one pending full-screen HTML request as observable state, or null when there is none.
 * show trims the abbreviation and publishes a copy, ignoring requests with an empty abbreviation
 * or blank HTML; dismiss resets the state to null.
 */
package ua.fenvovan.mp.feature.modulehtml

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class ModuleHtmlFullScreenController {
    private val requestState = MutableStateFlow<ModuleHtmlFullScreenRequest?>(null)

    val request = requestState.asStateFlow()

    fun show(request: ModuleHtmlFullScreenRequest) {
        val moduleAbbreviation = request.moduleAbbreviation.trim()
        if (moduleAbbreviation.isEmpty() || request.bodyHtmlWithIncludes.isBlank()) {
            return
        }

        requestState.value = request.copy(
            moduleAbbreviation = moduleAbbreviation
        )
    }

    fun dismiss() {
        requestState.value = null
    }
}
