/*
 * Turns one word into comparison forms for dictionary lookup. setWord stores the word, clears
 * every cached form and classifies the word into a TextNature. nf0, nf1 and nf2 then build their
 * form lazily on first call, starting from the word with PRE rules applied (for most classes, its
 * NFKD decomposition) and choosing a script-specific routine by that TextNature. Replacement rules
 * keyed by language live in the companion and are shared by all instances: PRE rules run on the
 * raw word, POST rules on each finished form. Cached nf1 and nf2 forms are not rebuilt when rules
 * change later.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

import java.util.Locale

/** Обёртка, передающая обработку слов в companion [DictionaryWordNormalizer]. */
private fun applyWordsProcessing(
    normalizer: DictionaryWordNormalizer,
    word: String,
    language: String?,
    type: DictionaryWordNormalizer.WordProcessingType,
): String = DictionaryWordNormalizer.applyWordsProcessing(
    word = word,
    language = language,
    wordProcessingType = type,
)

/**
 * Normalizes dictionary words into lookup-friendly forms.
 */
class DictionaryWordNormalizer {
    // Input and cached forms for the current word. A null cache means that form has not been built
    // since the last setWord, which is why every builder checks for null first.
    private var originalWord: String? = null
    private var language: String? = null
    private var preProcessedForm: String? = null
    private var normalizedForm1Cache: String? = null
    private var normalizedForm2Cache: String? = null
    private var decomposedForm: String? = null
    // Set by setTextNature; it picks the branch of both normalized-form builders and the fallback
    // language for PRE rules.
    private var textNature: TextNature = TextNature.UNKNOWN

    fun setWord(word: String?, language: String?) {
        // State resets only for a null word or a word that differs from the stored one; repeating
        // the same word with a different language keeps the previous language and caches.
        if (word == null || word != originalWord) {
            originalWord = word
            this.language = language
            preProcessedForm = null
            decomposedForm = null
            normalizedForm1Cache = null
            normalizedForm2Cache = null
            setTextNature()
        }
    }

    /** Decomposed (NFKD) form with post-processing rules applied. */
    fun nf0(): String {
        // The decomposed form is cached, but POST rules are applied again on every call and the
        // result is not stored.
        if (decomposedForm == null) {
            setDecomposedForm()
        }
        return applyWordsProcessing(this, decomposedForm.orEmpty(), language, WordProcessingType.POST)
    }

    /** Lowercased form that still keeps the script's significant marks. */
    fun nf1(): String {
        if (normalizedForm1Cache == null) {
            setNormalizedForm1()
        }
        return normalizedForm1Cache.orEmpty()
    }

    /** Lowercased form with diacritics stripped. */
    fun nf2(): String {
        if (normalizedForm2Cache == null) {
            setNormalizedForm2()
        }
        return normalizedForm2Cache.orEmpty()
    }

    // Checks run in priority order, each later one only if the class is still UNKNOWN: Strong
    // number, then script of the first characters, then plain Latin or Russian, then the
    // no-normalization character set. A null word stays UNKNOWN.
    private fun setTextNature() {
        textNature = TextNature.UNKNOWN
        setTextNatureIfStrongNumber()
        if (textNature == TextNature.UNKNOWN) {
            textNature = detectTextNature(originalWord)
        }
        if (textNature == TextNature.UNKNOWN) {
            setTextNatureIfOrdinaryLanguage()
        }
        if (textNature == TextNature.UNKNOWN) {
            setTextNatureIfNormalizationIsNotRequired()
        }
    }

    // Strong's numbers look like "H1234" or "G5678".
    private fun setTextNatureIfStrongNumber() {
        val word = originalWord ?: return
        // Needs a letter then a digit: "G2" qualifies, while "G" and "Ga" do not; characters after
        // the second are not checked.
        if (word.length < 2) {
            return
        }
        when (word[0]) {
            'H', 'h', 'G', 'g' -> {
                if (word[1] in '0'..'9') {
                    textNature = TextNature.STRONG_NUMBER
                }
            }
        }
    }

    // Scans every character with three flags and prefers Latin over Russian over extended Latin.
    // ASCII letters clear the Russian flag, codepoints 1040..1103 clear the Latin flag, and other
    // characters outside 32..126 clear both unless they are EMPHASIS_CHAR. Example: "abc" gives
    // ORDINARY_LATIN, a word of only 1040..1103 codepoints gives ORDINARY_RUSSIAN, and ASCII
    // letters plus codepoint 233 give EXTENDED_LATIN.
    private fun setTextNatureIfOrdinaryLanguage() {
        val word = originalWord
        if (word.isNullOrEmpty()) {
            return
        }

        var isOrdinaryRussian = true
        var isOrdinaryLatin = true
        var isExtendedLatin = true

        for (symbol in word) {
            val codepoint = symbol.code

            // Extended Latin allows only codepoints 32..127 and 192..687; this test is independent
            // of the other two flags.
            if (!(codepoint in 32..127 || codepoint in 192..687)) {
                isExtendedLatin = false
            }

            if (!(codepoint in 97..122 || codepoint in 65..90)) {
                if (codepoint in 1040..1103) {
                    isOrdinaryLatin = false
                } else if (codepoint !in 32..126 && symbol != EMPHASIS_CHAR) {
                    isOrdinaryLatin = false
                    isOrdinaryRussian = false

                    // Once all three flags are false the outcome is fixed, so scanning stops
                    // early.
                    if (!isExtendedLatin) {
                        break
                    }
                }
            } else {
                isOrdinaryRussian = false
            }
        }

        // When no flag survives, the class stays as it was, which is UNKNOWN at this point.
        textNature = when {
            isOrdinaryLatin -> TextNature.ORDINARY_LATIN
            isOrdinaryRussian -> TextNature.ORDINARY_RUSSIAN
            isExtendedLatin -> TextNature.EXTENDED_LATIN
            else -> textNature
        }
    }

    // Classifies as NORMALIZATION_IS_NOT_REQUIRED when every lowercased character lies in
    // isCharNormalizationNotRequired's ranges; an empty word passes trivially and ends up in this
    // class.
    private fun setTextNatureIfNormalizationIsNotRequired() {
        val word = originalWord ?: return
        for (symbol in word.lowercase()) {
            if (!isCharNormalizationNotRequired(symbol)) {
                return
            }
        }
        textNature = TextNature.NORMALIZATION_IS_NOT_REQUIRED
    }

    private fun ensurePreProcessed() {
        if (preProcessedForm == null) {
            setPreProcessedForm()
        }
    }

    private fun setPreProcessedForm() {
        var processedLanguage = language
        // Only PRE rules get this fallback: with no language, Greek words use "el" and Hebrew
        // words use "iw", while POST rules still see the null language and are skipped.
        if (processedLanguage == null) {
            processedLanguage = when (textNature) {
                TextNature.GREEK -> "el"
                TextNature.HEBREW -> "iw"
                else -> null
            }
        }
        preProcessedForm = applyWordsProcessing(this, originalWord.orEmpty(), processedLanguage, WordProcessingType.PRE)
    }

    private fun setDecomposedForm() {
        ensurePreProcessed()
        // Decomposition runs on the PRE-processed text and the result is trimmed, so every builder
        // that starts from decomposedForm also sees PRE rules applied.
        decomposedForm = preProcessedForm.orEmpty().decomposeToNfkd().trim()
    }

    private fun setNormalizedForm1() {
        // Strong numbers are only lowercased, and Hebrew, Greek, Syriac and extended Latin have
        // their own routines. Plain Latin, Russian and no-normalization words become the
        // pre-processed word lowercased with marks kept. Anything else becomes the lowercased
        // decomposed form.
        normalizedForm1Cache = when (textNature) {
            TextNature.STRONG_NUMBER -> originalWord.orEmpty().lowercase()
            TextNature.NORMALIZATION_IS_NOT_REQUIRED -> {
                ensurePreProcessed()
                preProcessedForm.orEmpty().lowercase()
            }
            TextNature.HEBREW -> hebrewNf1()
            TextNature.GREEK -> greekNf1()
            TextNature.SYRIAC -> syriacNf1()
            TextNature.ORDINARY_LATIN, TextNature.ORDINARY_RUSSIAN -> {
                ensurePreProcessed()
                preProcessedForm.orEmpty().lowercase()
            }
            TextNature.EXTENDED_LATIN -> extendedLatinNf1()
            else -> {
                if (decomposedForm == null) {
                    setDecomposedForm()
                }
                decomposedForm.orEmpty().lowercase()
            }
        }
        // POST rules run last, on the finished form, using the stored language rather than the PRE
        // fallback.
        normalizedForm1Cache = applyWordsProcessing(this, normalizedForm1Cache.orEmpty(), language, WordProcessingType.POST)
    }

    private fun setNormalizedForm2() {
        normalizedForm2Cache = when (textNature) {
            TextNature.STRONG_NUMBER -> originalWord.orEmpty().lowercase()
            TextNature.NORMALIZATION_IS_NOT_REQUIRED -> {
                ensurePreProcessed()
                preProcessedForm.orEmpty().lowercase()
            }
            TextNature.HEBREW -> hebrewNf2()
            TextNature.GREEK -> greekNf2()
            TextNature.SYRIAC -> syriacNf2()
            TextNature.ORDINARY_LATIN -> {
                ensurePreProcessed()
                preProcessedForm.orEmpty().lowercase()
            }
            TextNature.ORDINARY_RUSSIAN -> {
                ensurePreProcessed()
                // The only difference from nf1 for Russian: every EMPHASIS_CHAR is removed.
                preProcessedForm.orEmpty().lowercase().removeChar(EMPHASIS_CHAR)
            }
            TextNature.EXTENDED_LATIN -> extendedLatinNf2()
            else -> {
                if (decomposedForm == null) {
                    setDecomposedForm()
                }
                // Unclassified words lose every Unicode mark character matched by \p{M} before
                // lowercasing.
                decomposedForm.orEmpty().replace(COMBINING_MARKS_REGEX, "").lowercase()
            }
        }
        normalizedForm2Cache = applyWordsProcessing(this, normalizedForm2Cache.orEmpty(), language, WordProcessingType.POST)
    }

    // Keeps Hebrew letters and vowel points, drops cantillation marks.
    private fun hebrewNf1(): String {
        if (decomposedForm == null) {
            setDecomposedForm()
        }
        val result = StringBuilder()
        for (symbol in decomposedForm.orEmpty()) {
            val codepoint = symbol.code
            // Characters outside 1424..1535 pass through unchanged; inside that range only the
            // sub-ranges listed below survive.
            if (codepoint in 1424..1535) {
                val shouldKeep = when (codepoint) {
                    in 1488..1514 -> true
                    in 1456..1468 -> true
                    in 1470..1471 -> true
                    in 1473..1474 -> true
                    in 1476..1477 -> true
                    1479 -> true
                    in 1520..1524 -> true
                    else -> false
                }
                if (shouldKeep) {
                    result.append(symbol)
                }
            } else {
                result.append(symbol)
            }
        }
        return result.toString()
    }

    // Keeps only Hebrew letters and printable ASCII.
    private fun hebrewNf2(): String {
        if (decomposedForm == null) {
            setDecomposedForm()
        }
        val result = StringBuilder()
        for (symbol in decomposedForm.orEmpty()) {
            val codepoint = symbol.code
            // Anything outside both 1424..1535 and 32..126 is dropped, so other scripts and marks
            // vanish, unlike in hebrewNf1.
            if (codepoint in 1424..1535) {
                when (codepoint) {
                    in 1488..1514 -> result.append(symbol)
                    in 1520..1524 -> result.append(symbol)
                }
            } else if (codepoint in 32..126) {
                result.append(symbol)
            }
        }
        return result.toString()
    }

    // Keeps at most one accent (grave turned into acute), unifies final sigma.
    private fun greekNf1(): String {
        if (decomposedForm == null) {
            setDecomposedForm()
        }
        // Example: a lowercased decomposed word containing 0x0300 and later 0x0342 yields a single
        // 0x0301; codepoints 0x0304..0x0306 are always dropped.
        var wasLightOrHeavyAccentAddedAlready = false
        val result = StringBuilder()

        val lowerCased = decomposedForm.orEmpty().lowercase()
        val chars = lowerCased.toCharArray()
        for (i in chars.indices) {
            val codepoint = chars[i].code
            when (codepoint) {
                0x0300 -> {
                    if (!wasLightOrHeavyAccentAddedAlready) {
                        wasLightOrHeavyAccentAddedAlready = true
                        result.append(0x0301.toChar())
                    }
                }

                0x0301, 0x0342 -> {
                    if (!wasLightOrHeavyAccentAddedAlready) {
                        wasLightOrHeavyAccentAddedAlready = true
                        result.append(chars[i])
                    }
                }

                in 0x0304..0x0306 -> Unit
                in 0x0313..0x0314 -> {
                    // 0x0313 and 0x0314 are dropped only when directly after 0x03C1 in the
                    // lowercased input, not in the built result.
                    if (i == 0 || chars[i - 1].code != 0x03C1) {
                        result.append(chars[i])
                    }
                }

                0x03C2, 0x03F2 -> result.append(0x03C3.toChar())

                else -> result.append(chars[i])
            }
        }
        return result.toString()
    }

    // Keeps bare Greek letters and printable ASCII, unifies final sigma.
    private fun greekNf2(): String {
        if (decomposedForm == null) {
            setDecomposedForm()
        }
        val result = StringBuilder()
        
        val lowerCased = decomposedForm.orEmpty().lowercase()
        for (symbol in lowerCased) {
            val codepoint = symbol.code
            // Inside 880..1023 and 7936..8191 the final-sigma case is tested first, since 0x03C2
            // also lies in 945..969. Only the listed sub-ranges survive, so nothing from
            // 7936..8191 is kept. Outside those ranges only 32..126 is kept, so combining marks
            // and other scripts are dropped.
            when (codepoint) {
                in 880..1023, in 7936..8191 -> when (codepoint) {
                    0x03F2, 0x03C2 -> result.append(0x03C3.toChar())
                    in 945..969 -> result.append(symbol)
                    in 880..883 -> result.append(symbol)
                    in 886..887 -> result.append(symbol)
                    in 891..893 -> result.append(symbol)
                    in 1008..1011 -> result.append(symbol)
                }

                in 32..126 -> result.append(symbol)
            }
        }
        return result.toString()
    }

    private fun syriacNf1(): String {
        // Syriac builders start from the pre-processed form, so no NFKD decomposition or trimming
        // is applied.
        ensurePreProcessed()
        val result = StringBuilder()
        for (symbol in preProcessedForm.orEmpty()) {
            val codepoint = symbol.code
            if (codepoint in 1792..1871) {
                // Within 1792..1871, codepoints 1792..1806 are dropped and 1807..1871 are kept,
                // with 1828 written as 1827 (0x0723); characters outside that range are kept as
                // they are.
                if (codepoint in 1792..1805 || codepoint !in 1807..1871) {
                    continue
                }
                if (codepoint == 1828) {
                    result.append(0x0723.toChar())
                } else {
                    result.append(symbol)
                }
            } else {
                result.append(symbol)
            }
        }
        return result.toString()
    }

    private fun syriacNf2(): String {
        ensurePreProcessed()
        val result = StringBuilder()
        for (symbol in preProcessedForm.orEmpty()) {
            val codepoint = symbol.code
            if (codepoint in 1792..1871) {
                // Keeps 1808, 1810..1839 (with 1828 becoming 1827) and 1869..1871 from the
                // 1792..1871 range, dropping the rest of it; characters outside the range pass
                // through.
                if (codepoint == 1808 || codepoint in 1810..1839) {
                    if (codepoint == 1828) {
                        result.append(0x0723.toChar())
                    } else {
                        result.append(symbol)
                    }
                } else if (codepoint in 1869..1871) {
                    result.append(symbol)
                }
            } else {
                result.append(symbol)
            }
        }
        return result.toString()
    }

    private fun extendedLatinNf1(): String {
        ensurePreProcessed()
        // Lowercases before NFKD decomposition; the decomposed marks stay in nf1.
        return preProcessedForm.orEmpty().lowercase().decomposeToNfkd()
    }

    private fun extendedLatinNf2(): String {
        ensurePreProcessed()
        // Same as nf1, except that every \p{M} mark is removed after decomposition.
        return preProcessedForm.orEmpty().lowercase().decomposeToNfkd().replace(COMBINING_MARKS_REGEX, "")
    }

    enum class WordProcessingType {
        PRE,
        POST
    }

    enum class TextNature {
        UNKNOWN,
        STRONG_NUMBER,
        GREEK,
        HEBREW,
        SYRIAC,
        ORDINARY_LATIN,
        ORDINARY_RUSSIAN,
        EXTENDED_LATIN,
        NORMALIZATION_IS_NOT_REQUIRED
    }

    // One replacement rule; data-class equality lets addWordsProcessing skip exact duplicates.
    data class WordsProcessingRule(
        val language: String,
        val type: WordProcessingType,
        val input: String,
        val output: String
    )

    companion object {
        private const val EMPHASIS_CHAR = '\u0301'
        private val COMBINING_MARKS_REGEX = Regex("\\p{M}")
        /**
         * Companion state shared by every instance; null means no rules, and applyWordsProcessing
         * then returns words unchanged.
         */
        private var wordsProcessingRules: MutableList<WordsProcessingRule>? = null

        fun clearWordsProcessing() {
            wordsProcessingRules = null
        }

        fun addWordsProcessing(language: String, type: String, input: String, output: String) {
            // The type text is trimmed and matched case-insensitively; anything other than pre or
            // post is ignored without error.
            val processingType = when (type.trim().lowercase()) {
                "pre" -> WordProcessingType.PRE
                "post" -> WordProcessingType.POST
                else -> return
            }

            // A rule that changes nothing after normalization is useless.
            val normalizer = DictionaryWordNormalizer()
            // The test normalizer applies rules already registered, so whether a new rule counts
            // as a no-op depends on the rules added before it.
            normalizer.setWord(input, language)
            val inputForm1 = normalizer.nf1()
            normalizer.setWord(output, language)
            val outputForm1 = normalizer.nf1()
            if (inputForm1 == outputForm1) {
                return
            }

            val rules = wordsProcessingRules ?: mutableListOf<WordsProcessingRule>().also {
                wordsProcessingRules = it
            }
            val rule = WordsProcessingRule(language, processingType, input, output)
            if (!rules.contains(rule)) {
                rules += rule
            }
        }

        // Looks at the first few characters to detect the script.
        fun detectTextNature(originalWord: String?): TextNature {
            if (originalWord.isNullOrEmpty()) {
                return TextNature.UNKNOWN
            }
            // Only the first four characters are examined, and the first one in a known range
            // decides, with Hebrew tested before Greek before Syriac for each character. Example:
            // four ASCII characters followed by a codepoint from 880..1023 stay UNKNOWN.
            val maxIndexToAnalyze = minOf(originalWord.length, 4)
            for (i in 0 until maxIndexToAnalyze) {
                val codepoint = originalWord[i].code
                if (codepoint in 1424..1535 || codepoint in 64285..64335) {
                    return TextNature.HEBREW
                }
                if (codepoint in 880..1023 || codepoint in 7936..8191) {
                    return TextNature.GREEK
                }
                if (codepoint in 1792..1871) {
                    return TextNature.SYRIAC
                }
            }
            return TextNature.UNKNOWN
        }

        /**
         * Rules apply only when rules exist and a non-empty language is given; the language
         * comparison is exact.
         */
        fun applyWordsProcessing(word: String, language: String?, wordProcessingType: WordProcessingType): String {
            val rules = wordsProcessingRules ?: return word
            if (language.isNullOrEmpty()) {
                return word
            }

            // Rules run in insertion order, each replacing all literal, case-sensitive occurrences
            // in the previous output, so they chain: rules "x" to "y" then "y" to "z" turn "x"
            // into "z".
            return rules.fold(word) { processedWord, rule ->
                if (rule.type == wordProcessingType && rule.language == language) {
                    processedWord.replace(rule.input, rule.output, ignoreCase = false)
                } else {
                    processedWord
                }
            }
        }

        /**
         * Removes every occurrence one at a time, searching again after each removal.
         */
        private fun String.removeChar(charToRemove: Char): String {
            var result = this
            while (result.isNotEmpty()) {
                val position = result.indexOf(charToRemove)
                if (position < 0) {
                    break
                }
                result = result.removeRange(position, position + 1)
            }
            return result
        }

        private fun isCharNormalizationNotRequired(char: Char): Boolean {
            val codepoint = char.code
            // Fixed codepoint ranges; a word is left unnormalized only if every lowercased
            // character falls in one of them.
            return codepoint in 32..159
                || codepoint in 161..167
                || codepoint in 384..415
                || codepoint in 418..430
                || codepoint in 433..451
                || codepoint in 544..549
                || codepoint in 564..687
                || codepoint in 697..727
                || codepoint in 741..767
                || codepoint in 913..929
                || codepoint in 931..937
                || codepoint in 945..969
                || codepoint in 1039..1103
                || codepoint in 1119..1141
                || codepoint in 1144..1154
                || codepoint in 1162..1216
                || codepoint in 1219..1231
                || codepoint in 1274..1315
                || codepoint in 1319..1414
                || codepoint in 1416..1423
                || codepoint in 1488..1514
                || codepoint in 1520..1524
        }
    }

}
