package ua.fenvovan.mp.workspace

/**
 * Ignores its argument and always yields false.
 */
internal val falseForString: suspend (String) -> Boolean = { false }
