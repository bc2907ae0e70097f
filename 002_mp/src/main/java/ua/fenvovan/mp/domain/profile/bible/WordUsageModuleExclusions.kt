package ua.fenvovan.mp.domain.profile.bible

/**
 * Module keys explicitly excluded from or included in the word usage statistics.
 */
data class WordUsageModuleExclusions(
    val excluded: Set<String>,
    val included: Set<String>
) {

    val isEmpty: Boolean
        get() = excluded.isEmpty() && included.isEmpty()

    /** `true` if the key is excluded, `false` if it is included, `null` if neither. */
    fun override(key: String) = when {
        // Excluded is checked first, so a key in both sets reads as excluded.
        excluded.contains(key) -> true
        included.contains(key) ->  false
        else -> null
    }

    fun withCounted(key: String, counted: Boolean) = when {
        // The key always ends up in exactly one set. No call here returns it to the null state.
        counted -> copy(excluded = excluded - key, included = included + key)
        else -> copy(excluded = excluded + key, included = included - key)
    }

    companion object {
        val NONE = WordUsageModuleExclusions(emptySet(), emptySet())
    }

}
