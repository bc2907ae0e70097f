package ua.fenvovan.mp.data.style.persistence

import ua.fenvovan.mp.domain.style.WindowControlColorsMode

internal fun windowControlColorsModeStorageValue(mode: WindowControlColorsMode): String {
    return when (mode) {
        WindowControlColorsMode.PRIMARY_ACTION -> "primary_action"
        WindowControlColorsMode.PANEL -> "panel"
    }
}

/**
 * Any unrecognised or empty value falls back to PANEL rather than failing.
 */
internal fun windowControlColorsModeFromStorage(value: String): WindowControlColorsMode {
    return when (value) {
        "primary_action" -> WindowControlColorsMode.PRIMARY_ACTION
        else -> WindowControlColorsMode.PANEL
    }
}
