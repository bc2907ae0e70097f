/*
 * Lists the reading-plan screen's four directions and maps each to and from a stored key; CREATE
 * has no key, and fromLastOpenDirectionKey never returns it.
 */
package ua.fenvovan.mp.feature.readingplan

enum class ReadingPlansDirection {
    TODAY,
    BROWSE,
    CREATE,
    SETTINGS,

    ;

    /**
     * Key stored for this direction, or null for CREATE.
     */
    fun lastOpenDirectionKey(): String? =
        when (this) {
            TODAY -> "today"
            BROWSE -> "browse"
            CREATE -> null
            SETTINGS -> "settings"
        }

    companion object {
        val directionChooserOptions: List<ReadingPlansDirection> =
            listOf(TODAY, BROWSE, CREATE, SETTINGS)

        /**
         * Trims and lowercases first, so " Today " gives TODAY; null, unknown text or "create"
         * give null.
         */
        fun fromLastOpenDirectionKey(key: String?): ReadingPlansDirection? =
            when (key?.trim()?.lowercase()) {
                "today" -> TODAY
                "browse" -> BROWSE
                "settings" -> SETTINGS
                else -> null
            }
    }
}
