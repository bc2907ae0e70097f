/*
 * Decomposes text to NFD or composes it to NFC with java.text.Normalizer, each as a top-level
 * function and as a String extension.
 */
package ua.fenvovan.mp.domain.bible.sharing

import java.text.Normalizer

internal fun decomposeToNfd(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)

/**
 * JvmName gives the extension its own JVM name, because it and the top-level function both compile
 * to a static method taking one String.
 */
@JvmName("decomposeToNfdPlain")
internal fun String.decomposeToNfd(): String = decomposeToNfd(this)

internal fun composeToNfc(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFC)

@JvmName("composeToNfcPlain")
internal fun String.composeToNfc(): String = composeToNfc(this)
