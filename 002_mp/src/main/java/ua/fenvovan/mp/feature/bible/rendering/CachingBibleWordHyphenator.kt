package ua.fenvovan.mp.feature.bible.rendering

import java.util.LinkedHashMap

/**
 * Adds a small LRU cache in front of an existing Bible word hyphenator.
 */
class CachingBibleWordHyphenator(
    private val source: BibleWordHyphenator,
    private val limit: Int = CACHE_LIMIT,
) : BibleWordHyphenator {

    override fun hyphenationOffsets(
        word: String,
        languageTag: String,
    ): IntArray {
        // The language tag is part of the key, so one spelling under two languages caches
        // separately.
        val key = CacheKey(languageTag, word)
        // Re-insert on hit so the entry moves to the most recently used end.
        offsets.remove(key)?.let {
            offsets[key] = it
            return it
        }
        val computed = source.hyphenationOffsets(word, languageTag)
        offsets[key] = computed
        // Hits are re-inserted, so the first key is least recently used; eviction keeps at most
        // limit entries.
        if (offsets.size > limit) offsets.remove(offsets.keys.first())
        return computed
    }

    private data class CacheKey(val languageTag: String, val word: String)

    private val offsets = LinkedHashMap<CacheKey, IntArray>()

    private companion object {
        const val CACHE_LIMIT = 4000
    }
}
