/*
 * Three font preset names; ALL lists them in declaration order, with SANS the study body default.
 */
package ua.fenvovan.mp.domain.style

/** Font preset identifiers. */
object StyleFontPresets {
    const val SANS = "sans"
    const val SERIF = "serif"
    const val MONOSPACE = "monospace"
    val ALL = listOf(SANS, SERIF, MONOSPACE)
}
