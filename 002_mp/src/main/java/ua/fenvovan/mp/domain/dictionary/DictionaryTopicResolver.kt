/*
 * Finds which installed dictionary or lexicon modules actually contain a topic, and provides
 * helpers that split Strong-shaped topics into a base and a morphology code. listExactTopicHits
 * drops modules without a dictionary table and builds a language priority list from the context
 * and the topic's script. It picks the kind order from the topic's shape, orders each kind's
 * modules with the preferred one first and the rest by language, and probes each module through
 * loadEntry. The topic helpers share one rule: in a Strong-shaped topic, the first
 * whitespace-separated segment splits at its first ',' or '|' into base and morphology.
 */
package ua.fenvovan.mp.domain.dictionary


object DictionaryTopicResolver {

    /**
     * maxHits = 1 makes the search stop at the first module whose loadEntry result is non-null.
     */
    suspend fun resolveExactTopic(
        topic: String,
        context: DictionaryTopicResolveContext,
        candidates: List<InstalledDictionaryModule>,
        loadEntry: suspend (String, String) -> DictionaryEntry?,
    ): DictionaryTopicHit? = listExactTopicHits(
        topic = topic,
        context = context,
        candidates = candidates,
        loadEntry = loadEntry,
        maxHits = 1,
    ).firstOrNull()

    /**
     * Only null versus non-null from loadEntry(abbreviation, loadTopic) matters. Modules are
     * probed one at a time in kind order, then module order, so the result list is in priority
     * order. A blank topic or maxHits <= 0 returns an empty list.
     */
    suspend fun listExactTopicHits(
        topic: String,
        context: DictionaryTopicResolveContext,
        candidates: List<InstalledDictionaryModule>,
        loadEntry: suspend (String, String) -> DictionaryEntry?,
        maxHits: Int = Int.MAX_VALUE,
    ): List<DictionaryTopicHit> {
        val t = topic.trim()
        if (t.isEmpty() || maxHits <= 0) return emptyList()
        val withTable = candidates.filter { it.tables.dictionary }
        if (withTable.isEmpty()) return emptyList()
        val langCandidates = dictionaryHyperlinkLanguageCandidates(
            bibleLanguages = context.bibleLanguages,
            bibleHyperlinkLanguages = context.bibleHyperlinkLanguages,
            sourceLanguage = context.sourceLanguage,
            sourceHyperlinkLanguages = context.sourceHyperlinkLanguages,
            topic = t,
        )
        // Strong-number-like topics are looked up in lexicons first, others in dictionaries first.
        val kindOrder =
            if (isStrongShapedDictionaryTopic(t)) {
                listOf(DictionaryWindowKind.LEXICON, DictionaryWindowKind.DICTIONARY)
            } else {
                listOf(DictionaryWindowKind.DICTIONARY, DictionaryWindowKind.LEXICON)
            }
        val results = mutableListOf<DictionaryTopicHit>()
        for (kind in kindOrder) {
            val ofKind = withTable.filter { kind.accepts(it.type) }
            if (ofKind.isEmpty()) continue
            // A missing map entry and a blank value both become "", which means no preferred
            // module.
            val preferred = context.preferredModuleByKind[kind]?.trim().orEmpty()
            val ordered: List<InstalledDictionaryModule> =
                if (!context.allowOtherModules) {
                    if (preferred.isEmpty()) {
                        emptyList()
                    } else {
                        ofKind.filter { it.abbreviation.equals(preferred, ignoreCase = true) }
                    }
                } else {
                    // The preferred module goes first, then the rest in language order with the
                    // preferred one filtered out so it is not probed twice. For example, preferred
                    // "abc" among [x, ABC, y] with language order [y, x, ABC] gives [ABC, y, x].
                    buildList {
                        if (preferred.isNotEmpty()) {
                            ofKind.find { it.abbreviation.equals(preferred, ignoreCase = true) }?.let(::add)
                        }
                        orderDictionaryModulesByLanguage(ofKind, langCandidates)
                            .filterNot { preferred.isNotEmpty() && it.abbreviation.equals(preferred, ignoreCase = true) }
                            .forEach(::add)
                    }
                }
            for (mod in ordered) {
                // The module is probed with the base form, so "G3056,N-NSM" loads "G3056", while
                // the recorded hit keeps the full trimmed topic.
                val hit =
                    loadEntry(
                        mod.abbreviation,
                        topicForExactDictionaryLoad(t),
                    ) != null
                if (hit) {
                    results +=
                        DictionaryTopicHit(
                            moduleAbbreviation = mod.abbreviation,
                            topic = t,
                            windowKind = kind,
                        )
                    // Returning here means no further modules are loaded once the cap is reached.
                    if (results.size >= maxHits) return results
                }
            }
        }
        return results
    }

    fun heuristicWindowKind(topic: String): DictionaryWindowKind =
        if (isStrongShapedDictionaryTopic(topic)) DictionaryWindowKind.LEXICON else DictionaryWindowKind.DICTIONARY
}

/**
 * A topic is Strong-shaped if it starts with the ancillary prefix, or if it starts with H or G in
 * either case followed by at least one digit. Trailing text is not checked, so "g12abc" qualifies
 * while "G" and "Hx1" do not.
 */
fun isStrongShapedDictionaryTopic(topic: String): Boolean {
    val trimmed = topic.trim()
    if (trimmed.isEmpty()) return false
    if (trimmed.startsWith(STRONG_LEXICON_ANCILLARY_PREFIX)) return true
    val first = trimmed.first().uppercaseChar()
    if (first != 'H' && first != 'G') return false
    val digits = trimmed.drop(1).takeWhile(Char::isDigit)
    return digits.isNotEmpty()
}

/**
 * The JvmName keeps this extension's JVM signature apart from the top-level function that takes
 * the same String parameter.
 */
@JvmName("isStrongShapedDictionaryTopicPlain")
fun String.isStrongShapedDictionaryTopic(): Boolean = isStrongShapedDictionaryTopic(this)

/**
 * For a Strong-shaped topic, returns the first token split on space, tab or newline, so "H1254
 * extra" gives "H1254". Other topics come back only trimmed.
 */
fun firstStrongTopicSegment(topic: String): String {
    val trimmed = topic.trim()
    if (trimmed.isEmpty()) return ""
    if (!isStrongShapedDictionaryTopic(trimmed)) return trimmed
    return trimmed.splitToSequence(' ', '\t', '\n')
        .map(String::trim)
        .firstOrNull(String::isNotEmpty)
        ?: trimmed
}

fun topicForExactDictionaryLoad(topic: String): String {
    val trimmed = topic.trim()
    // Topics with the ancillary prefix come back whole here and are never cut at a separator.
    if (trimmed.isEmpty() || trimmed.startsWith(STRONG_LEXICON_ANCILLARY_PREFIX)) return trimmed
    if (!isStrongShapedDictionaryTopic(trimmed)) return trimmed
    val segment = firstStrongTopicSegment(trimmed)
    // The topic is cut at the first ',' or '|', so "G3056|N-NSM" gives "G3056".
    val separatorIndex = segment.indexOfFirst { it == ',' || it == '|' }
    return if (separatorIndex < 0) {
        segment
    } else {
        segment.substring(0, separatorIndex).trim()
    }
}

@JvmName("topicForExactDictionaryLoadPlain")
fun String.topicForExactDictionaryLoad(): String = topicForExactDictionaryLoad(this)

/**
 * Returns the text after the first separator of the first segment, so "G3056,N-NSM" gives "N-NSM".
 * It returns "" when the topic is not Strong-shaped or has no separator.
 */
fun morphologyCodeFromDictionaryTopic(topic: String): String {
    val trimmed = topic.trim()
    if (!isStrongShapedDictionaryTopic(trimmed)) return ""
    val segment = firstStrongTopicSegment(trimmed)
    val separatorIndex = segment.indexOfFirst { it == ',' || it == '|' }
    if (separatorIndex < 0) return ""
    return segment.substring(separatorIndex + 1).trim()
}

/**
 * The requested morphology is reattached only when the hit has none of its own and both bases
 * match ignoring case. For example, requested "g3056,N-NSM" with hit "G3056" gives "G3056,N-NSM",
 * while hit "G3057" stays "G3057". A blank hit falls back to the trimmed requested topic.
 */
fun dictionaryTopicPreservingStrongMorphology(
    requestedTopic: String,
    hitTopic: String,
): String {
    val hit = hitTopic.trim()
    if (hit.isEmpty()) return requestedTopic.trim()
    val requestedMorphology = morphologyCodeFromDictionaryTopic(requestedTopic)
    if (requestedMorphology.isEmpty()) return hit
    if (morphologyCodeFromDictionaryTopic(hit).isNotEmpty()) return hit

    val requestedBase = topicForExactDictionaryLoad(requestedTopic)
    val hitBase = topicForExactDictionaryLoad(hit)
    return if (
        requestedBase.isNotEmpty() &&
        hitBase.isNotEmpty() &&
        requestedBase.equals(hitBase, ignoreCase = true)
    ) {
        "$hitBase,$requestedMorphology"
    } else {
        hit
    }
}

/**
 * Unlike the function above, this one does not compare bases. Prefixed hits, non-Strong hits and
 * hits that already carry morphology come back trimmed. For example, hit "H430" with tapped
 * "H1254,V-Qal" gives "H430,V-Qal".
 */
fun dictionaryTopicWithTappedStrongMorphology(
    hitTopic: String,
    tappedStrongTopic: String,
): String {
    val hit = hitTopic.trim()
    val morphology = morphologyCodeFromDictionaryTopic(tappedStrongTopic)
    return if (
        morphology.isNotEmpty() &&
        !hit.startsWith(STRONG_LEXICON_ANCILLARY_PREFIX) &&
        isStrongShapedDictionaryTopic(hit) &&
        morphologyCodeFromDictionaryTopic(hit).isEmpty()
    ) {
        "${topicForExactDictionaryLoad(hit)},$morphology"
    } else {
        hit
    }
}

/**
 * When there is no morphology the topic is only trimmed; otherwise the base is returned.
 */
fun dictionaryTopicWithoutStrongMorphology(topic: String): String =
    if (morphologyCodeFromDictionaryTopic(topic).isEmpty()) topic.trim() else topicForExactDictionaryLoad(topic)

/**
 * Builds an ordered, de-duplicated priority list: Bible languages, Bible hyperlink languages, each
 * '/'-separated part of sourceLanguage, source hyperlink languages, then codes chosen from the
 * topic's script. For example, sourceLanguage "uk/en" with topic "G3056" gives [uk, en, Original].
 */
fun dictionaryHyperlinkLanguageCandidates(
    bibleLanguages: List<String> = emptyList(),
    bibleHyperlinkLanguages: List<String> = emptyList(),
    sourceLanguage: String = "",
    sourceHyperlinkLanguages: List<String> = emptyList(),
    topic: String,
): List<String> {
    val candidates = linkedSetOf<String>()
    bibleLanguages.forEach { candidates.addLanguageCandidate(it) }
    bibleHyperlinkLanguages.forEach { candidates.addLanguageCandidate(it) }
    candidates.addLanguageFieldCandidates(sourceLanguage)
    sourceHyperlinkLanguages.forEach { candidates.addLanguageCandidate(it) }

    when {
        // Only the first matching script branch runs, so a topic mixing Greek and Hebrew letters
        // adds only the Greek codes.
        topicContainsGreekLetters(topic) -> {
            candidates.addLanguageCandidate("el")
            candidates.addLanguageCandidate("grc")
            candidates.addLanguageCandidate(ORIGINAL_LANGUAGE)
        }
        topicContainsHebrewLetters(topic) -> {
            candidates.addLanguageCandidate("iw")
            candidates.addLanguageCandidate("he")
            candidates.addLanguageCandidate(ORIGINAL_LANGUAGE)
        }
        topicContainsSyriacLetters(topic) -> {
            candidates.addLanguageCandidate("syc")
            candidates.addLanguageCandidate("Aramaic")
            candidates.addLanguageCandidate(ORIGINAL_LANGUAGE)
        }
    }
    if (isStrongShapedDictionaryTopic(topic)) {
        candidates.addLanguageCandidate(ORIGINAL_LANGUAGE)
    }
    return candidates.toList()
}

/**
 * Blank parts are dropped, so "uk / en" gives [uk, en] and "" gives an empty list.
 */
fun moduleLanguageCodes(infoLanguageValue: String): List<String> =
    infoLanguageValue.split('/')
        .map(String::trim)
        .filter(String::isNotEmpty)

/**
 * Returns the per-book language for a Bible module dictionary lookup.
 *
 * The module's info.language value holds one or more language codes. When two codes
 * are given as "XX/YY":
 *   - first code  (index 0) → Old Testament (bookNumber ≤ 469)
 *   - second code (index 1) → New Testament (bookNumber ≥ 470)
 *
 * Examples:
 *   "en"     → "en" for every book
 *   "Russian"→ "Russian" for every book
 *   "uk/en"  → "uk" for OT books, "en" for NT books
 */
fun moduleLanguageCodeForBook(infoLanguageValue: String?, bookNumber: Int): String? {
    val codes = moduleLanguageCodes(infoLanguageValue.orEmpty())
    if (codes.isEmpty()) return null
    // "XX/YY": NT is second
    return if (codes.size >= 2 && bookNumber >= 470) codes[1] else codes[0]
}

/**
 * Modules matching the first candidate language come first in their input order, then those
 * matching the next candidate, and unmatched modules go last. With no candidates, or with zero or
 * one module, the input is returned unchanged.
 */
fun orderDictionaryModulesByLanguage(
    modules: List<InstalledDictionaryModule>,
    languageCandidates: List<String>,
): List<InstalledDictionaryModule> {
    if (languageCandidates.isEmpty() || modules.size <= 1) return modules
    val remaining = modules.toMutableList()
    val ordered = mutableListOf<InstalledDictionaryModule>()
    languageCandidates.forEach { language ->
        val matching = remaining.filter { it.language.matchesLanguage(language) }
        ordered += matching
        // Matched modules are removed from the pool, so each module appears once, under its
        // earliest matching candidate.
        remaining.removeAll(matching.toSet())
    }
    ordered += remaining
    return ordered
}

/**
 * The match is exact ignoring case, except that "he" and "iw" count as equal; a blank value on
 * either side never matches.
 */
private fun String.matchesLanguage(candidate: String): Boolean {
    val moduleLanguage = trim()
    val requestedLanguage = candidate.trim()
    if (moduleLanguage.isEmpty() || requestedLanguage.isEmpty()) return false
    if (moduleLanguage.equals(requestedLanguage, ignoreCase = true)) return true
    val moduleLower = moduleLanguage.lowercase()
    val requestedLower = requestedLanguage.lowercase()
    return (moduleLower == "he" && requestedLower == "iw") ||
        (moduleLower == "iw" && requestedLower == "he")
}

fun topicContainsGreekLetters(topic: String): Boolean =
    topic.any { it in '\u0370'..'\u03ff' || it in '\u1f00'..'\u1fff' }

fun topicContainsHebrewLetters(topic: String): Boolean =
    topic.any { it in '\u0590'..'\u05ff' || it in '\ufb1d'..'\ufb4f' }

fun topicContainsSyriacLetters(topic: String): Boolean =
    topic.any { it in '\u0700'..'\u074f' }

/**
 * Adds a trimmed, non-blank code and, for "he" or "iw", the other spelling right after it. Because
 * the set is created by linkedSetOf, earlier additions rank higher, and re-adding an existing code
 * does not move it. De-duplication is case-sensitive, so "EN" and "en" are both kept.
 */
private fun MutableSet<String>.addLanguageCandidate(code: String) {
    val trimmed = code.trim()
    if (trimmed.isEmpty()) return
    add(trimmed)
    when (trimmed.lowercase()) {
        "he" -> add("iw")
        "iw" -> add("he")
    }
}

private fun MutableSet<String>.addLanguageFieldCandidates(value: String) {
    moduleLanguageCodes(value).forEach { addLanguageCandidate(it) }
}

// Topics starting with this marker are treated as Strong-shaped but are never split into base and morphology.
private const val STRONG_LEXICON_ANCILLARY_PREFIX = "\u2042"

/**
 * This is added as a language candidate and matched against module languages like any other code.
 */
private const val ORIGINAL_LANGUAGE = "Original"
