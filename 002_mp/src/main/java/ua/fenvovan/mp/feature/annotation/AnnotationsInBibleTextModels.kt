package ua.fenvovan.mp.feature.annotation

/** Base word number for inline annotation markers. */
const val ANNOTATION_INLINE_WORD_NUMBER_BASE: Int = 20_000
