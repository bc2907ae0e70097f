package ua.fenvovan.mp.workspace

/**
 * Ignores the given name and yields the book number as text.
 */
internal val bookNumberAsText: suspend (String, Int) -> String = { _, bookNumber ->
    bookNumber.toString()
}
