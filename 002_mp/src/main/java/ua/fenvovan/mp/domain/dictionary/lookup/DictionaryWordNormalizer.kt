package ua.fenvovan.mp.domain.dictionary.lookup

/** Обёртка, передающая обработку слов в companion [DictionaryWordNormalizer]. */
private fun DictionaryWordNormalizer.applyWordsProcessing(
    word: String,
    language: String,
    type: DictionaryWordNormalizer.WordProcessingType,
): String = DictionaryWordNormalizer.applyWordsProcessing(
    word = word,
    language = language,
    type = type,
)
