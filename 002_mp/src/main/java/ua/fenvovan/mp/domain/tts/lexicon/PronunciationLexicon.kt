/*
 * Holds one language's entries in two word-keyed maps, global and pin-scoped, built once in init
 * from normalized entries. lookup resolves a trimmed word by exact pin, then that pin without
 * occurrence, then the global entry. upsert and remove never mutate: they flatten the entries,
 * edit the list and build a new lexicon.
 */
package ua.fenvovan.mp.domain.tts.lexicon

/**
 * In-memory pronunciation lexicon for one TTS language.
 *
 * Lookup order: pin-scoped entries for the verse pin, then global entries.
 */
class PronunciationLexicon(
    val language: String,
    entries: List<PronunciationLexiconEntry>,
) {
    private val globalByWord: Map<String, PronunciationLexiconEntry>
    private val pinnedByWord: Map<String, MutableMap<PronunciationVersePin, PronunciationLexiconEntry>>

    init {
        val global = LinkedHashMap<String, PronunciationLexiconEntry>()
        val pinned = LinkedHashMap<String, MutableMap<PronunciationVersePin, PronunciationLexiconEntry>>()
        for (raw in entries) {
            val entry = raw.normalized()
            // Entries whose word trims to empty are dropped, so neither map has a blank key.
            if (entry.word.isEmpty()) continue
            val pin = entry.pin
            if (pin == null) {
                // A later entry with the same word, or the same word and pin, replaces the earlier
                // one and keeps the earlier one's insertion position.
                global[entry.word] = entry
            } else {
                pinned.getOrPut(entry.word) { LinkedHashMap() }[pin] = entry
            }
        }
        globalByWord = global
        pinnedByWord = pinned
    }

    /**
     * This list is rebuilt on each access, with all global entries first and then pinned entries
     * grouped by word.
     */
    val entries: List<PronunciationLexiconEntry>
        get() = buildList {
            addAll(globalByWord.values)
            for (byPin in pinnedByWord.values) {
                addAll(byPin.values)
            }
        }

    /**
     * Returns the best matching entry for [word] at [pin], or null.
     */
    fun lookup(word: String, pin: PronunciationVersePin?): PronunciationLexiconEntry? {
        val key = word.trim()
        if (key.isEmpty()) return null
        if (pin != null) {
            pinnedByWord[key]?.let { byPin ->
                byPin[pin]?.let { return it }
                // An occurrence-specific pin falls back to the same pin with occurrence cleared
                // before the global entry is tried.
                if (pin.occurrence != null) {
                    byPin[pin.copy(occurrence = null)]?.let { return it }
                }
            }
        }
        return globalByWord[key]
    }

    fun upsert(entry: PronunciationLexiconEntry): PronunciationLexicon {
        val normalized = entry.normalized()
        if (normalized.word.isEmpty()) return this
        val next = entries.toMutableList()
        next.removeAll { it.word == normalized.word && it.pin == normalized.pin }
        next.add(normalized)
        return PronunciationLexicon(language = language, entries = next)
    }

    fun remove(word: String, pin: PronunciationVersePin?): PronunciationLexicon {
        val key = word.trim()
        if (key.isEmpty()) return this
        val next = entries.filterNot { it.word == key && it.pin == pin }
        // An unchanged size means nothing matched, so the same instance is returned.
        if (next.size == entries.size) return this
        return PronunciationLexicon(language = language, entries = next)
    }
}
