/*
 * Maps widget annotation orderings to and from lowercase storage keys. Parsing trims and
 * lowercases with Locale.ROOT, and a null, unknown or blank key gives RANDOM.
 */
package ua.fenvovan.mp.domain.widget

import java.util.Locale

/** Widget annotation ordering, stored with locale-stable keys. */
enum class WidgetAnnotationOrder {
    RANDOM,
    BY_POSITION,
    BY_DESCRIPTION;

    fun toStorageKey(): String = name.lowercase(Locale.ROOT)

    companion object {
        fun fromStorageKey(raw: String?): WidgetAnnotationOrder {
            val key = raw?.trim()?.lowercase(Locale.ROOT) ?: ""
            return entries.firstOrNull { it.name.lowercase(Locale.ROOT) == key } ?: RANDOM
        }
    }
}
