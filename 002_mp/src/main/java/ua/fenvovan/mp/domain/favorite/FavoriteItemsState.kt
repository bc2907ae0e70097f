/*
 * Immutable favorites model that keeps items in per-module buckets, each item holding a key and a
 * timestamp string, together with a `current` pointer and view preferences. Every operation
 * returns a new copy through `copy`. `toggle` is the one primitive that adds or removes an item,
 * and `remove`, `removeAll` and `mergeFrom` are built on it. The sorted views only reorder copies
 * of the buckets and leave the stored insertion order untouched.
 */
package ua.fenvovan.mp.domain.favorite

/**
 * Typed favorites state for a single favorites domain (dictionary topics or commentary references).
 */
data class FavoriteItemsState<K : Comparable<K>>(
    val version: Int = VERSION,
    val modules: List<FavoriteItemsInModule<K>> = emptyList(),
    val sortingType: FavoriteSortingType = FavoriteSortingType.BY_KEY,
    val groupedByModules: Boolean = true,
    val current: FavoriteModuleAndKey<K>? = null,
) {
    /**
     * True for an empty module list. Also true when every bucket has an empty item list; `toggle`
     * never leaves such a bucket, but a constructor argument can supply one.
     */
    val isEmpty: Boolean get() = modules.all { it.items.isEmpty() }

    fun totalCount(): Int = modules.sumOf { it.items.size }

    fun isFavorite(moduleAbbreviation: String, key: K): Boolean {
        val module = moduleAbbreviation.trim()
        if (module.isEmpty()) return false
        // The trimmed abbreviation is matched with exact case, so "ABC" and "abc" are separate
        // buckets.
        return modules.any { it.moduleAbbreviation == module && it.items.any { item -> item.key == key } }
    }

    /**
     * Add or remove an item. Adding appends and makes the item `current`; removing removes in place,
     * drops the module bucket when it becomes empty and clears `current` when it pointed at the item.
     * A blank module leaves the state unchanged.
     */
    fun toggle(moduleAbbreviation: String, key: K, now: String): FavoriteItemsState<K> {
        val module = moduleAbbreviation.trim()
        if (module.isEmpty()) return this

        // Bucket lookup is case-sensitive, the same as in `isFavorite`, so the two stay
        // consistent.
        val idx = modules.indexOfFirst { it.moduleAbbreviation == module }
        if (idx >= 0) {
            val bucket = modules[idx]
            val itemIndex = bucket.items.indexOfFirst { it.key == key }
            if (itemIndex >= 0) {
                val nextItems = bucket.items.toMutableList().apply { removeAt(itemIndex) }
                val nextModules = modules.toMutableList()
                // Dropping the emptied bucket means `toggle` never leaves an empty bucket behind
                // for `sortedModules` or `isEmpty` to see.
                if (nextItems.isEmpty()) nextModules.removeAt(idx)
                else nextModules[idx] = bucket.copy(items = nextItems)
                // `current` is cleared only when it named exactly this module and key. A pointer
                // to another key in the same module is kept.
                val nextCurrent = if (current?.moduleAbbreviation == module && current.key == key) null else current
                return copy(modules = nextModules, current = nextCurrent)
            } else {
                val nextModules = modules.toMutableList()
                // The new item is appended to the end, so stored order is insertion order. Sorting
                // happens only in the view methods.
                nextModules[idx] = bucket.copy(items = bucket.items + FavoriteItem(key, now))
                return copy(modules = nextModules, current = FavoriteModuleAndKey(module, key))
            }
        } else {
            // A new bucket is appended after the existing ones, not placed in sorted position.
            return copy(
                modules = modules + FavoriteItemsInModule(module, listOf(FavoriteItem(key, now))),
                current = FavoriteModuleAndKey(module, key),
            )
        }
    }

    /** Remove an item if present. */
    fun remove(moduleAbbreviation: String, key: K): FavoriteItemsState<K> =
        if (isFavorite(moduleAbbreviation, key)) toggle(moduleAbbreviation, key, "") else this

    /** Bulk remove. */
    fun removeAll(ids: Collection<FavoriteModuleAndKey<K>>): FavoriteItemsState<K> =
        ids.fold(this) { state, id -> state.remove(id.moduleAbbreviation, id.key) }

    fun withSortingType(sortingType: FavoriteSortingType) = copy(sortingType = sortingType)

    fun withGroupedByModules(groupedByModules: Boolean) = copy(groupedByModules = groupedByModules)

    /**
     * Neither checks that the item exists nor rejects a blank module, so `current` can name
     * something that is not a favorite.
     */
    fun withCurrent(moduleAbbreviation: String, key: K) =
        copy(current = FavoriteModuleAndKey(moduleAbbreviation.trim(), key))

    /**
     * Merge `other` into this state. [replace] = true takes the items of `other` while keeping this
     * state's sorting and grouping preferences; false only adds the items missing here.
     */
    fun mergeFrom(other: FavoriteItemsState<K>, replace: Boolean): FavoriteItemsState<K> {
        // Replace also takes `other`'s `current` and `version`.
        if (replace) return other.copy(sortingType = sortingType, groupedByModules = groupedByModules)
        var result = this
        for (bucket in other.modules) {
            for (item in bucket.items) {
                // This check is required because `toggle` on an existing item would remove it. For
                // example, with this = {X:k1} and other = {X:k1, X:k2}, only k2 is added, carrying
                // other's timestamp.
                if (!result.isFavorite(bucket.moduleAbbreviation, item.key)) {
                    // Each addition sets `current`, so the result's `current` ends as the last
                    // item added, or stays unchanged when nothing was missing.
                    result = result.toggle(bucket.moduleAbbreviation, item.key, item.timestamp)
                }
            }
        }
        return result
    }

    /** Flat list sorted per [sortingType]: key ascending or timestamp descending, ties broken by key and module. */
    fun sortedFlat(): List<FavoriteModuleAndKey<K>> {
        // The item is kept in each pair so that the timestamp branch can read it.
        val flat = modules.flatMap { bucket ->
            bucket.items.map { item -> FavoriteModuleAndKey(bucket.moduleAbbreviation, item.key) to item }
        }
        val sorted = when (sortingType) {
            // Keys use K's natural order. Equal keys are ordered by lowercased module.
            FavoriteSortingType.BY_KEY -> flat.sortedWith(
                compareBy<Pair<FavoriteModuleAndKey<K>, FavoriteItem<K>>> { it.first.key }
                    .thenBy { it.first.moduleAbbreviation.lowercase() },
            )
            // Timestamps are compared as plain strings, that is, lexicographically.
            FavoriteSortingType.BY_TIMESTAMP_DESC -> flat.sortedWith(
                compareByDescending<Pair<FavoriteModuleAndKey<K>, FavoriteItem<K>>> { it.second.timestamp }
                    .thenBy { it.first.key }
                    .thenBy { it.first.moduleAbbreviation.lowercase() },
            )
        }
        return sorted.map { it.first }
    }

    /** Grouped view: modules sorted by abbreviation or latest timestamp, items inside each sorted per [sortingType]. */
    fun sortedModules(): List<FavoriteItemsInModule<K>> {
        val modulesSorted = modules.sortedWith(Comparator { lhs, rhs ->
            when (sortingType) {
                FavoriteSortingType.BY_KEY ->
                    lhs.moduleAbbreviation.compareTo(rhs.moduleAbbreviation, ignoreCase = true)
                FavoriteSortingType.BY_TIMESTAMP_DESC -> {
                    // `latestTimestamp` is null only for an empty bucket. For latest values "b"
                    // and "a", "a".compareTo("b") < 0, so the "b" bucket comes first.
                    val date = compareTimestampsDesc(lhs.items.latestTimestamp(), rhs.items.latestTimestamp())
                    if (date != 0) date else lhs.moduleAbbreviation.compareTo(rhs.moduleAbbreviation, ignoreCase = true)
                }
            }
        })
        return modulesSorted.map { bucket ->
            when (sortingType) {
                // Only the key is needed here because every item in a bucket shares the module.
                FavoriteSortingType.BY_KEY -> bucket.copy(items = bucket.items.sortedBy { it.key })
                FavoriteSortingType.BY_TIMESTAMP_DESC -> bucket.copy(
                    items = bucket.items.sortedWith(compareByDescending<FavoriteItem<K>> { it.timestamp }.thenBy { it.key }),
                )
            }
        }
    }

    /**
     * Returns null when either the module or the key is absent.
     */
    fun itemTimestamp(moduleAbbreviation: String, key: K): String? =
        modules.firstOrNull { it.moduleAbbreviation == moduleAbbreviation.trim() }
            ?.items?.firstOrNull { it.key == key }?.timestamp

    companion object {
        /**
         * Default for the `version` field of newly built states.
         */
        const val VERSION = 1

        fun emptyDictionary(): FavoriteItemsState<String> = FavoriteItemsState()

        fun emptyCommentaries(): FavoriteItemsState<FavoriteCommentaryKey> = FavoriteItemsState()

        /**
         * Build a dictionary state from a module -> topic keys map, all favorited at [now].
         */
        fun fromProfileTopicMap(topicsByModule: Map<String, List<String>>, now: String): FavoriteItemsState<String> {
            if (topicsByModule.isEmpty()) return emptyDictionary()
            val modules = topicsByModule.mapNotNull { (abbr, topics) ->
                val module = abbr.trim()
                // Entries whose abbreviation is blank after trimming are dropped.
                if (module.isEmpty()) return@mapNotNull null
                // Topics are trimmed, blanks removed and duplicates collapsed in first-seen order.
                // For example, [" a", "a", ""] becomes ["a"].
                val items = topics.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                    .map { FavoriteItem<String>(it, now) }
                // A module with no valid topics left yields no bucket, which keeps `isEmpty`
                // consistent.
                if (items.isEmpty()) null else FavoriteItemsInModule(module, items)
            }.sortedBy { it.moduleAbbreviation.lowercase() }
            // The resulting state has no `current` item and default sorting and grouping.
            return FavoriteItemsState(modules = modules)
        }

        // Later timestamps first; missing timestamps last.
        private fun compareTimestampsDesc(lhs: String?, rhs: String?): Int = when {
            lhs == null && rhs == null -> 0
            // A null on only one side sorts after the non-null side.
            lhs == null -> 1
            rhs == null -> -1
            else -> rhs.compareTo(lhs)
        }

        /**
         * Picks the lexicographically greatest string, or null for an empty list.
         */
        private fun List<FavoriteItem<*>>.latestTimestamp(): String? = maxOfOrNull { it.timestamp }
    }
}
