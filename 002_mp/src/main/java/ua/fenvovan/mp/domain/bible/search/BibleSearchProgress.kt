/*
 * Reports search progress over several modules and folds it into one overall percent.
 */
package ua.fenvovan.mp.domain.bible.search

data class BibleSearchProgress(
    val moduleIndex: Int,
    val moduleCount: Int,
    val moduleAbbreviation: String?,
    val phase: BibleSearchProgressPhase,
    val phasePercent: Int? = null,
    val foundCount: Int,
) {
    val overallPercent: Int
        get() {
            // A zero or negative module count returns 0 and avoids dividing by zero.
            if (moduleCount <= 0) return 0
            // A missing percent counts as 0, and values are clamped to 0–100.
            val progress = (phasePercent ?: 0).coerceIn(0, 100) / 100f
            // Each module spans 100 units: indexing and searching share the first 70, and
            // formatting fills the last 30.
            val moduleProgress = when (phase) {
                BibleSearchProgressPhase.INDEXING,
                BibleSearchProgressPhase.SEARCHING -> progress * SEARCH_WEIGHT_PERCENT
                BibleSearchProgressPhase.FORMATTING -> SEARCH_WEIGHT_PERCENT + progress * FORMAT_WEIGHT_PERCENT
            }
            // Example: moduleIndex 1 of 4 at FORMATTING 50% gives 100 + (70 + 15) = 185 of 400
            // units, so 46%.
            val completedModules = moduleIndex * MODULE_UNITS + moduleProgress
            return ((completedModules / (moduleCount * MODULE_UNITS)) * 100f)
                .toInt()
                .coerceIn(0, 100)
        }

    companion object {
        const val SEARCH_WEIGHT_PERCENT = 70f
        const val FORMAT_WEIGHT_PERCENT = 30f
        private const val MODULE_UNITS = 100f
    }
}
