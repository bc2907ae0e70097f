/*
 * Defines the string ids of the Bible window control buttons and, from them, the default button
 * order, the default selected subset, and the buttons that start an action mode submode. The
 * selected defaults are derived from the full default order, so adding an id to DEFAULT_ITEM_IDS
 * makes it selected by default unless it is also added to the exclusion list.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode

object BibleWindowControlButtonIds {
  /**
   * DASHBOARD is the only id declared here that is missing from DEFAULT_ITEM_IDS, so it is not
   * part of the default layout.
   */
  const val DASHBOARD = "dashboard"
  const val BIBLE_SEARCH = "bible_search"
  const val FIND_IN_TEXT = "find_in_text"
  const val NAVIGATE_BACK = "navigate_back"
  const val NAVIGATE_FORWARD = "navigate_forward"
  const val NAVIGATION_HISTORY = "navigation_history"
  const val MAXIMIZE_BIBLE_WINDOW = "maximize_bible_window"
  const val CONTENT_WIDTH = "content_width"
  const val TEXT_TO_SPEECH = "text_to_speech"
  const val PREVIOUS_CHAPTER = "previous_chapter"
  const val PREVIOUS_VERSE = "previous_verse"
  const val NEXT_VERSE = "next_verse"
  const val NEXT_CHAPTER = "next_chapter"
  const val NEXT_BOOK = "next_book"
  const val PREVIOUS_BOOK = "previous_book"
  const val NEXT_BIBLE_MODULE = "next_bible_module"
  const val FAVORITE_BIBLE_MODULE = "favorite_bible_module"
  const val CURRENT_SUBHEADING = "current_subheading"
  const val WORD_LOOKUP_ACTION = "word_lookup_action"
  const val RANDOM_VERSE = "random_verse"
  const val FEATURES = "features"
  const val MODULE_INTRODUCTION = "module_introduction"
  const val START_SELECTING = "start_selecting"
  const val START_HIGHLIGHTING = "start_highlighting"
  const val START_UNDERLINING = "start_underlining"
  const val START_REMARKING = "start_remarking"

  /**
   * Only the four start buttons have entries; looking up any other id, such as FIND_IN_TEXT,
   * returns null from the map.
   */
  val ACTION_MODE_SUBMODE_BY_BUTTON_ID = mapOf(
    START_SELECTING to BibleActionModeSubmode.SELECT,
    START_HIGHLIGHTING to BibleActionModeSubmode.HIGHLIGHT,
    START_UNDERLINING to BibleActionModeSubmode.UNDERLINE,
    START_REMARKING to BibleActionModeSubmode.REMARK,
  )

  /**
   * This list holds 25 of the 26 ids declared above, in the default display order.
   */
  val DEFAULT_ITEM_IDS = listOf(
    FIND_IN_TEXT,
    BIBLE_SEARCH,
    RANDOM_VERSE,
    NAVIGATE_BACK,
    NAVIGATE_FORWARD,
    NAVIGATION_HISTORY,
    MAXIMIZE_BIBLE_WINDOW,
    CONTENT_WIDTH,
    PREVIOUS_BOOK,
    PREVIOUS_CHAPTER,
    PREVIOUS_VERSE,
    NEXT_VERSE,
    NEXT_CHAPTER,
    NEXT_BOOK,
    NEXT_BIBLE_MODULE,
    FAVORITE_BIBLE_MODULE,
    CURRENT_SUBHEADING,
    WORD_LOOKUP_ACTION,
    TEXT_TO_SPEECH,
    START_SELECTING,
    START_HIGHLIGHTING,
    START_UNDERLINING,
    START_REMARKING,
    MODULE_INTRODUCTION,
    FEATURES,
  )

  /**
   * Dropping the 14 excluded ids from the 25 defaults leaves 11, still in DEFAULT_ITEM_IDS order:
   * find in text, Bible search, navigate back, navigate forward, maximize, content width, previous
   * chapter, next chapter, current subheading, word lookup, and text to speech.
   */
  val DEFAULT_SELECTED_ITEM_IDS = DEFAULT_ITEM_IDS.filterNot { itemId ->
    itemId in listOf(
      NAVIGATION_HISTORY,
      PREVIOUS_BOOK,
      PREVIOUS_VERSE,
      NEXT_VERSE,
      NEXT_BOOK,
      NEXT_BIBLE_MODULE,
      FAVORITE_BIBLE_MODULE,
      RANDOM_VERSE,
      START_SELECTING,
      START_HIGHLIGHTING,
      START_UNDERLINING,
      START_REMARKING,
      FEATURES,
      MODULE_INTRODUCTION,
    )
  }
}
