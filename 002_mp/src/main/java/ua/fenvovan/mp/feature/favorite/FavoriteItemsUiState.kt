package ua.fenvovan.mp.feature.favorite

import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.favorite.FavoriteSortingType
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Immutable screen state: every field is a val, so changes go through copy(). A default instance
 * has loading true with empty groups and zero counts, so empty data means not loaded yet until
 * loading is false. filteredCount and totalCount are kept apart, so a filter matching nothing can
 * be told from a kind with no rows.
 */
data class FavoriteItemsUiState(
    val kind: FavoriteKind = FavoriteKind.DICTIONARY_TOPICS,
    val loading: Boolean = true,
    /** Current search filter text. */
    val filter: String = "",
    val sortingType: FavoriteSortingType = FavoriteSortingType.BY_KEY,
    val groupedByModules: Boolean = true,
    val showingModuleDescriptions: Boolean = true,
    /** Rows grouped by module. */
    val groups: List<FavoriteItemsGroupUi> = emptyList(),
    /** Number of rows matching the current filter. */
    val filteredCount: Int = 0,
    /** Number of rows for this kind before filtering. */
    val totalCount: Int = 0,
    /** Whether tapping a row copies it; `null` when unknown. */
    val copyingOnClick: Boolean? = false,
    // ── Selection mode ──────────────────────────────────────────────────────────────────
    val selectionMode: Boolean = false,
    val selectedIds: Set<String> = emptySet(),
    val showDeleteConfirm: Boolean = false,
    // ── Cross-profile import ────────────────────────────────────────────────────────────
    val otherProfiles: List<String> = emptyList(),
    val showImportPicker: Boolean = false,
    /** Source profile whose replace-import confirmation is shown, if any. */
    val importReplaceConfirmProfile: String? = null,
    // ── Per-row / per-module state ──────────────────────────────────────────────────────
    /** Ids of rows whose preview is expanded. */
    val expandedPreviewIds: Set<String> = emptySet(),
    /** Abbreviations of modules whose group is expanded. */
    val expandedModuleAbbreviations: Set<String> = emptySet(),
    val overflowExpanded: Boolean = false,
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
)
