package ua.fenvovan.mp.feature.bible.window

// Handler that ignores the given name.
private class IgnoreNameAction : suspend (String) -> Unit {
    /**
     * Returns at once for any name, empty included, without suspending.
     */
    override suspend fun invoke(name: String) = Unit
}
