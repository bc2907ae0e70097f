/*
 * Compile-time string ids for word pronunciation menu entries, visible only inside this module.
 */
package ua.fenvovan.mp.feature.bible.tts

internal object WordPronunciationMenuIds {
  const val SET_PREFIX = "set:"
  const val IPA = "ipa"
  const val DEFAULT_TO_CURRENT = "default_to_current"
}
