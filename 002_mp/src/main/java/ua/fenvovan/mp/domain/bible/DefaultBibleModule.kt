package ua.fenvovan.mp.domain.bible

/** Abbreviation of the Bible module used by default. */
const val DEFAULT_BIBLE_MODULE_ABBREVIATION: String = "KJV+"
