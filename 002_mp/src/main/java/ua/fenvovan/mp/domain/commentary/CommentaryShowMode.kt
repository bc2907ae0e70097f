package ua.fenvovan.mp.domain.commentary

/**
 * Per-commentary scroll mode, stored as its [legacyCode].
 */
enum class CommentaryShowMode(val legacyCode: Int) {
  /**
   * Codes are stored, so renumbering an entry changes how existing saved values are read.
   */
  ALL_COVERING_CURRENT_VERSE(0),
  CURRENT_VERSE(1),
  SHOWN_FRAGMENT(2),
  CURRENT_CHAPTER(3);

  companion object {
    /**
     * Unknown codes, e.g. 7 or -1, fall back to CURRENT_CHAPTER, whereas forCommentaryWindow falls
     * back to CURRENT_VERSE.
     */
    fun fromLegacyCode(code: Int): CommentaryShowMode =
      entries.firstOrNull { it.legacyCode == code } ?: CURRENT_CHAPTER

    /**
     * Map a per-commentary stored scroll value to the mode for the commentary window.
     * Values other than those of [CURRENT_VERSE], [SHOWN_FRAGMENT] and [CURRENT_CHAPTER]
     * fall back to [CURRENT_VERSE].
     */
    fun forCommentaryWindow(verseScroll: Int): CommentaryShowMode = when (verseScroll) {
      CURRENT_VERSE.legacyCode -> CURRENT_VERSE
      SHOWN_FRAGMENT.legacyCode -> SHOWN_FRAGMENT
      CURRENT_CHAPTER.legacyCode -> CURRENT_CHAPTER
      else -> CURRENT_VERSE // includes 0 (ALL_COVERING_CURRENT_VERSE)
    }
  }
}
