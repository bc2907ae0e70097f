/*
 * Chooses the active collection id from a preferred id and the ids that exist.
 */
package ua.fenvovan.mp.domain.memorize

object MemorizeActiveCollection {
    fun resolve(
        preferredId: String?,
        availableIds: Collection<String>,
        defaultId: String = "main",
    ): String {
        // toSet keeps first-seen order, which decides the fallback below.
        val available =
            availableIds
                .map(String::trim)
                .filter(String::isNotEmpty)
                .toSet()
        val preferred = preferredId?.trim()?.takeIf { it.isNotEmpty() }
        if (preferred != null && preferred in available) return preferred
        if (defaultId in available) return defaultId
        // If nothing is available, defaultId comes back even though it is absent.
        return available.firstOrNull() ?: defaultId
    }
}
