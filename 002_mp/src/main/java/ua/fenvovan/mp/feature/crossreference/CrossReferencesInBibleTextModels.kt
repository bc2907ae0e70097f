package ua.fenvovan.mp.feature.crossreference

/** Synthetic word-number offset for inline cross-ref refs. */
const val CROSS_REFERENCE_INLINE_WORD_NUMBER_BASE: Int = 10000

/** Synthetic word-number for the cross-ref balloons. */
const val CROSS_REFERENCE_BALLOON_WORD_NUMBER: Int = 9999
