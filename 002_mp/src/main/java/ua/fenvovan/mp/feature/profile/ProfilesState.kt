/*
 * Holds the immutable state of the profiles feature: the catalog entries, the active path, the
 * current phase, drafts, confirmation targets and the selected paths. The getters derive selection
 * and confirm flags from the stored fields, so those flags change only when a new copy changes the
 * underlying fields.
 */
package ua.fenvovan.mp.feature.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry
import ua.fenvovan.mp.domain.profile.persistence.ProfileSnapshotEntry

data class ProfilesState(
    val items: List<ProfileCatalogEntry> = emptyList(),
    val activeProfilePath: String = "",
    val isLoading: Boolean = true,
    val phase: ProfilesPhase = ProfilesPhase.LIST,
    val draftName: String = "",
    val editingPath: String? = null,
    val copySourcePath: String? = null,
    val deleteConfirmPaths: List<String>? = null,
    val resetConfirmPath: String? = null,
    val deviceSettingsConfirm: ProfileDeviceSettingsConfirm? = null,
    val snapshots: List<ProfileSnapshotEntry> = emptyList(),
    val restoreTargetPath: String? = null,
    val draftSnapshotPath: String? = null,
    val deleteSnapshotConfirmPath: String? = null,
    val importAvailable: Boolean = false,
    val draftSelectedPath: String? = null,
    val mutateSelectedPaths: Set<String> = emptySet(),
) {
    val selectionMode: Boolean get() = mutateSelectedPaths.isNotEmpty()
    val confirmEnabled: Boolean get() = draftSelectedPath != null
    val existingPaths: Set<String> get() = items.map { it.path }.toSet()
    /**
     * Null both when nothing is selected and when two or more paths are selected.
     */
    val singleMutatePath: String? get() = mutateSelectedPaths.singleOrNull()
    /**
     * Keeps a selected path unless its catalog entry has isDefault true; a path missing from items
     * is kept, e.g. selected {a, b} with b default gives [a].
     */
    val deletableSelectedPaths: List<String>
        get() = mutateSelectedPaths.filter { path -> items.firstOrNull { it.path == path }?.isDefault != true }
}
