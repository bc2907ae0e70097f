package ua.fenvovan.mp.feature.bible.window

// Predicate that accepts every name.
private class AcceptAnyNamePredicate : suspend (String) -> Boolean {
    /**
     * Never suspends, and an empty name is accepted too.
     */
    override suspend fun invoke(name: String): Boolean = true
}
