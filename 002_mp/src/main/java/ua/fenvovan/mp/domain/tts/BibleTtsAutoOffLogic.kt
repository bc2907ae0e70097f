/*
 * Decides when chapter-by-chapter speech playback should stop: after a set number of chapter ends,
 * or once a time limit has passed. aboutToStart must be called first. It resets the counters and,
 * in minutes mode, sets the deadline from the injected clock. shouldStopAfterChapterEnd is then
 * called at each chapter end and updates the shared state. In minutes mode numChaptersLeft is only
 * an estimate, recomputed from the remaining time and the latest observed chapter length.
 */
package ua.fenvovan.mp.domain.tts

/** Chapter-count or timed auto-off, predicting the remaining chapters from a learned chapter duration. */
class BibleTtsAutoOffLogic(
    private val elapsedRealtimeSec: () -> Long,
) {
    var numChaptersLeft = 0
        private set

    private var enabled = false
    private var autoOffInMinutes = false
    private var callCount = 0
    private var endTimeSec = 0L
    private var chapterStartTimeSec = 0L
    private var chapterDurationSec = DEFAULT_CHAPTER_DURATION_SEC

    fun aboutToStart(
        autoOffEnabled: Boolean,
        autoOffInMinutes: Boolean,
        autoOffNumChapters: Int,
        autoOffMinutes: Int,
        learnedChapterDurationSec: Int = DEFAULT_CHAPTER_DURATION_SEC,
    ) {
        callCount = 0
        enabled = autoOffEnabled
        this.autoOffInMinutes = autoOffInMinutes
        // The floor of 1 stops the division in predictNumberOfChaptersLeft from dividing by zero.
        chapterDurationSec = learnedChapterDurationSec.coerceAtLeast(1)
        if (!enabled) {
            numChaptersLeft = 0
            endTimeSec = 0L
            chapterStartTimeSec = 0L
            return
        }
        val now = elapsedRealtimeSec()
        if (autoOffInMinutes) {
            // Example: 10 minutes at now=1000 gives endTimeSec 1600. Zero or negative minutes
            // count as one minute.
            endTimeSec = now + autoOffMinutes.coerceAtLeast(1) * SECS_PER_MIN
            chapterStartTimeSec = now
            numChaptersLeft = predictNumberOfChaptersLeft(now)
        } else {
            endTimeSec = 0L
            chapterStartTimeSec = 0L
            numChaptersLeft = autoOffNumChapters.coerceAtLeast(1)
        }
    }

    /** Call when the last verse of a chapter finished; returns true to stop after this chapter. */
    fun shouldStopAfterChapterEnd(): Boolean {
        if (!enabled) return false
        callCount += 1
        // The first chapter end after aboutToStart returns false without touching the count or the
        // timing. So with autoOffNumChapters=1, the stop comes at the second call.
        if (callCount <= 1) return false
        val timeSec = elapsedRealtimeSec()
        if (autoOffInMinutes) {
            val chapterDurationSecObserved =
                (timeSec - chapterStartTimeSec).toInt()
            // Chapters of 20 seconds or less are not learned, so a skipped or very short chapter
            // does not shrink the estimate.
            if (chapterDurationSecObserved > MIN_LEARNED_CHAPTER_DURATION_SEC) {
                chapterDurationSec = chapterDurationSecObserved
            }
            chapterStartTimeSec = timeSec
            if (timeSec >= endTimeSec) return true
            if (callCount > 2) {
                numChaptersLeft = predictNumberOfChaptersLeft(timeSec)
            }
            return false
        }
        numChaptersLeft -= 1
        return numChaptersLeft < 1
    }

    fun learnedChapterDurationSec(): Int = chapterDurationSec

    private fun predictNumberOfChaptersLeft(nowSec: Long): Int {
        val remainingSec = (endTimeSec - nowSec).coerceAtLeast(0L)
        val predicted =
            1 + (remainingSec / chapterDurationSec).toInt()
        return predicted.coerceAtLeast(1)
    }

    companion object {
        const val DEFAULT_CHAPTER_DURATION_SEC = 120
        private const val MIN_LEARNED_CHAPTER_DURATION_SEC = 20
        private const val SECS_PER_MIN = 60
    }
}
