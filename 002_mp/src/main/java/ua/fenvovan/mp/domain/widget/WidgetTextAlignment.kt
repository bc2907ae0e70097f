/*
 * Maps text alignment to and from lowercase storage strings.
 */
package ua.fenvovan.mp.domain.widget

enum class WidgetTextAlignment {
    START, END, CENTER;

    fun toStorageKey(): String = name.lowercase()

    companion object {
        // Matching ignores case after trimming; null or unknown input falls back to START.
        fun fromStorageKey(raw: String?): WidgetTextAlignment =
            entries.firstOrNull { it.name.lowercase() == raw?.trim()?.lowercase() }
                ?: START
    }
}
