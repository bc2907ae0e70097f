/*
 * Turns a module token, either an abbreviation or a file-name beginning, into a module kind and a
 * bare abbreviation, then sends fragment loading to the commentary or dictionary repository. The
 * kind comes from a case-insensitive suffix check, with the caller's default as fallback. The
 * abbreviation drops a known module file suffix, or otherwise cuts at the first dot. A separate
 * cache-key function keeps commentary and dictionary tokens whole, so both kinds of one
 * abbreviation stay apart.
 */
package ua.fenvovan.mp.domain.modulehtml

import java.util.Locale

import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind

fun kindAwareModuleHtmlContentFragmentLoader(
    commentaryRepository: CommentaryRepository,
    dictionaryRepository: DictionaryRepository,
    defaultKind: ModuleKind
): ModuleHtmlContentFragmentAsyncLoader =
    object : ModuleHtmlContentFragmentAsyncLoader {
        override suspend fun loadFragments(
            abbreviationOrFileNameBeginning: String,
            fragmentIds: Set<String>
        ): Map<String, String> {
            val moduleIdentifier = abbreviationOrFileNameBeginning.trim()
            // Blank or whitespace-only identifiers return an empty map without calling either
            // repository.
            if (moduleIdentifier.isEmpty()) {
                return emptyMap()
            }
            val kind = moduleHtmlFragmentModuleKind(moduleIdentifier, defaultKind)
            val abbreviation = moduleHtmlFragmentAbbreviation(moduleIdentifier)
            // Any other kind, including an unrelated default kind, returns an empty map.
            return when (kind) {
                ModuleKind.COMMENTARY -> commentaryRepository.loadContentFragments(abbreviation, fragmentIds)
                ModuleKind.DICTIONARY -> dictionaryRepository.loadContentFragments(abbreviation, fragmentIds)
                else -> emptyMap()
            }
        }
    }

fun moduleHtmlFragmentModuleKind(token: String, defaultKind: ModuleKind): ModuleKind {
    val trimmed = token.lowercase(Locale.ROOT)
    return when {
        trimmed.endsWith(".commentaries") -> ModuleKind.COMMENTARY
        trimmed.endsWith(".dictionary") -> ModuleKind.DICTIONARY
        else -> defaultKind
    }
}

fun moduleHtmlFragmentAbbreviation(token: String): String {
    val trimmed = token.trim()
    if (trimmed.isEmpty()) return trimmed
    val lower = trimmed.lowercase(Locale.ROOT)
    // Suffixes are checked in list order and the first case-insensitive match wins, and the
    // original casing of what remains is kept.
    ModuleFileNameSuffixes.all.forEach { suffix ->
        if (lower.endsWith(suffix)) {
            return trimmed.dropLast(suffix.length)
        }
    }
    // With no known suffix, the text before the first dot is kept, so "abc.xyz" gives "abc"; a
    // leading dot or no dot keeps the whole token.
    val dotIndex = trimmed.indexOf('.')
    return if (dotIndex > 0) trimmed.substring(0, dotIndex) else trimmed
}

fun moduleHtmlFragmentCacheKey(token: String, fallbackAbbreviation: String = ""): String {
    val trimmed = token.trim()
    if (trimmed.isEmpty()) return fallbackAbbreviation
    val lower = trimmed.lowercase(Locale.ROOT)
    // Commentary and dictionary tokens stay whole, so each kind gets its own cache entry; other
    // tokens reduce to the text before the first dot.
    if (lower.endsWith(".commentaries") || lower.endsWith(".dictionary")) {
        return trimmed
    }
    val dotIndex = trimmed.indexOf('.')
    return if (dotIndex > 0) trimmed.substring(0, dotIndex) else trimmed
}
