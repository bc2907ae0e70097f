package ua.fenvovan.mp.feature.style

// Default callback for a deleted style name; does nothing.
internal val noOpStyleNameCallback: suspend (String) -> Unit = {}
