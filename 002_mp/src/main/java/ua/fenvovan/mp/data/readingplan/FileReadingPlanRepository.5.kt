/*
 * Stores reading-plan progress as one file per plan and pushes updates to observers. saveProgress
 * and deleteProgress change the file under a sync-apply hold keyed by its path, then emit the
 * trimmed plan abbreviation on a shared flow. observeProgress loads the progress once, then loads
 * it again for each signal that matches its plan. loadDayToShow builds a schedule from the stored
 * progress and picks the day to display.
 */
package ua.fenvovan.mp.data.readingplan

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.data.readingplan.persistence.ReadingPlanProgressJsonCodec
import ua.fenvovan.mp.domain.readingplan.ReadingPlanDay
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule
import ua.fenvovan.mp.domain.sync.SyncApplyGate

class FileReadingPlanRepository(
    private val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate,
    private val codec: ReadingPlanProgressJsonCodec = ReadingPlanProgressJsonCodec(),
) : ReadingPlanRepository {

    // A mutable signal of user-progress writes by plan abbreviation. observeProgress
    // re-reads when a write matches its plan.
    @Suppress("MutableShared")
    private val progressChanged = MutableSharedFlow<String>(extraBufferCapacity = 1)

    override suspend fun saveProgress(abbreviation: String, progress: ReadingPlanProgress) {
        val plan = abbreviation.trim()
        // Trimming first means " plan " and "plan" share one file path and one change signal. A
        // blank name throws before anything is written.
        require(plan.isNotEmpty()) { "Reading plan abbreviation must not be blank." }
        require(IsoCalendarDates.isValid(progress.startDateIso)) {
            "Invalid progress start date: ${progress.startDateIso}"
        }
        val path = ReadingPlanPaths.progressPath(plan)
        // The write runs inside the gate's hold for this path. The signal is sent only after the
        // block returns, so observers re-read completed data, and a failed write sends no signal.
        syncApplyGate.withSyncApplyHold(path, "reading_plans.editor_dirty") {
            fileSystem.writeAtomically(path, codec.encodeProgress(progress).encodeToByteArray())
        }
        // tryEmit never suspends. With no collectors the signal is dropped, and each new
        // observeProgress collection starts with its own load anyway.
        progressChanged.tryEmit(plan)
    }

    override suspend fun deleteProgress(abbreviation: String) {
        val path = ReadingPlanPaths.progressPath(abbreviation.trim())
        // A missing file returns early, with no hold and no signal, so a second delete of the same
        // plan emits nothing.
        if (!fileSystem.exists(path)) return
        syncApplyGate.withSyncApplyHold(path, "reading_plans.editor_dirty") {
            fileSystem.delete(path)
        }
        progressChanged.tryEmit(abbreviation.trim())
    }

    override fun observeProgress(abbreviation: String, defaultStartYear: Int): Flow<ReadingPlanProgress> {
        val plan = abbreviation.trim()
        // The flow is cold. Each collector runs its own initial load and its own subscription to
        // the change signal.
        return flow {
            emit(loadProgress(plan, defaultStartYear))
            progressChanged.filter { it == plan }.collect {
                emit(loadProgress(plan, defaultStartYear))
            }
        }
    }

    override suspend fun loadDayToShow(
        abbreviation: String,
        todayIso: String,
        trackingApplicable: Boolean,
    ): ReadingPlanDay? {
        val progress = loadProgress(abbreviation, defaultStartYear = IsoCalendarDates.yearOf(todayIso))
        val todays = generateSchedule(abbreviation, progress, trackingApplicable, scheduleForDateIso = todayIso)
        val day = ReadingPlanSchedule.dayToShow(todays, todayIso, trackingApplicable)
        // A day marked skipped gives null, the same result as when no day is chosen.
        return day?.takeIf { !it.skipped }
    }
}
