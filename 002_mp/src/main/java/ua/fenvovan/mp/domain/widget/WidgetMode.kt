/*
 * Lists the widget display modes, which are stored as their lowercase enum names.
 */
package ua.fenvovan.mp.domain.widget

enum class WidgetMode {
    RANDOM_VERSE,
    ANNOTATIONS,
    READING_PLAN;

    fun toStorageKey(): String = name.lowercase()

    companion object {
        // Trims the key and ignores case; null or unknown keys fall back to RANDOM_VERSE.
        fun fromStorageKey(raw: String?): WidgetMode =
            raw
                ?.trim()
                ?.lowercase()
                ?.let { key ->
                    entries.firstOrNull { it.name.lowercase() == key }
                } ?: RANDOM_VERSE
    }
}
