/*
 * Converts device app state and its action-shortcut map between domain and persisted string-keyed
 * forms; loading passes the rebuilt map and saved defaults version to the defaults migration.
 */
@file:JvmName("DeviceAppStateDtoKt")

package ua.fenvovan.mp.data.profile.persistence

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults

fun DeviceAppState.toDto(): DeviceAppStateDto = DeviceAppStateDto.from(this)

fun Map<String, List<String>>?.toDomainActionShortcuts(
    savedDefaultsVersion: Int,
): Map<FrequentAction, List<String>> {
    // A missing map yields the current defaults, and the saved version is not used.
    if (this == null) return FrequentActionDefaults.map
    return FrequentActionDefaults.migrate(
        buildMap {
            this@toDomainActionShortcuts.forEach { (key, chords) ->
                val action = FrequentAction.fromPersistenceKey(key) ?: return@forEach
                put(action, chords)
            }
        },
        savedDefaultsVersion,
    )
}

fun Map<FrequentAction, List<String>>.toDtoActionShortcuts(): Map<String, List<String>> =
    entries.associate { (action, chords) -> action.persistenceKey to chords }
