package ua.fenvovan.mp.feature.style

import kotlin.Pair

// True once the list holds the target index and the viewport has a measured height.
private class AppearanceStyleVisibleCheck(
    private val index: Int
) : suspend (Pair<Int, Int>) -> Boolean {
    /**
     * first is compared as a count and second as a height, so index 3 passes once first is 4 and
     * second is at least 1.
     */
    override suspend fun invoke(metrics: Pair<Int, Int>): Boolean =
        metrics.first > index && metrics.second > 0
}
