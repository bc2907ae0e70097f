/*
 * Decomposes text to Unicode NFKD through java.text.Normalizer, as a plain function and as a
 * String extension.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

import java.text.Normalizer

fun decomposeToNfkd(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKD)

/**
 * The JVM name keeps this extension from clashing with the same-signature top-level function.
 */
@JvmName("decomposeToNfkdPlain")
fun String.decomposeToNfkd(): String = decomposeToNfkd(this)
