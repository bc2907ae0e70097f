package ua.fenvovan.mp.domain.style

/** Names of bundled appearance styles and their retired aliases. */
object AppearanceStyleNames {
    const val MATERIAL_1 = "Material 1"
    const val FENVOVAN_ORIGINAL = "FenvoVan original"
    const val E_PAPER2 = "E-paper2"
    const val GOLDEN_COMPACT = "Golden Compact"
    const val JEANS = "Jeans"
    const val RED_BUS = "Red Bus"
    const val TURQUOISE = "Turquoise"

    /**
     * Both "FenvoVan" and FENVOVAN_ORIGINAL count as retired, compared trimmed and ignoring case.
     */
    fun isRetiredFenvoVanOriginalName(styleName: String): Boolean =
        styleName.trim().let { it.equals("FenvoVan", ignoreCase = true) ||
            it.equals(FENVOVAN_ORIGINAL, ignoreCase = true) }

    private val retiredBundledStyleNames = setOf("Cloud")

    /**
     * Unlike the check above, this needs an exact-case match after trimming.
     */
    fun isRetiredBundledStyleName(styleName: String): Boolean =
        styleName.trim() in retiredBundledStyleNames

    fun normalizeStyleName(
        styleName: String,
    ): String {
        val trimmed = styleName.trim()
        // " fenvovan " becomes MATERIAL_1, and other names are only trimmed.
        return if (isRetiredFenvoVanOriginalName(trimmed)) {
            MATERIAL_1
        } else {
            trimmed
        }
    }

    fun normalizeStyleReference(
        styleName: String?,
    ): String? {
        // Null or blank references become null, never "".
        if (styleName.isNullOrBlank()) {
            return null
        }
        return normalizeStyleName(styleName)
    }
}
