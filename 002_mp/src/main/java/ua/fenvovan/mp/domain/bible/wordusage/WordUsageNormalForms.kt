package ua.fenvovan.mp.domain.bible.wordusage

import java.util.Locale
import ua.fenvovan.mp.domain.dictionary.isStrongShapedDictionaryTopic
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer

/**
 * Merges surface word counts by dictionary normal forms, keyed by the same
 * match form (`matchKey`) the surface words were keyed with.
 */
class WordUsageNormalForms(
    surfaceWords: Collection<String>,
    private val language: String?,
) {
    private val normalizer = DictionaryWordNormalizer()
    /**
     * Only variations whose key matches a surface word get stored, so the map stays bounded by the
     * surfaces.
     */
    private val wantedKeys: Set<String> = surfaceWords.mapTo(HashSet(), ::matchKey)
    private val normalFormByKey = HashMap<String, String>()
    /** Keys whose current normal form came from a placeless row. */
    private val keysFromPlacelessRows = HashSet<String>()

    val hasNormalForms: Boolean get() = normalFormByKey.isNotEmpty()

    /**
     * Feeds one entry's forms: the standard form itself plus every
     * [VARIATION_SEPARATOR]-separated variation map to the trimmed standard form.
     * Strong-shaped standard forms are skipped.
     */
    fun accept(variations: String, standardForm: String, placeless: Boolean) {
        val normalForm = standardForm.trim()
        // A skipped standard form drops the whole entry, variations included.
        if (normalForm.isEmpty() || isStrongShapedDictionaryTopic(normalForm)) return
        // The standard form maps to itself, so a surface spelled like it still joins the group.
        acceptVariation(normalForm, normalForm, placeless)
        for (variation in variations.split(VARIATION_SEPARATOR)) {
            acceptVariation(variation.trim(), normalForm, placeless)
        }
    }

    /**
     * Re-keys surface counts to their normal forms, summing counts that share one.
     * Surfaces without a known normal form keep their own spelling.
     */
    fun merge(surfaceCounts: Map<String, Int>): Map<String, Int> {
        val merged = HashMap<String, Int>(surfaceCounts.size)
        surfaceCounts.forEach { (surface, count) ->
            val normalForm = normalFormByKey[matchKey(surface)] ?: surface
            merged[normalForm] = (merged[normalForm] ?: 0) + count
        }
        return merged
    }

    private fun acceptVariation(variation: String, normalForm: String, placeless: Boolean) {
        if (variation.isEmpty()) return
        val key = matchKey(variation)
        if (key !in wantedKeys) return

        val current = normalFormByKey[key]
        // The first entry wins. A placeless entry can replace a non-placeless one once, but never
        // an earlier placeless one.
        if (current == null) {
            normalFormByKey[key] = normalForm
            if (placeless) keysFromPlacelessRows += key
        } else if (placeless && key !in keysFromPlacelessRows) {
            // A placeless entry's normal form replaces one taken from a non-placeless entry.
            normalFormByKey[key] = normalForm
            keysFromPlacelessRows += key
        }
    }

    private fun matchKey(word: String): String {
        normalizer.setWord(word, language)
        val form2 = normalizer.nf2()
        // A key is still produced when nf2 gives nothing.
        return form2.ifEmpty { word.lowercase(Locale.ROOT) }
    }

    private companion object {
        /** Separator of the forms joined in an entry's `variations` field. */
        const val VARIATION_SEPARATOR = '|'
    }
}
