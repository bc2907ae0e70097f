package ua.fenvovan.mp.domain.module.download

import kotlinx.coroutines.flow.Flow
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Scheduled deletions and updates each stay cancellable by kind and abbreviation until they are
 * applied.
 */
interface ModulePendingOperationApplier {
    /** Applies the pending operations, reporting progress. */
    fun applyPendingOperations(): Flow<ModulePendingOperationProgress>

    /** The modules with a scheduled deletion not yet applied. */
    suspend fun listScheduledModuleDeletions(): List<ScheduledModuleDeletion>

    /** The modules with a scheduled update not yet applied. */
    suspend fun listScheduledModuleUpdates(): List<ScheduledModuleUpdate>

    /**
     * Lets callers check for scheduled work without collecting applyPendingOperations.
     */
    suspend fun hasPendingOperations(): Boolean

    /** Undoes one module's scheduled deletion before it is applied. */
    suspend fun cancelScheduledDeletion(kind: ModuleKind, abbreviation: String)

    /** Undoes one module's scheduled update before it is applied. */
    suspend fun cancelScheduledUpdate(kind: ModuleKind, abbreviation: String)

    /** Removes leftover durable scratch directories; does nothing by default. */
    suspend fun scrubDurableModuleScratch() {}
}
