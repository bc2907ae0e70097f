/*
 * Supplies book-name abbreviations from bundled YAML resources, read through a reader that can be
 * swapped out, and caches the parsed result for each language. loadAbbreviations cleans up the
 * requested languages and loads each one in sorted order through loadLanguage. It then packages
 * the combined list with a cache key. loadVersificationBookResolver builds on that output. The
 * cache is a plain mutable map with no locking.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.reference.BibleReferenceBookAbbreviation
import ua.fenvovan.mp.domain.bible.versification.VersificationBookResolver
import ua.fenvovan.mp.shared.generated.resources.Res
import kotlin.coroutines.cancellation.CancellationException

class BundledBookNamesSource(
    private val readBundledYaml: suspend (String) -> String? = { language ->
        try {
            Res.readBytes(BookNamesYamlParser.resourcePath(language)).decodeToString()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    },
) {
    private val languageCache = mutableMapOf<String, List<BibleReferenceBookAbbreviation>>()

    suspend fun loadAbbreviations(languages: Set<String>): BibleReferenceBookAbbreviationsSourceData {
        // For example, {" uk ", "", "en"} becomes {"en", "uk"}; an empty or all-blank set falls
        // back to {"en"}.
        val normalized = languages
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
            .ifEmpty { setOf("en") }
        val abbreviations = normalized.sorted().flatMap { language ->
            loadLanguage(language)
        }
        return BibleReferenceBookAbbreviationsSourceData(
            abbreviations = abbreviations,
            cacheKey = "yaml:book_names:${normalized.sorted().joinToString(",")}:${abbreviations.size}",
        )
    }

    suspend fun loadVersificationBookResolver(
        languages: Set<String> = setOf("en"),
    ): VersificationBookResolver {
        val data = loadAbbreviations(languages)
        return VersificationBookResolver.fromAbbreviations(
            abbreviations = data.abbreviations,
            languages = languages,
        )
    }

    private suspend fun loadLanguage(language: String): List<BibleReferenceBookAbbreviation> {
        languageCache[language]?.let { return it }
        // A missing resource is cached as an empty list, so it is not read again.
        val yaml = readBundledYaml(language) ?: return emptyList<BibleReferenceBookAbbreviation>().also {
            languageCache[language] = it
        }
        // Parse exceptions propagate before the cache write, so a malformed file is read and
        // parsed again on every call.
        val parsed = BookNamesYamlParser.parse(yaml, language)
        languageCache[language] = parsed
        return parsed
    }
}
