/*
 * Describes a Bible window control button layout: every known button id in order, the selected
 * subset, how selected main menu items are placed, and a word lookup button width limit. The width
 * limit has a default and bounds, and readers are expected to use the clamped value.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleWindowControlButtonArrangement(
  val itemIds: List<String>,
  val selectedItemIds: List<String>,
  val wordLookupActionTextButtonMaxStandardWidths: Int,
  val showSelectedMainMenuItems: Boolean,
  val selectedMainMenuItemsAtBeginning: Boolean,
) {
  /**
   * Clamps the stored width into 1..9 without changing the field: a stored 0 yields 1, 12 yields
   * 9, and 4 stays 4.
   */
  fun normalizedWordLookupActionTextButtonMaxStandardWidths(): Int =
    wordLookupActionTextButtonMaxStandardWidths.coerceIn(
      WORD_LOOKUP_ACTION_TEXT_BUTTON_MAX_STANDARD_WIDTHS_MIN,
      WORD_LOOKUP_ACTION_TEXT_BUTTON_MAX_STANDARD_WIDTHS_MAX
    )

  companion object {
    // The default of 3 lies inside the 1..9 range, so it passes through the clamp unchanged.
    const val WORD_LOOKUP_ACTION_TEXT_BUTTON_MAX_STANDARD_WIDTHS_DEFAULT = 3
    const val WORD_LOOKUP_ACTION_TEXT_BUTTON_MAX_STANDARD_WIDTHS_MIN = 1
    const val WORD_LOOKUP_ACTION_TEXT_BUTTON_MAX_STANDARD_WIDTHS_MAX = 9

    // This is a getter, so each access re-reads the shared profile defaults.
    val DEFAULT
      get() = ProfilePrefsDefaults.common.workspace.bibleWindowControlButtons
  }
}
