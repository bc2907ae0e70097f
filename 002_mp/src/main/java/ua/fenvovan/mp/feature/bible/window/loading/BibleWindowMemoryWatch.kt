/*
 * Keeps the shared state's memoryPressure flag in step with process memory samples and logs memory
 * level changes. Samples come from the monitor's update stream and, when the monitor polls
 * continuously, from a loop reading currentSample every ten seconds; both run in the store's scope
 * and pass through applyMemorySample. The last logged level and WATCH log time are shared by both
 * paths to suppress repeated lines. logMemoryPressure can also be called directly with a reason.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.ProcessMemoryLevel
import ua.fenvovan.mp.common.port.ProcessMemoryMonitor
import ua.fenvovan.mp.common.port.ProcessMemorySample
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore

/**
 * Mirrors process memory pressure into the shared state and logs level changes
 * without repeating the same message on every sample.
 */
class BibleWindowMemoryWatch(
	private val store: BibleWindowStateStore,
	private val logger: Logger,
	private val processMemoryMonitor: ProcessMemoryMonitor,
) {

	/**
	 * Set to UNKNOWN or OK by such samples, so a later WATCH or PRESSURE logs at once.
	 */
	private var lastLoggedMemoryLevel: ProcessMemoryLevel? = null
	private var lastWatchLogAtMillis = 0L

	init {
		store.scope.launch {
			processMemoryMonitor.updates().collect { sample ->
				applyMemorySample(sample)
			}
		}

		if (processMemoryMonitor.pollsContinuously) {
			store.scope.launch {
				while (true) {
					delay(MEMORY_POLL_INTERVAL_MILLIS)
					// The loop has no other exit, so this stops it before sampling once the scope
					// is cancelled.
					ensureActive()
					applyMemorySample(processMemoryMonitor.currentSample())
				}
			}
		}
	}

	/**
	 * Updates `memoryPressure` in the shared state and logs level transitions.
	 */
	internal fun applyMemorySample(sample: ProcessMemorySample) {
		val isPressure = sample.level == ProcessMemoryLevel.PRESSURE
		// Skips the copy and update when the flag already matches.
		if (store.stateFlow.value.memoryPressure != isPressure) {
			store.stateFlow.update { it.copy(memoryPressure = isPressure) }
		}
		when (sample.level) {
			ProcessMemoryLevel.UNKNOWN, ProcessMemoryLevel.OK -> {
				lastLoggedMemoryLevel = sample.level
			}
			ProcessMemoryLevel.WATCH -> logMemoryWatch(sample)
			ProcessMemoryLevel.PRESSURE -> {
				// PRESSURE logs once on entry; repeated PRESSURE samples stay silent until another
				// level is seen.
				if (lastLoggedMemoryLevel != ProcessMemoryLevel.PRESSURE) {
					logMemoryPressure("entered", sample)
				}
				lastLoggedMemoryLevel = ProcessMemoryLevel.PRESSURE
			}
		}
	}

	private fun logMemoryWatch(sample: ProcessMemorySample) {
		// While the level stays WATCH, repeated logging is throttled to once
		// per interval.
		val nowMillis = Clock.System.now().toEpochMilliseconds()
		// Example: WATCH samples at 0s, 20s and 30s log at 0s and 30s only.
		if (
			lastLoggedMemoryLevel != ProcessMemoryLevel.WATCH ||
			nowMillis - lastWatchLogAtMillis >= MEMORY_WATCH_LOG_INTERVAL_MILLIS
		) {
			lastLoggedMemoryLevel = ProcessMemoryLevel.WATCH
			lastWatchLogAtMillis = nowMillis
			logger.log("Bible memory watch availableMb=${availableMegabytes(sample)}")
		}
	}

	internal fun logMemoryPressure(reason: String, sample: ProcessMemorySample? = null) {
		// Without a sample a fresh one is read; inserted reports scroll-published chapters over
		// all chapters.
		val currentSample = sample ?: processMemoryMonitor.currentSample()
		val state = store.stateFlow.value
		logger.log(
			"Bible memory pressure reason=$reason " +
				"availableMb=${availableMegabytes(currentSample)} " +
				"book=${state.currentReference.bookNumber} " +
				"inserted=${state.scrollPublishedChapterNumbers.size}/${state.chapterNumbers.size} " +
				"retainedBlocks=${state.chapterContents.size}"
		)
	}

	/**
	 * Integer division truncates: 157286400 bytes gives "150"; null gives "-".
	 */
	private fun availableMegabytes(sample: ProcessMemorySample): String =
		sample.availableBytes?.let { (it / (1024L * 1024L)).toString() } ?: "-"

}

private const val MEMORY_POLL_INTERVAL_MILLIS = 10_000L

// Minimum interval between repeated log lines while the level stays WATCH.
private const val MEMORY_WATCH_LOG_INTERVAL_MILLIS = 30_000L
