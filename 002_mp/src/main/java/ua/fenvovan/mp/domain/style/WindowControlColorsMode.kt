package ua.fenvovan.mp.domain.style

/** Which window control color pair is used: the accent pair or the panel pair. */
enum class WindowControlColorsMode { PRIMARY_ACTION, PANEL }
