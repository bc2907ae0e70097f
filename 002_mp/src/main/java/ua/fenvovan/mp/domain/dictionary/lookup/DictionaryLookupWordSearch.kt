package ua.fenvovan.mp.domain.dictionary.lookup

/**
 * Строит набор языков для lookup-фильтра слова.
 *
 * Состав (в порядке добавления):
 * - [bibleLanguage] после trim, если он не пустой;
 * - каждый непустой после trim токен [bibleHyperlinkLanguages];
 * - каждый из [dictionaryLanguages];
 * - «el», «grc», «Original» для греческого слова, «iw», «he», «Original» для еврейского,
 *   «syc», «Aramaic» для сирийского (по [DictionaryWordNormalizer.detectTextNature]).
 */
internal fun buildLookupLanguageFilter(
    word: String,
    bibleLanguage: String?,
    bibleHyperlinkLanguages: List<String>,
    dictionaryLanguages: List<String>,
): Set<String> {
    // A linked set keeps insertion order and drops repeats, so a code that comes from several
    // sources stays at its first position.
    val result = linkedSetOf<String>()
    bibleLanguage?.trim()?.takeIf { it.isNotEmpty() }?.let(result::add)
    bibleHyperlinkLanguages
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .let(result::addAll)
    // These are added as given, without the trim and blank filtering applied above.
    result.addAll(dictionaryLanguages)
    // Script-specific codes come last in iteration order and are skipped for any other detected
    // nature.
    when (DictionaryWordNormalizer.detectTextNature(word)) {
        DictionaryWordNormalizer.TextNature.GREEK -> {
            result.addAll(listOf("el", "grc", ORIGINAL_LANGUAGE))
        }
        DictionaryWordNormalizer.TextNature.HEBREW -> {
            result.addAll(listOf("iw", "he", ORIGINAL_LANGUAGE))
        }
        DictionaryWordNormalizer.TextNature.SYRIAC -> {
            result.addAll(listOf("syc", "Aramaic"))
        }
        else -> Unit
    }
    return result
}

private const val ORIGINAL_LANGUAGE = "Original"
