/*
 * Internal enum with three menu presentation choices: buttons, features, or both.
 */
package ua.fenvovan.mp.feature.bible.window

internal enum class BibleWindowMenuPresentation {
  BUTTONS_ONLY,
  FEATURES_ONLY,
  BUTTONS_AND_FEATURES,
}
