package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

/**
 * The chapter-insert cooldown: clears [chaptersInsertSettled] on each change of the insert epoch and sets it again a
 * couple of frames later, unless a newer insert has arrived in the meantime.
 */
internal suspend fun watchChapterInsertSettled(
    chapterInsertEpoch: MutableIntState,
    chaptersInsertSettled: MutableState<Boolean>,
) {
    // Collection is sequential, so epochs that arrive during the frame waits are handled one after
    // another.
    snapshotFlow { chapterInsertEpoch.intValue }
        .collect { epoch ->
            chaptersInsertSettled.value = false
            // Two frames give the inserted chapters time to be laid out.
            withFrameNanos {}
            withFrameNanos {}
            // A newer epoch queued during the wait leaves the flag false for its own run.
            if (chapterInsertEpoch.intValue == epoch) chaptersInsertSettled.value = true
        }
}
