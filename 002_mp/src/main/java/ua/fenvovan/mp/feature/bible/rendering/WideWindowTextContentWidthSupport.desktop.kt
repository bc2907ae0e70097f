/*
 * On desktop, limiting the text column width in wide windows is always supported.
 */
package ua.fenvovan.mp.feature.bible.rendering

fun supportsWideWindowTextContentWidthLimit(): Boolean = true
