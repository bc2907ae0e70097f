package ua.fenvovan.mp.domain.bible.wordusage

/** Which counts to rank. */
enum class WordUsageSource {
    /** Strong's numbers. */
    STRONG_NUMBERS,

    /** Translation words. */
    TRANSLATION_WORDS,
}
