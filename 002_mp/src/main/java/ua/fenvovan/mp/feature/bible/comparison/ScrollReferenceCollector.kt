/*
 * Shifts a tracker's scroll position to follow a remembered reference item as the visible (index,
 * offset) pairs change, then re-anchors on the first visible pair.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlScrollTracker

private class ScrollReferenceCollector(
    private val tracker: ModuleHtmlScrollTracker,
    private val referenceOffset: Ref.IntRef,
    private val referenceIndex: Ref.IntRef,
) : FlowCollector<List<Pair<Int, Int>>> {
    override suspend fun emit(visibleItems: List<Pair<Int, Int>>) {
        // Old offset 40, new 25 adds 15.
        visibleItems.firstOrNull { it.first == referenceIndex.element }?.let { reference ->
            tracker.scrollYPx += referenceOffset.element - reference.second
        }
        // Empty lists keep the old reference.
        visibleItems.firstOrNull()?.let { first ->
            referenceIndex.element = first.first
            referenceOffset.element = first.second
        }
    }
}
