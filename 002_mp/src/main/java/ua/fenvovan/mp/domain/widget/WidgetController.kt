/*
 * Serializes every widget state change behind one mutex. Each operation reads the device state,
 * looks up (or for some Android calls creates) the widget instance, lets the snapshot provider
 * compute the next instance and snapshot, upserts the instance into the device widget list, and
 * saves immediately, waiting for the write before painting. The commit helper holds the lock only
 * around that mutation. After the lock is released it asks the host refresher to redraw, but only
 * when an instance was found and the caller asked for notification. Lookups that miss return null
 * without saving, painting or notifying.
 */
package ua.fenvovan.mp.domain.widget

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.WidgetRefresher
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency

/**
 * Platform-neutral Bible widget mutations.
 *
 * Paint writes go through the optional [paintSnapshotWriter] adapter. Call order: `mutationMutex` →
 * [DeviceAppStateRepository.ensureDeviceAppState] → instance lookup → [WidgetSnapshotProvider] →
 * `withUpserted` on the device widgets → autosave → paint widget → host refresh.
 */
class WidgetController(
    private val deviceAppStateRepository: DeviceAppStateRepository,
    private val profileSettingsWriter: ProfileSettingsWriter,
    private val snapshotProvider: WidgetSnapshotProvider,
    private val widgetRefresher: WidgetRefresher,
    private val customBookSetsProvider: () -> List<CustomBookSet>,
    private val nowIso: () -> String,
    private val paintSnapshotWriter: WidgetPaintSnapshotWriter? = null,
    private val defaultBibleModuleAbbreviation: suspend () -> String = { "" },
) {
    // Guards the read-modify-write of the device state. Methods ending in Unlocked assume the
    // caller already holds it. Kotlin's Mutex is not reentrant, so calling a locking public method
    // from inside a locked block would suspend forever.
    private val mutationMutex = Mutex()

    suspend fun advance(instanceId: String): WidgetSnapshot? =
        commit(notifyHost = true) {
            mutateUnlocked(instanceId) { instance ->
                snapshotProvider.advance(instance, customBookSetsProvider())
            }
        }

    suspend fun retreat(instanceId: String): WidgetSnapshot? =
        commit(notifyHost = true) {
            mutateUnlocked(instanceId) { instance ->
                snapshotProvider.retreat(instance, customBookSetsProvider())
            }
        }

    suspend fun refresh(instanceId: String): WidgetSnapshot? =
        commit(notifyHost = true) {
            mutateUnlocked(instanceId) { instance ->
                snapshotProvider.refresh(instance, customBookSetsProvider())
            }
        }

    // Convenience methods keyed by the Android AppWidget ID.

    /** Repaints current settings without stepping and without notifying the host. */
    suspend fun reloadAndroidAppWidget(appWidgetId: Int): WidgetSnapshot? =
        commit(notifyHost = false) {
            // Unlike advanceAndroidAppWidget and retreatAndroidAppWidget, this creates the
            // instance when the AppWidget ID is unknown, so a newly placed widget still gets a
            // snapshot and a paint.
            val instance = ensureAndroidInstanceUnlocked(appWidgetId)
            mutateUnlocked(instance.id) { snapshot ->
                snapshotProvider.refresh(snapshot, customBookSetsProvider())
            }
        }

    suspend fun advanceAndroidAppWidget(appWidgetId: Int): WidgetSnapshot? =
        commit(notifyHost = true) {
            val device = deviceAppStateRepository.ensureDeviceAppState(nowIso())
            // An unknown AppWidget ID ends the block with an empty Committed: nothing is saved or
            // painted, the host is not refreshed, and the caller gets null.
            val instance = device.widgets.byAndroidAppWidgetId(appWidgetId)
                ?: return@commit Committed(null, null)
            mutateUnlocked(instance.id) { current ->
                snapshotProvider.advance(current, customBookSetsProvider())
            }
        }

    suspend fun retreatAndroidAppWidget(appWidgetId: Int): WidgetSnapshot? =
        commit(notifyHost = true) {
            val device = deviceAppStateRepository.ensureDeviceAppState(nowIso())
            val instance = device.widgets.byAndroidAppWidgetId(appWidgetId)
                ?: return@commit Committed(null, null)
            mutateUnlocked(instance.id) { current ->
                snapshotProvider.retreat(current, customBookSetsProvider())
            }
        }

    suspend fun ensureAndroidInstance(appWidgetId: Int): WidgetInstance {
        mutationMutex.withLock {
            // withLock releases the mutex in a finally block, so returning from inside it does not
            // leave the lock held.
            return ensureAndroidInstanceUnlocked(appWidgetId)
        }
    }

    suspend fun deleteAndroidAppWidget(appWidgetId: Int) {
        mutationMutex.withLock {
            val device = deviceAppStateRepository.ensureDeviceAppState(nowIso())
            // Nothing here checks whether the ID was present; the device state is saved with a
            // fresh updatedAt either way, and the host is not refreshed.
            val widgets = device.widgets.withoutAndroidAppWidgetId(appWidgetId)
            val updated = device.copy(updatedAt = nowIso(), widgets = widgets)
            profileSettingsWriter.saveDeviceAppState(
                "device/app.device.json",
                updated,
                SettingsSaveUrgency.IMMEDIATE,
            )
            // Waiting while still holding the lock means the next locked mutation starts only
            // after this save has completed.
            profileSettingsWriter.awaitPending()
        }
    }

    private suspend fun ensureAndroidInstanceUnlocked(appWidgetId: Int): WidgetInstance {
        val device = deviceAppStateRepository.ensureDeviceAppState(nowIso())
        val instance = device.widgets.byAndroidAppWidgetId(appWidgetId)
        if (instance == null) {
            val created = WidgetInstance(
                id = WidgetInstance.newId(),
                androidAppWidgetId = appWidgetId,
                bibleModuleAbbreviation = defaultBibleModuleAbbreviation(),
            ).normalized()
            persistWidgets(device, created)
            return created
        }
        // An instance that already names a module is returned as is, with no write.
        if (instance.bibleModuleAbbreviation.isNotBlank()) {
            return instance
        }
        val backfilled = instance.copy(
            bibleModuleAbbreviation = defaultBibleModuleAbbreviation(),
        ).normalized()
        // When normalization leaves the abbreviation unchanged, as can happen if the default
        // provider also yields a blank value, the write is skipped, so repeated calls do not
        // rewrite the file.
        if (backfilled.bibleModuleAbbreviation == instance.bibleModuleAbbreviation) {
            return instance
        }
        persistWidgets(device, backfilled)
        return backfilled
    }

    private suspend fun persistWidgets(device: DeviceAppState, instance: WidgetInstance) {
        val widgets = device.widgets.withUpserted(instance)
        val updated = device.copy(updatedAt = nowIso(), widgets = widgets)
        profileSettingsWriter.saveDeviceAppState(
            "device/app.device.json",
            updated,
            SettingsSaveUrgency.IMMEDIATE,
        )
        profileSettingsWriter.awaitPending()
    }

    // A null instanceId tells commit there is no widget for the host to refresh.
    private data class Committed(
        val snapshot: WidgetSnapshot?,
        val instanceId: String?,
    )

    private suspend fun commit(
        notifyHost: Boolean,
        block: suspend () -> Committed,
    ): WidgetSnapshot? {
        val committed = mutationMutex.withLock {
            block()
        }
        /**
         * The refresher runs after the lock is released, so a refresher that calls back into this
         * controller does not block on the mutex.
         */
        if (notifyHost && committed.instanceId != null) {
            widgetRefresher.refresh(committed.instanceId)
        }
        return committed.snapshot
    }

    private suspend fun mutateUnlocked(
        instanceId: String,
        block: suspend (WidgetInstance) -> WidgetSnapshotProvider.Result,
    ): Committed {
        val device = deviceAppStateRepository.ensureDeviceAppState(nowIso())
        // An unknown instance ID returns before anything is read further or written.
        val found = device.widgets.instance(instanceId)
            ?: return Committed(null, null)
        // A widget created without a Bible (the desktop widget window) gets the default one, as
        // ensureAndroidInstanceUnlocked backfills it.
        val instance = if (found.bibleModuleAbbreviation.isNotBlank()) found else {
            // This backfilled copy is not saved by itself. It reaches storage only through
            // result.instance from the provider.
            found.copy(bibleModuleAbbreviation = defaultBibleModuleAbbreviation()).normalized()
        }
        val result = block(instance)
        val widgets = device.widgets.withUpserted(result.instance)
        val updated = device.copy(updatedAt = nowIso(), widgets = widgets)
        profileSettingsWriter.saveDeviceAppState(
            "device/app.device.json",
            updated,
            SettingsSaveUrgency.IMMEDIATE,
        )
        profileSettingsWriter.awaitPending()
        // Painting happens only after the save has completed. It is skipped when the provider
        // returns no snapshot or no paint writer was supplied.
        result.snapshot?.let { snapshot ->
            paintSnapshotWriter?.write(snapshot)
        }
        // The requested ID is returned even when the snapshot is null, so commit still refreshes
        // the host for a found instance.
        return Committed(result.snapshot, instanceId)
    }

}
