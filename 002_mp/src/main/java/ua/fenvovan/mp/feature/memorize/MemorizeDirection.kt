package ua.fenvovan.mp.feature.memorize

/**
 * Screens the memorize pane can move between.
 */
enum class MemorizeDirection { LIST, PREVIEW, EXERCISE, SETTINGS, SPEECH_SUBSTITUTIONS }
