/*
 * Gives the desktop build ScriptHeuristicTextLanguageDetector as its TextLanguageDetector.
 */
package ua.fenvovan.mp.domain.tts

fun platformTextLanguageDetector(): TextLanguageDetector = ScriptHeuristicTextLanguageDetector
