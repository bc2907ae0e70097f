package ua.fenvovan.mp.domain.module.registry

import kotlin.time.Clock
import ua.fenvovan.mp.common.port.KeyValueStorage

/**
 * On the first call, records the current timestamp in key-value storage and returns the stored
 * value afterwards. Module update checks highlight only modules that have a known update date
 * which is newer than that first-start timestamp.
 */
class ModulesFirstStartTimestamp(
    private val keyValueStorage: KeyValueStorage,
    private val clock: Clock = Clock.System,
) {
    fun epochMillis(): Long {
        // A stored value that is not a number counts as absent and gets overwritten.
        val persisted = keyValueStorage.getString(KEY)?.toLongOrNull()
        if (persisted != null) return persisted

        // Saving the time here means every later call returns the same value.
        val now = clock.now().toEpochMilliseconds()
        keyValueStorage.putString(KEY, now.toString())
        return now
    }

    companion object {
        const val KEY: String = "modules.first_start_epoch_ms"
    }
}
