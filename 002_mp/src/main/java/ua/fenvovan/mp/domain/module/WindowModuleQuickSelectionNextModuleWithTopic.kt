package ua.fenvovan.mp.domain.module

/**
 * The next module after [currentAbbreviation] in quick-selection order (wrapping around, the
 * current module itself last excluded) for which [hasTopic] is true; null when none has it.
 */
suspend fun WindowModuleQuickSelection.nextModuleWithTopic(
    input: WindowModuleQuickSelectionInput,
    currentAbbreviation: String?,
    hasTopic: suspend (String) -> Boolean,
): String? {
    val modules = of(input).modules.map { it.abbreviation }
    val currentLower = currentAbbreviation?.lowercase()
    val currentIndex = modules.indexOfFirst { it.lowercase() == currentLower }
    for (offset in 1..modules.size) {
        val candidate = modules[(currentIndex + offset).mod(modules.size)]
        if (candidate.lowercase() == currentLower) continue
        if (hasTopic(candidate)) return candidate
    }
    return null
}
