/*
 * Drives the favorites screen for one kind of favorite at a time, dictionary topics or commentary
 * verses. It turns UI events into updates of a single StateFlow and into one-shot commands sent on
 * a buffered channel. Stored favorites come from the session, and each rebuild sorts, filters and
 * groups them on the IO dispatcher before publishing the result. For dictionary topics a second
 * pass then fills in previews. Ids from favoriteItemId tie together list rows, selection, copying
 * and deletion. Open must run first, because it sets the kind and resets the preview, description
 * and expansion caches that later rebuilds read.
 */
package ua.fenvovan.mp.feature.favorite

import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteModuleAndKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.text.htmlToReadablePlainText
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/** List-item id for a module favorite entry. */
internal fun FavoriteModuleAndKey<String>.stringUiId(): String = favoriteItemId(moduleAbbreviation, key)

/** Display label of a commentary key. */
private fun commentaryKeyLabel(key: FavoriteCommentaryKey): String =
    FavoriteItemsViewModel.commentaryKeyLabel(key)

/**
 * Favorite items (dictionary topics and commentary verses): sorting, filtering,
 * grouping by module with optional module descriptions, open or copy on click,
 * multi-select with copy/share/delete, expand/collapse of module groups and
 * import of favorites from another profile.
 */
class FavoriteItemsViewModel(
    private val session: FavoriteItemsSession,
    private val dictionaryRepository: DictionaryRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val dateTimeFormatter: DateTimeFormatter,
    private val clipboard: Clipboard,
    /** Abbreviation of the primary Bible module, used to show book names in commentary positions. */
    private val primaryBibleModuleAbbreviation: () -> String = { "" },
) {
    // SupervisorJob keeps one failed child, such as a failing save, from cancelling the rebuild or
    // other jobs. Work starts on the main dispatcher and moves to IO only inside rebuildList.
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val _state = MutableStateFlow(FavoriteItemsUiState())
    // Exposes the mutable state to code in the same module, while outside callers get only the
    // read-only state.
    internal val stateFlow: MutableStateFlow<FavoriteItemsUiState> get() = _state
    // Buffered commands survive a short gap with no collector, and receiveAsFlow hands each
    // command to one collector only.
    private val _commands = Channel<FavoriteItemsUiCommand>(Channel.BUFFERED)
    // Holds the latest rebuild so that a new rebuild can cancel it and only the newest result is
    // published.
    private var rebuildJob: Job? = null
    private var otherProfilesJob: Job? = null
    // Set by open and read by rebuilds, saves, deletes and imports, so events that arrive before
    // the first Open act on dictionary topics.
    internal var kind: FavoriteKind = FavoriteKind.DICTIONARY_TOPICS
    // Caches plain-text previews by item id. An empty string marks an entry that was looked up but
    // had no definition, so it is not requested again.
    private var previewById: Map<String, String> = emptyMap()
    private var moduleDescriptionByKey: Map<ModuleDescriptionCacheKey, String> = emptyMap()
    // False until the first list is published after open or regrouping. That publish expands every
    // group, and later publishes keep the user's choice.
    private var groupsExpansionInitialized: Boolean = false

    val state: StateFlow<FavoriteItemsUiState> = _state.asStateFlow()
    val commands: Flow<FavoriteItemsUiCommand> = _commands.receiveAsFlow()

    fun onEvent(event: FavoriteItemsUiEvent) {
        when (event) {
            is FavoriteItemsUiEvent.Open -> open(event.kind, event.profilePrefs)
            // Dismiss is only a command, and the collecting UI decides how to close.
            FavoriteItemsUiEvent.Close -> emit(FavoriteItemsUiCommand.Dismiss)
            is FavoriteItemsUiEvent.ProfilePrefsChanged -> applyProfilePrefs(event.profilePrefs)
            is FavoriteItemsUiEvent.FilterChanged -> {
                _state.update { it.copy(filter = event.text) }
                // rebuildList reads the filter back from state, so the state update must come
                // first.
                rebuildList()
            }
            is FavoriteItemsUiEvent.SortingSelected -> {
                _state.update { it.copy(sortingType = event.sorting, overflowExpanded = false) }
                // The save runs in the background and the rebuild does not wait for it, because
                // the build functions apply the sorting and grouping from state over the stored
                // meta.
                persistListMeta()
                rebuildList()
            }
            FavoriteItemsUiEvent.ToggleGroupedByModules -> toggleGrouped()
            FavoriteItemsUiEvent.ToggleShowModuleDescriptions -> toggleShowModuleDescriptions()
            is FavoriteItemsUiEvent.OverflowExpandedChanged ->
                _state.update { it.copy(overflowExpanded = event.expanded) }
            is FavoriteItemsUiEvent.CopyingOnClickChanged -> _state.update {
                // Switching the click mode leaves selection mode, so clicks go straight to open or
                // copy.
                it.copy(copyingOnClick = event.mode, selectionMode = false, selectedIds = emptySet())
            }
            FavoriteItemsUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            FavoriteItemsUiEvent.ShareSelected -> shareSelected()
            is FavoriteItemsUiEvent.ItemClicked -> onItemClicked(event.id)
            is FavoriteItemsUiEvent.ItemLongClicked -> enterSelection(event.id)
            is FavoriteItemsUiEvent.ToggleItemSelection -> toggleSelection(event.id)
            FavoriteItemsUiEvent.ExitSelection ->
                _state.update { it.copy(selectionMode = false, selectedIds = emptySet(), showDeleteConfirm = false) }
            // The confirmation only appears when at least one item is selected.
            FavoriteItemsUiEvent.DeleteSelectedClicked -> if (_state.value.selectedIds.isNotEmpty()) {
                _state.update { it.copy(showDeleteConfirm = true) }
            }
            FavoriteItemsUiEvent.ConfirmDeleteSelected -> confirmDelete()
            FavoriteItemsUiEvent.DismissDeleteConfirm -> _state.update { it.copy(showDeleteConfirm = false) }
            is FavoriteItemsUiEvent.TogglePreview -> _state.update {
                val next = if (it.expandedPreviewIds.contains(event.id)) it.expandedPreviewIds - event.id
                else it.expandedPreviewIds + event.id
                it.copy(expandedPreviewIds = next)
            }
            is FavoriteItemsUiEvent.ToggleGroupExpanded -> toggleGroupExpanded(event.moduleAbbreviation)
            FavoriteItemsUiEvent.ExpandAllGroups -> expandAllGroups()
            FavoriteItemsUiEvent.CollapseAllGroups -> {
                // Marking expansion as initialized keeps the next publish from expanding every
                // group again.
                groupsExpansionInitialized = true
                _state.update { it.copy(expandedModuleAbbreviations = emptySet()) }
            }
            FavoriteItemsUiEvent.ImportFromProfileClicked -> showImportPicker()
            FavoriteItemsUiEvent.DismissImportPicker ->
                _state.update { it.copy(showImportPicker = false) }
            is FavoriteItemsUiEvent.ImportProfileSelected -> _state.update {
                // Picking a profile closes the picker and opens the replace-or-add confirmation
                // for that profile name.
                it.copy(importReplaceConfirmProfile = event.profileName, showImportPicker = false)
            }
            FavoriteItemsUiEvent.ConfirmImportReplace -> confirmImport(replace = true)
            FavoriteItemsUiEvent.ConfirmImportAdd -> confirmImport(replace = false)
            FavoriteItemsUiEvent.DismissImportReplaceConfirm ->
                _state.update { it.copy(importReplaceConfirmProfile = null) }
        }
    }

    /** Cancel background loading / rebuild work owned by this ViewModel. */
    fun clear() {
        // Cancelling the scope also stops saves, deletes and imports in flight, and coroutines
        // launched on it afterwards do not run.
        rebuildJob?.cancel()
        otherProfilesJob?.cancel()
        scope.cancel()
    }

    private fun open(openKind: FavoriteKind, profilePrefs: ProfilePrefs) {
        kind = openKind
        // The caches are reset because previews and descriptions belong to the previously opened
        // kind.
        previewById = emptyMap()
        moduleDescriptionByKey = emptyMap()
        groupsExpansionInitialized = false
        otherProfilesJob?.cancel()
        // Sorting and grouping come from the stored meta of the chosen kind, while description
        // visibility comes from the profile prefs.
        val storeMeta = when (openKind) {
            FavoriteKind.DICTIONARY_TOPICS -> session.dictionaryTopics.value
            FavoriteKind.COMMENTARIES -> session.commentaries.value
        }
        // Replacing the whole state drops any filter, selection, dialogs and groups left from the
        // previous opening. The first rebuild therefore counts as a first build.
        _state.value = FavoriteItemsUiState(
            kind = openKind,
            loading = true,
            sortingType = storeMeta.sortingType,
            groupedByModules = storeMeta.groupedByModules,
            showingModuleDescriptions = profilePrefs.bible.comparison.showingModuleDescriptions,
            copyingOnClick = false,
            profilePrefs = profilePrefs,
        )
        // The rebuild and the other-profiles load run in parallel on separate jobs.
        rebuildList()
        refreshOtherProfiles()
    }

    private fun refreshOtherProfiles() {
        otherProfilesJob?.cancel()
        // Only stores the list of other profiles for the import picker and does not show the
        // picker.
        otherProfilesJob = scope.launch {
            val others = session.loadOtherProfiles(kind)
            _state.update { it.copy(otherProfiles = others) }
        }
    }

    // Syncs prefs that were changed elsewhere without emitting a persist command, unlike
    // toggleShowModuleDescriptions.
    private fun applyProfilePrefs(profilePrefs: ProfilePrefs) {
        _state.update {
            it.copy(
                profilePrefs = profilePrefs,
                showingModuleDescriptions = profilePrefs.bible.comparison.showingModuleDescriptions,
            )
        }
    }

    private fun toggleShowModuleDescriptions() {
        val showing = !_state.value.showingModuleDescriptions
        val nextPrefs = _state.value.profilePrefs.let {
            it.copy(bible = it.bible.copy(comparison = it.bible.comparison.copy(showingModuleDescriptions = showing)))
        }
        _state.update { it.copy(showingModuleDescriptions = showing, overflowExpanded = false, profilePrefs = nextPrefs) }
        // The new prefs are saved by whoever collects the command, while state already shows the
        // change.
        emit(FavoriteItemsUiCommand.PersistPreferences(nextPrefs))
    }

    private fun toggleGrouped() {
        val grouped = !_state.value.groupedByModules
        // Reset so that the first publish after regrouping expands every new group.
        groupsExpansionInitialized = false
        _state.update {
            it.copy(
                groupedByModules = grouped,
                expandedModuleAbbreviations = emptySet(),
                overflowExpanded = false,
            )
        }
        // Persists, then rebuilds, in the same way as a sorting change.
        persistListMeta()
        rebuildList()
    }

    private fun toggleGroupExpanded(moduleAbbreviation: String) {
        groupsExpansionInitialized = true
        _state.update {
            val expanded = it.expandedModuleAbbreviations.contains(moduleAbbreviation)
            it.copy(expandedModuleAbbreviations = if (expanded) {
                it.expandedModuleAbbreviations - moduleAbbreviation
            } else {
                it.expandedModuleAbbreviations + moduleAbbreviation
            })
        }
    }

    private fun expandAllGroups() {
        groupsExpansionInitialized = true
        // Only modules of the currently published groups are expanded, and a later publish keeps
        // those that still exist.
        val allModules = _state.value.groups.map { it.moduleAbbreviation }.toSet()
        _state.update { it.copy(expandedModuleAbbreviations = allModules) }
    }

    private fun persistListMeta() {
        // Sorting and grouping are captured now, so the coroutine saves the values of this call,
        // while the stored meta is read fresh when the coroutine runs.
        val sorting = _state.value.sortingType
        val grouped = _state.value.groupedByModules
        scope.launch {
            when (kind) {
                FavoriteKind.DICTIONARY_TOPICS -> session.saveDictionary(
                    session.dictionaryTopics.value.withSortingType(sorting).withGroupedByModules(grouped),
                )
                FavoriteKind.COMMENTARIES -> session.saveCommentaries(
                    session.commentaries.value.withSortingType(sorting).withGroupedByModules(grouped),
                )
            }
        }
    }

    private fun onItemClicked(id: String) {
        val state = _state.value
        // In selection mode a click toggles the item instead of opening or copying it.
        if (state.selectionMode) {
            toggleSelection(id)
            return
        }
        // Ids that are not in the published list, such as a stale click after a rebuild, are
        // ignored.
        val item = state.groups.flatMap { it.items }.firstOrNull { it.id == id } ?: return
        // copyingOnClick has three states: true copies, false opens and null does nothing.
        when (state.copyingOnClick) {
            true -> copyItem(item)
            false -> openItem(item)
            null -> Unit
        }
    }

    private fun openItem(item: FavoriteItemUi) {
        when (kind) {
            FavoriteKind.DICTIONARY_TOPICS -> {
                // Items without a topic are ignored.
                val topic = item.dictionaryTopic ?: return
                scope.launch {
                    // The current position is saved before the open command is emitted in the same
                    // coroutine, so the save finishes first.
                    session.saveDictionary(session.dictionaryTopics.value.withCurrent(item.moduleAbbreviation, topic))
                    emit(FavoriteItemsUiCommand.OpenDictionaryTopic(item.moduleAbbreviation, topic))
                }
            }
            FavoriteKind.COMMENTARIES -> {
                val key = item.commentaryKey ?: return
                scope.launch {
                    session.saveCommentaries(session.commentaries.value.withCurrent(item.moduleAbbreviation, key))
                    emit(FavoriteItemsUiCommand.OpenCommentary(item.moduleAbbreviation, key))
                }
            }
        }
    }

    private fun enterSelection(id: String) {
        // A long click always starts a fresh selection that holds just this item.
        _state.update { it.copy(selectionMode = true, selectedIds = setOf(id), showDeleteConfirm = false) }
    }

    private fun toggleSelection(id: String) {
        _state.update {
            val next = if (it.selectedIds.contains(id)) it.selectedIds - id else it.selectedIds + id
            // Removing the last selected id leaves selection mode.
            it.copy(selectionMode = next.isNotEmpty(), selectedIds = next, showDeleteConfirm = false)
        }
    }

    private fun copyCheckboxLongClick() {
        val state = _state.value
        // Only items in the published, filtered list count.
        val allIds = state.groups.flatMap { it.items }.map { it.id }
        if (allIds.isEmpty()) return
        // If every visible item is already selected, a second long click clears the selection
        // instead.
        val allSelected = state.selectedIds.containsAll(allIds)
        // For example, with three visible items and two selected, a long click selects all three
        // and copies them. With all three selected, it clears the selection and copies nothing.
        if (!allSelected) {
            _state.update { it.copy(selectionMode = true, selectedIds = allIds.toSet(), showDeleteConfirm = false) }
            copySelected()
        } else {
            _state.update { it.copy(selectionMode = false, selectedIds = emptySet(), showDeleteConfirm = false) }
        }
    }

    private fun shareSelected() {
        val text = selectedItemsText()
        // Blank text, as when nothing is selected, emits no command.
        if (text.isBlank()) return
        emit(FavoriteItemsUiCommand.ShareText(text))
    }

    private fun copySelected() {
        val text = selectedItemsText()
        if (text.isBlank()) return
        clipboard.copyText(text, text)
    }

    private fun copyItem(item: FavoriteItemUi) {
        val text = item.formatFavoriteItemCopyText()
        if (text.isBlank()) return
        clipboard.copyText(text, text)
    }

    private fun selectedItemsText(): String {
        val state = _state.value
        // The text follows list order rather than selection order, and items are separated by a
        // blank line.
        return state.groups.flatMap { it.items }
            .filter { state.selectedIds.contains(it.id) }
            .map { it.formatFavoriteItemCopyText() }
            .filter { it.isNotBlank() }
            .joinToString(separator = "\n\n")
    }

    private fun FavoriteItemUi.formatFavoriteItemCopyText(): String =
        buildString {
            val header = if (dictionaryTopic != null) {
                "$moduleAbbreviation  $positionLabel"
            } else {
                "$moduleAbbreviation  $positionLabel"
            }
            // The header is the module abbreviation and the position label separated by two
            // spaces. The preview goes on the next line only when it is not blank, so an item
            // without a preview copies just the header.
            append(header)
            if (previewText.isNotBlank()) {
                append('\n')
                append(previewText)
            }
        }

    private fun confirmDelete() {
        val selected = _state.value.selectedIds
        if (selected.isEmpty()) return
        scope.launch {
            when (kind) {
                FavoriteKind.DICTIONARY_TOPICS -> {
                    // Ids are rebuilt from stored entries with stringUiId, which matches the ids
                    // of the list rows. Stored favorites whose ids are selected are removed.
                    val toRemove = session.dictionaryTopics.value.sortedFlat()
                        .filter { it.stringUiId() in selected }
                    session.saveDictionary(session.dictionaryTopics.value.removeAll(toRemove))
                }
                FavoriteKind.COMMENTARIES -> {
                    // Commentary ids use commentaryKeyLabel, as buildCommentaryGroups does, and
                    // not the displayed position label.
                    val toRemove = session.commentaries.value.sortedFlat()
                        .filter { favoriteItemId(it.moduleAbbreviation, commentaryKeyLabel(it.key)) in selected }
                    session.saveCommentaries(session.commentaries.value.removeAll(toRemove))
                }
            }
            // Selection is cleared only after the save, and the rebuild then reads the updated
            // store.
            _state.update { it.copy(selectionMode = false, selectedIds = emptySet(), showDeleteConfirm = false) }
            rebuildList()
        }
    }

    private fun showImportPicker() {
        scope.launch {
            val others = session.loadOtherProfiles(kind)
            // The picker opens only when the loaded list is not empty, and the list is stored
            // either way.
            _state.update {
                it.copy(otherProfiles = others, showImportPicker = others.isNotEmpty())
            }
        }
    }

    private fun confirmImport(replace: Boolean) {
        // Does nothing unless a profile was picked. The confirmation closes and loading shows
        // before the import starts.
        val profileName = _state.value.importReplaceConfirmProfile ?: return
        _state.update { it.copy(loading = true, importReplaceConfirmProfile = null) }
        scope.launch {
            session.importFromProfile(kind, profileName, replace)
            // Previews are dropped so that the rebuild loads them again for the imported set.
            previewById = emptyMap()
            rebuildList()
        }
    }

    /** Publishes the list first, then rebuilds it once missing dictionary-topic previews are loaded. */
    private fun rebuildList() {
        // Cancelling the previous job means a fast series of filter changes publishes only the
        // last build.
        rebuildJob?.cancel()
        rebuildJob = scope.launch {
            // Loading is shown only when no groups exist yet, so refiltering keeps the old list on
            // screen.
            val firstBuild = _state.value.groups.isEmpty()
            if (firstBuild) {
                _state.update { it.copy(loading = true) }
            }
            val filter = _state.value.filter
            val initial = withContext(dispatcherProvider.io) {
                when (kind) {
                    FavoriteKind.DICTIONARY_TOPICS -> buildDictionaryGroups(filter)
                    FavoriteKind.COMMENTARIES -> buildCommentaryGroups(filter)
                }
            }
            // Dictionary topics are published first with whatever previews are cached, and missing
            // previews show as empty text.
            publishBuiltList(initial)
            if (kind != FavoriteKind.DICTIONARY_TOPICS) return@launch
            val loadedPreviews = withContext(dispatcherProvider.io) { loadMissingDictionaryPreviews() }
            // A second build and publish happen only when new previews were stored, and that build
            // re-reads the filter from state.
            if (!loadedPreviews) return@launch
            val final = withContext(dispatcherProvider.io) { buildDictionaryGroups(_state.value.filter) }
            publishBuiltList(final)
        }
    }

    private fun publishBuiltList(built: BuiltFavoriteList) {
        _state.update {
            val moduleKeys = built.groups.map { it.moduleAbbreviation }.toSet()
            // For example, if {A, B} are expanded and the new modules are {B, C}, the result is
            // {B}: removed modules drop out and new ones start collapsed.
            val expandedModules = if (!groupsExpansionInitialized) {
                groupsExpansionInitialized = true
                moduleKeys
            } else {
                it.expandedModuleAbbreviations.intersect(moduleKeys)
            }
            it.copy(
                loading = false,
                groups = built.groups,
                filteredCount = built.filteredCount,
                totalCount = built.totalCount,
                expandedModuleAbbreviations = expandedModules,
            )
        }
    }

    internal suspend fun loadMissingDictionaryPreviews(): Boolean {
        val stored = session.dictionaryTopics.value
        // Topics are grouped per module in stored order, so each module needs one loadEntries
        // call.
        val missingByModule = LinkedHashMap<String, MutableList<String>>()
        for (bucket in stored.modules) {
            for (item in bucket.items) {
                val id = favoriteItemId(bucket.moduleAbbreviation, item.key)
                if (!previewById.containsKey(id)) {
                    missingByModule.getOrPut(bucket.moduleAbbreviation) { ArrayList() }.add(item.key)
                }
            }
        }
        // Returns false when every stored topic already has a cached preview, which skips the
        // second build.
        if (missingByModule.isEmpty()) return false
        var changed = false
        val next = previewById.toMutableMap()
        for ((module, topics) in missingByModule) {
            val entries = dictionaryRepository.loadEntries(module, topics)
            for (topic in topics) {
                val id = favoriteItemId(module, topic)
                // Definitions are converted from HTML to plain text. A topic with no entry gets an
                // empty string, so it is cached and not requested again.
                next[id] = entries[topic]?.definition?.htmlToReadablePlainText(false).orEmpty()
                changed = true
            }
        }
        // The cache is replaced as a whole map rather than changed in place.
        previewById = next
        return changed
    }

    internal suspend fun buildDictionaryGroups(filter: String): BuiltFavoriteList {
        // Sorting and grouping from the current state override the stored meta, so a new choice
        // shows before its save completes.
        val stored = session.dictionaryTopics.value
            .withSortingType(_state.value.sortingType)
            .withGroupedByModules(_state.value.groupedByModules)
        // The filter is parsed once and matched against the position label, preview and module
        // abbreviation of each item.
        val query = SearchQuery.parse(filter)
        val modules = stored.sortedModules()
        // Descriptions are loaded whether or not they are shown.
        val descriptions = moduleDescriptions(
            kind = ModuleKind.DICTIONARY,
            abbreviations = modules.map { it.moduleAbbreviation },
        )
        val allItems = buildList {
            modules.forEach { module ->
                module.items.forEach { bookmark ->
                    val id = favoriteItemId(module.moduleAbbreviation, bookmark.key)
                    val preview = previewById[id].orEmpty()
                    add(
                        FavoriteItemUi(
                            id = id,
                            moduleAbbreviation = module.moduleAbbreviation,
                            positionLabel = bookmark.key,
                            timestampLabel = formatTimestamp(bookmark.timestamp),
                            previewText = preview,
                            dictionaryTopic = bookmark.key,
                        ),
                    )
                }
            }
        }
        val filtered = allItems.filter { item ->
            query.matchesAnyField(
                listOf(item.positionLabel, item.previewText, item.moduleAbbreviation),
            )
        }
        // totalCount counts items before filtering and filteredCount counts them after.
        return BuiltFavoriteList(
            groups = groupItems(filtered, descriptions, stored.groupedByModules),
            filteredCount = filtered.size,
            totalCount = allItems.size,
        )
    }

    internal suspend fun buildCommentaryGroups(filter: String): BuiltFavoriteList {
        val stored = session.commentaries.value
            .withSortingType(_state.value.sortingType)
            .withGroupedByModules(_state.value.groupedByModules)
        val query = SearchQuery.parse(filter)
        val modules = stored.sortedModules()
        val descriptions = moduleDescriptions(
            kind = ModuleKind.COMMENTARY,
            abbreviations = modules.map { it.moduleAbbreviation },
        )
        // With a blank primary Bible module, or if listing its books fails, book numbers are shown
        // as digits.
        val bibleModuleAbbreviation = primaryBibleModuleAbbreviation().trim()
        val bibleBookNames = if (bibleModuleAbbreviation.isEmpty()) {
            emptyMap<Int, String>()
        } else {
            runCatching {
                moduleStructureRepository.listBookDescriptors(bibleModuleAbbreviation)
                    .associate { it.bookNumber to it.abbreviation }
            }.getOrDefault(emptyMap())
        }
        val allItems = buildList {
            modules.forEach { module ->
                module.items.forEach { bookmark ->
                    val key = bookmark.key
                    // The id uses the full key label, including verseScroll, while the shown label
                    // does not.
                    val id = favoriteItemId(module.moduleAbbreviation, commentaryKeyLabel(key))
                    val label = formatCommentaryPosition(bibleBookNames, key)
                    val preview = previewById[id].orEmpty()
                    add(
                        FavoriteItemUi(
                            id = id,
                            moduleAbbreviation = module.moduleAbbreviation,
                            positionLabel = label,
                            timestampLabel = formatTimestamp(bookmark.timestamp),
                            previewText = preview,
                            commentaryKey = key,
                        ),
                    )
                }
            }
        }
        val filtered = allItems.filter { item ->
            query.matchesAnyField(
                listOf(item.positionLabel, item.previewText, item.moduleAbbreviation),
            )
        }
        return BuiltFavoriteList(
            groups = groupItems(filtered, descriptions, stored.groupedByModules),
            filteredCount = filtered.size,
            totalCount = allItems.size,
        )
    }

    private fun formatTimestamp(stored: String): String {
        val cleaned = stored.trim()
        if (cleaned.isEmpty()) return ""
        // A blank stored timestamp shows nothing, and a value the formatter rejects is shown
        // trimmed, as stored.
        return runCatching { dateTimeFormatter.formatStoredInstant(cleaned) }.getOrDefault(cleaned)
    }

    private fun groupItems(
        items: List<FavoriteItemUi>,
        descriptions: Map<String, String>,
        groupedByModules: Boolean,
    ): List<FavoriteItemsGroupUi> {
        // An ungrouped list becomes one group with an empty module abbreviation and description.
        if (!groupedByModules) {
            return listOf(
                FavoriteItemsGroupUi(
                    moduleAbbreviation = "",
                    moduleDescription = "",
                    items = items,
                ),
            )
        }
        // groupBy keeps first-appearance order, so the group order follows the sorted items.
        return items.groupBy { it.moduleAbbreviation }.map { (module, entries) ->
            FavoriteItemsGroupUi(
                moduleAbbreviation = module,
                moduleDescription = descriptions[module].orEmpty(),
                items = entries,
            )
        }
    }

    private suspend fun moduleDescriptions(
        kind: ModuleKind,
        abbreviations: List<String>,
    ): Map<String, String> {
        val unique = abbreviations.distinct()
        if (unique.isEmpty()) return emptyMap()
        // Cache keys include the kind, so the same abbreviation used by a dictionary module and a
        // commentary module is kept apart.
        val missing = unique.filterNot { ModuleDescriptionCacheKey(kind, it) in moduleDescriptionByKey }
        if (missing.isNotEmpty()) {
            // Dictionaries read module info one abbreviation at a time. Other kinds list installed
            // modules once and match abbreviations ignoring case.
            val loaded = when (kind) {
                ModuleKind.DICTIONARY -> missing.associateWith { abbr ->
                    dictionaryRepository.readModuleInfo(abbr)?.description.orEmpty()
                }
                else -> moduleCatalogRepository.listInstalledModules(kind)
                    .associateBy { it.abbreviation.lowercase() }
                    .let { byAbbr -> missing.associateWith { abbr -> byAbbr[abbr.lowercase()]?.description.orEmpty() } }
            }
            // Descriptions that are not found are cached as empty strings, so they are not fetched
            // again until open resets the cache.
            moduleDescriptionByKey = moduleDescriptionByKey +
                loaded.mapKeys { (abbr, _) -> ModuleDescriptionCacheKey(kind, abbr) }
        }
        return unique.associateWith { abbr -> moduleDescriptionByKey[ModuleDescriptionCacheKey(kind, abbr)].orEmpty() }
    }

    private fun formatCommentaryPosition(
        bibleBookNames: Map<Int, String>,
        key: FavoriteCommentaryKey,
    ): String {
        // A missing or blank book name falls back to the number. For example, book 40, chapter 5,
        // verse 3 with no name gives "40 5:3".
        val bookName = bibleBookNames[key.bookNumber]?.ifBlank { null } ?: key.bookNumber.toString()
        return "$bookName ${key.chapterNumber}:${key.verseNumber}"
    }

    private fun emit(command: FavoriteItemsUiCommand) {
        // trySend never suspends, and if the buffer is full or the channel is closed, the command
        // is dropped.
        _commands.trySend(command)
    }

    private data class ModuleDescriptionCacheKey(val kind: ModuleKind, val abbreviation: String)

    internal data class BuiltFavoriteList(
        val groups: List<FavoriteItemsGroupUi>,
        val filteredCount: Int,
        val totalCount: Int,
    )

    companion object {
        fun commentaryKeyLabel(key: FavoriteCommentaryKey): String =
            "${key.bookNumber}.${key.chapterNumber}.${key.verseNumber}.${key.verseScroll}"
    }
}
