/*
 * Legacy module set kinds. fromOrdinal returns null outside 0..3, so 4 or -1 give null.
 */
package ua.fenvovan.mp.data.profile

internal enum class LegacyModuleSetType {
    CURRENT_MODULE,
    ALL_DOWNLOADED_MODULES,
    MODULES_IN_CURRENT_LANGUAGE,
    SELECTED_MODULES,
    ;

    companion object {
        fun fromOrdinal(ordinal: Int): LegacyModuleSetType? = entries.getOrNull(ordinal)
    }
}
