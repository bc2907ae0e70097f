/*
 * Holds the settled flag false after each chapter insert epoch and sets it true again only after a
 * 150 ms wait with no newer epoch in the shared counter.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ChapterInsertSettleCollector(
    private val chaptersInsertSettled: MutableState<Boolean>,
    private val chapterInsertEpoch: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(epoch: Int) {
        // An epoch of 0 returns at once and leaves the flag as it was.
        if (epoch == 0) return
        chaptersInsertSettled.value = false
        delay(150L)
        // Settled only if no newer insert happened during the wait.
        if (chapterInsertEpoch.intValue == epoch) {
            chaptersInsertSettled.value = true
        }
    }
}
