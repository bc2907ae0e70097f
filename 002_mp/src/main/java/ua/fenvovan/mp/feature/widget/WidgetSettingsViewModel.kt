/*
 * Runs the widget settings dialog: hosts send events to onEvent, which edits a single
 * MutableStateFlow of WidgetSettingsState and sends one-shot dismiss commands over a buffered
 * channel. Quick flag and page changes update state on the calling thread, while repository,
 * snapshot and save work runs in coroutines on the io dispatcher. open loads the device state,
 * active profile, modules and profiles, builds the draft instance, then starts loader jobs. Each
 * loader keeps its Job in a field and cancels the previous run before relaunching, so only the
 * newest result lands. Confirm upserts the draft into the device state and saves it immediately;
 * cancel can drop an unsaved fresh placement.
 */
package ua.fenvovan.mp.feature.widget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.WidgetRefresher
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.randomverse.RandomVerseModuleAccess
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.module.DefaultModuleSelector
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.widget.WidgetInstance
import ua.fenvovan.mp.domain.widget.WidgetMode
import ua.fenvovan.mp.domain.widget.WidgetSnapshot
import ua.fenvovan.mp.domain.widget.WidgetSnapshotProvider

/**
 * The shared, headless engine behind the widget settings dialog. It owns the draft widget instance
 * and its live preview, every loader (modules / profiles / book-sets / annotations / reading-plans),
 * the preference callbacks, the appearance preview and the chapter label ([chapterLabel]), and the
 * confirm / cancel persistence.
 *
 * Hosts talk to it through the shared data classes ([WidgetSettingsState] /
 * [WidgetSettingsUiEvent] / [WidgetSettingsUiCommand]).
 */
class WidgetSettingsViewModel internal constructor(
    private val deviceAppStateRepository: DeviceAppStateRepository,
    private val profileSettingsWriter: ProfileSettingsWriter,
    private val profileRepository: ProfileRepository,
    private val activeProfileRepository: ActiveProfileRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    internal val annotationCollectionRepository: AnnotationCollectionRepository,
    private val readingPlanRepository: ReadingPlanRepository,
    internal val randomVerseModuleAccess: RandomVerseModuleAccess,
    private val snapshotProvider: WidgetSnapshotProvider,
    private val widgetRefresher: WidgetRefresher,
    private val systemLocaleProvider: SystemLocaleProvider,
    private val dispatcherProvider: DispatcherProvider,
    /** The current time as an ISO string, used for saved timestamps. */
    internal val nowIso: () -> String,
) {
    /**
     * SupervisorJob keeps one failing launch from cancelling its siblings or the scope; main is
     * only the default, since every launch here passes the io dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    /**
     * Internal, so the loader classes given this view model can write to it; hosts only see the
     * read-only state.
     */
    internal val stateFlow = MutableStateFlow(WidgetSettingsState())
    val state: StateFlow<WidgetSettingsState> = stateFlow.asStateFlow()

    /**
     * With a buffer, trySend in confirm and cancel does not suspend; receiveAsFlow hands each
     * command to a single collector rather than broadcasting it.
     */
    private val commandsChannel = Channel<WidgetSettingsUiCommand>(Channel.BUFFERED)
    val commands: Flow<WidgetSettingsUiCommand> = commandsChannel.receiveAsFlow()

    /** The widget as it was when the dialog opened (null for a fresh placement) — for cancel. */
    private var originalInstance: WidgetInstance? = null
    /**
     * Set on each open; appearancePreviewFor uses it only in ANNOTATIONS mode and only when it is
     * not blank.
     */
    private var appearanceSampleComment: String = ""
    /** Path of the profile whose preferences the dialog edits; set once the active profile loads. */
    private var activeProfilePath: String = "user/profiles/default.profile.json"
    /**
     * Each loader keeps its job handle so a rerun can cancel the older one and close can cancel
     * them all.
     */
    private var booksJob: Job? = null
    private var chapterLabelJob: Job? = null
    private var collectionsJob: Job? = null
    private var categoriesJob: Job? = null
    private var usageCountsJob: Job? = null
    private var readingPlanJob: Job? = null
    /** The collection whose categories are loaded — the usage-count job computes against it. */
    internal var loadedCollection: AnnotationCollection? = null

    /**
     * Draft edits go through updateInstance; page, picker and book-set flow flags are plain state
     * updates.
     */
    fun onEvent(event: WidgetSettingsUiEvent) {
        when (event) {
            is WidgetSettingsUiEvent.Open -> open(event)
            WidgetSettingsUiEvent.Close -> close()
            WidgetSettingsUiEvent.OpenAppearancePage ->
                stateFlow.update { it.copy(page = WidgetSettingsPage.APPEARANCE) }
            WidgetSettingsUiEvent.NavigateBack ->
                stateFlow.update { it.copy(page = WidgetSettingsPage.MAIN) }
            is WidgetSettingsUiEvent.SetMode ->
                updateInstance { it.copy(mode = event.mode) }
            is WidgetSettingsUiEvent.SetBibleModule ->
                updateInstance(reloadBooks = true) { it.copy(bibleModuleAbbreviation = event.abbreviation) }
            is WidgetSettingsUiEvent.SetBookNameModule ->
                updateInstance { it.copy(bibleModuleAbbreviationForBookNames = event.abbreviation) }
            is WidgetSettingsUiEvent.SetAbbreviateBookNames ->
                updateInstance { it.copy(abbreviateBookNames = event.enabled) }
            is WidgetSettingsUiEvent.SetUpdatesPerDay ->
                updateInstance { it.copy(numberOfUpdatesPerDay = event.count) }
            is WidgetSettingsUiEvent.SetProfileOnTap ->
                updateInstance { it.copy(profilePathToActivateOnTap = event.path) }
            is WidgetSettingsUiEvent.SetRandomVerse ->
                updateInstance { it.copy(randomVerse = event.preferences) }
            is WidgetSettingsUiEvent.OpenBookSetFlow ->
                stateFlow.update { it.copy(bookSetFlowStart = event.start) }
            // A null start hides the book-set flow.
            WidgetSettingsUiEvent.CloseBookSetFlow ->
                stateFlow.update { it.copy(bookSetFlowStart = null) }
            is WidgetSettingsUiEvent.BookSetApplied -> bookSetApplied(event.selection, event.customBookSets)
            is WidgetSettingsUiEvent.BookSetProfilePrefsChanged -> updateProfilePrefs(event.profilePrefs)
            // Opens at the stored chapter, converted to the current module's numbering.
            WidgetSettingsUiEvent.OpenChapterPicker -> openChapterPicker()
            WidgetSettingsUiEvent.DismissChapterPicker ->
                stateFlow.update { it.copy(showChapterPicker = false, chapterPickerReference = null) }
            is WidgetSettingsUiEvent.ChapterPicked -> chapterPicked(event.reference)
            is WidgetSettingsUiEvent.SetAnnotationCollectionId -> setAnnotationCollectionId(event.id)
            is WidgetSettingsUiEvent.SetAnnotationCategoryId ->
                updateInstance { it.copy(annotationCategoryId = event.id) }
            // Counts are loaded only on request, and only once a collection is loaded.
            WidgetSettingsUiEvent.RequestAnnotationCategoryUsageCounts -> requestAnnotationUsageCounts()
            is WidgetSettingsUiEvent.SetAnnotationOrder ->
                updateInstance { it.copy(annotationOrder = event.order) }
            is WidgetSettingsUiEvent.SetReadingPlanAbbreviation ->
                updateInstance { it.copy(readingPlanAbbreviation = event.abbreviation) }
            is WidgetSettingsUiEvent.SetAppearance ->
                updateInstance { it.copy(appearance = event.appearance) }
            WidgetSettingsUiEvent.Confirm -> confirm()
            WidgetSettingsUiEvent.Cancel -> cancel()
        }
    }

    // region Lifecycle

    private fun open(event: WidgetSettingsUiEvent.Open) {
        // Stored before the launch so the preview built inside it already sees the sample comment.
        appearanceSampleComment = event.appearanceSampleComment
        // Set at once so the host shows loading before the io work starts.
        stateFlow.update { it.copy(isLoading = true) }
        scope.launch(dispatcherProvider.io) {
            // Resets page and picker flags that may be left over from an earlier open.
            stateFlow.update {
                it.copy(
                    isLoading = true, isInitialPlacement = event.isInitialPlacement, page = WidgetSettingsPage.MAIN,
                    bookSetFlowStart = null, showChapterPicker = false, chapterPickerReference = null,
                )
            }
            val deviceState = deviceAppStateRepository.ensureDeviceAppState(nowIso())
            val profileLoadResult = activeProfileRepository.loadActiveProfile(nowIso())
            // Later profile saves in persistProfilePrefs target this path.
            activeProfilePath = profileLoadResult.profilePath
            // Sorted so the list and the default module pick see modules in abbreviation order.
            val modules = moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
                .sortedBy { it.abbreviation }
            val profiles = profileRepository.listProfiles()
            // Looks up the stored widget by instance id first, then by Android widget id; null
            // means there is nothing stored.
            val existing = event.instanceId?.let(deviceState.widgets::instance)
                ?: event.androidAppWidgetId?.let(deviceState.widgets::byAndroidAppWidgetId)
            // With no stored widget, a new instance gets a fresh id and keeps the Android widget
            // id.
            var instance = (existing ?: WidgetInstance(
                id = WidgetInstance.newId(), androidAppWidgetId = event.androidAppWidgetId,
            )).normalized()
            // Defaults are filled only for new widgets; stored widgets keep their values, even
            // blank ones.
            if (existing == null) {
                // The default module is picked from the installed modules, using the profile's UI
                // language and its primary Bible module as the preferred choice.
                if (instance.bibleModuleAbbreviation.isBlank()) {
                    val uiLanguage = profileLoadResult.profile.prefs
                        .appLocalizationLanguage(systemLocaleProvider.systemLanguageCode())
                    instance = instance.copy(
                        bibleModuleAbbreviation = DefaultModuleSelector.pickInstalledBibleAbbreviation(
                            modules = modules, uiLanguageCode = uiLanguage,
                            preferredAbbreviation = profileLoadResult.profile.prefs.workspace.primaryBibleModuleAbbreviation,
                        ),
                    )
                }
                // Tapping defaults to the device's active profile, or to the default profile path
                // when that is blank.
                if (instance.profilePathToActivateOnTap == null) {
                    instance = instance.copy(
                        profilePathToActivateOnTap = deviceState.activeProfilePath
                            .ifBlank { "user/profiles/default.profile.json" },
                    )
                }
            }
            // Normalized again because the copies above may have changed fields.
            instance = instance.normalized()
            // Null for a fresh placement; cancel relies on that to decide whether to remove the
            // widget id.
            originalInstance = existing
            val customBookSets = profileLoadResult.profile.prefs.bookSets.customBookSets
            // Later steps use snapshot.instance, because refresh may return an adjusted instance.
            val snapshot = snapshotProvider.refresh(instance, customBookSets)
            val appearancePreview = appearancePreviewFor(snapshot.instance)
            stateFlow.update {
                it.copy(
                    instance = snapshot.instance, snapshot = snapshot.snapshot,
                    appearancePreview = appearancePreview,
                    bibleModules = modules, profiles = profiles, profilePrefs = profileLoadResult.profile.prefs,
                )
            }
            // The loaders get ids from the refreshed instance, not from the pre-refresh draft.
            loadBooks(snapshot.instance.bibleModuleAbbreviation)
            refreshChapterLabel()
            loadAnnotationCollections(snapshot.instance.annotationCollectionId)
            loadAnnotationCategories(snapshot.instance.annotationCollectionId)
            loadReadingPlans(profileLoadResult.profile.prefs)
            // usageCountsJob is not waited on here; it starts only on request.
            listOfNotNull(booksJob, collectionsJob, categoriesJob, readingPlanJob).joinAll()
            // The chapter label settles last, after the book infos are in.
            chapterLabelJob?.join()
            // Loading ends only after all the awaited loaders have finished.
            stateFlow.update { it.copy(isLoading = false) }
        }
    }

    /**
     * Cancels each tracked loader. Launches that are not tracked, such as snapshot rebuilds and
     * saves, are not cancelled here.
     */
    private fun close() {
        booksJob?.cancel()
        chapterLabelJob?.cancel()
        collectionsJob?.cancel()
        categoriesJob?.cancel()
        usageCountsJob?.cancel()
        readingPlanJob?.cancel()
        // Clearing it makes later count requests no-ops until a collection is loaded again.
        loadedCollection = null
    }

    // endregion

    // region Preview + persistence

    /**
     * Applies [transform] to the draft right away, then rebuilds the snapshot and the appearance
     * preview in the background.
     */
    internal fun updateInstance(reloadBooks: Boolean = false, transform: (WidgetInstance) -> WidgetInstance) {
        // The previous draft is kept so applySettings can compare the old and new settings.
        val previous = stateFlow.value.instance
        val next = transform(previous).normalized()
        // The appearance change shows in the preview at once; a null preview stays null until the
        // rebuild below.
        stateFlow.update {
            it.copy(
                instance = next,
                appearancePreview = it.appearancePreview?.copy(appearance = next.appearance),
            )
        }
        // Books are reloaded right away, before the snapshot rebuild finishes.
        if (reloadBooks) {
            loadBooks(next.bibleModuleAbbreviation)
        }
        scope.launch(dispatcherProvider.io) {
            // Book sets are read from state when this runs, so a newer book-set change is
            // included.
            val result = snapshotProvider.applySettings(
                previous, next, stateFlow.value.profilePrefs.bookSets.customBookSets,
            )
            val appearancePreview = appearancePreviewFor(result.instance)
            stateFlow.update {
                // A result for an older draft that finishes late must not revert a newer change.
                if (it.instance != next) return@update it
                it.copy(
                    instance = result.instance,
                    snapshot = result.snapshot ?: it.snapshot,
                    appearancePreview = appearancePreview,
                )
            }
            // Runs even when the result was discarded; the label then reflects the newer draft
            // already in state.
            refreshChapterLabel()
        }
    }

    // endregion

    // region Book-set + profile preferences

    private fun bookSetApplied(selection: BookSetSelection, customBookSets: List<CustomBookSet>) {
        // Starts from the prefs in state so other preference changes are kept; only the custom
        // book sets are replaced.
        val updatedPrefs = stateFlow.value.profilePrefs.copy(
            bookSets = stateFlow.value.profilePrefs.bookSets.copy(customBookSets = customBookSets),
        )
        stateFlow.update { it.copy(profilePrefs = updatedPrefs, bookSetFlowStart = null) }
        // The prefs are saved before the draft update so the snapshot rebuild reads the new book
        // sets from state.
        persistProfilePrefs(updatedPrefs)
        // Auto-select the book-set in RandomVerse preferences.
        updateInstance { instance ->
            instance.copy(
                randomVerse = instance.randomVerse.copy(bookSet = selection),
            )
        }
    }

    private fun updateProfilePrefs(profilePrefs: ProfilePrefs) {
        stateFlow.update { it.copy(profilePrefs = profilePrefs) }
        // State changes first; the save runs in the background.
        persistProfilePrefs(profilePrefs)
    }

    /** The dialog targets the active profile; the save is fire-and-forget. */
    private fun persistProfilePrefs(profilePrefs: ProfilePrefs) {
        scope.launch(dispatcherProvider.io) {
            // Reloads the profile so only prefs and updatedAt are replaced. If the load result is
            // not Loaded, nothing is saved and no error reaches the state.
            val result = profileRepository.loadProfile(activeProfilePath)
            if (result is SettingsLoadResult.Loaded) {
                val profile = result.value.copy(prefs = profilePrefs, updatedAt = nowIso())
                // A deferred save; unlike persistDeviceAppState, nothing waits on pending writes.
                profileSettingsWriter.saveProfile(activeProfilePath, profile, SettingsSaveUrgency.DEFERRED)
            }
        }
    }

    // endregion

    // region Random-verse chapter picker

    private fun openChapterPicker() {
        val instance = stateFlow.value.instance
        val preferences = instance.randomVerse
        // Stored numbers may use the other numbering, so they are converted to the current
        // module's numbering before being shown.
        val start = randomVerseModuleAccess.storedChapterToCurrent(
            moduleAbbreviation = instance.bibleModuleAbbreviation,
            bookNumber = preferences.singleChapterBookNumber,
            chapterNumber = preferences.singleChapterChapterNumber,
            russianNumbering = preferences.singleChapterRussianNumbering,
        )
        stateFlow.update {
            // The picker chooses only a chapter, so the verse is fixed at 1.
            it.copy(showChapterPicker = true, chapterPickerReference = start.copy(verseNumber = 1))
        }
    }

    private fun chapterPicked(reference: BibleReference) {
        val moduleAbbreviation = stateFlow.value.instance.bibleModuleAbbreviation
        // Records which numbering the picked numbers use, so storedChapterToCurrent can convert
        // them later if the module changes.
        val usesRussianNumbering = randomVerseModuleAccess.isCurrentVersificationRussian(moduleAbbreviation)
        updateInstance { instance ->
            instance.copy(
                randomVerse = instance.randomVerse.copy(
                    singleChapterBookNumber = reference.bookNumber,
                    singleChapterChapterNumber = reference.chapterNumber,
                    singleChapterRussianNumbering = usesRussianNumbering,
                ),
            )
        }
        // The picker closes straight away; the snapshot rebuild runs in the background.
        stateFlow.update { it.copy(showChapterPicker = false, chapterPickerReference = null) }
    }

    // endregion

    // region Loaders

    private fun loadBooks(moduleAbbreviation: String) {
        // Cancelling first keeps a slower earlier module's books from overwriting the newer one's.
        booksJob?.cancel()
        booksJob = scope.launch(dispatcherProvider.io) {
            // Fills the book infos (empty on failure) and refreshes the chapter label.
            LoadBookInfos(moduleAbbreviation, this@WidgetSettingsViewModel).run()
        }
    }

    /**
     * Fills [WidgetSettingsState.chapterLabel] for the single-chapter scope with the book's
     * abbreviation and the chapter number; the book number stands in until [loadBooks] has filled
     * the book infos.
     */
    internal fun refreshChapterLabel() {
        chapterLabelJob?.cancel()
        // State is read when the job runs, not when it is called. Example: stored book 3, chapter
        // 7, with no book infos yet gives "3 7"; once infos list book 3 with abbreviation "Ab", it
        // gives "Ab 7".
        chapterLabelJob = scope.launch(dispatcherProvider.io) {
            val current = stateFlow.value
            val instance = current.instance
            val preferences = instance.randomVerse
            val stored = randomVerseModuleAccess.storedChapterToCurrent(
                moduleAbbreviation = instance.bibleModuleAbbreviation,
                bookNumber = preferences.singleChapterBookNumber,
                chapterNumber = preferences.singleChapterChapterNumber,
                russianNumbering = preferences.singleChapterRussianNumbering,
            )
            val bookName = current.bookInfos
                .firstOrNull { it.bookNumber == stored.bookNumber }
                ?.abbreviation.orEmpty().ifBlank { stored.bookNumber.toString() }
            stateFlow.update { it.copy(chapterLabel = "$bookName ${stored.chapterNumber}") }
        }
    }

    /** Switching the notebook clears the category. */
    private fun setAnnotationCollectionId(collectionId: String) {
        // Example: "  " or "" becomes "bookmarks"; " notes " becomes "notes".
        val storedId = collectionId.trim().ifEmpty { "bookmarks" }
        updateInstance { instance ->
            instance.copy(annotationCollectionId = storedId, annotationCategoryId = "")
        }
        // Categories must be reloaded for the new collection, and the cleared category id matches
        // none of them yet.
        loadAnnotationCategories(storedId)
    }

    private fun loadAnnotationCollections(selectedCollectionId: String) {
        collectionsJob?.cancel()
        collectionsJob = scope.launch(dispatcherProvider.io) {
            LoadAnnotationCollections(selectedCollectionId, this@WidgetSettingsViewModel).run()
        }
    }

    /**
     * Cancels both jobs tied to the old collection and clears loadedCollection, so a count request
     * made in the meantime does nothing.
     */
    private fun loadAnnotationCategories(collectionId: String) {
        categoriesJob?.cancel()
        usageCountsJob?.cancel()
        loadedCollection = null
        categoriesJob = scope.launch(dispatcherProvider.io) {
            // Counts of the previous collection no longer apply.
            stateFlow.update { it.copy(annotationCountByCategoryId = null) }
            LoadAnnotationCategories(collectionId, this@WidgetSettingsViewModel).run()
        }
    }

    private fun requestAnnotationUsageCounts() {
        val collection = loadedCollection ?: return
        usageCountsJob?.cancel()
        // Cleared first so the old counts are not shown while the new ones are computed.
        stateFlow.update { it.copy(annotationCountByCategoryId = null) }
        usageCountsJob = scope.launch(dispatcherProvider.io) {
            val counts = collection.annotationCountsByCategoryId()
            // Only publish if it is still the collection the user is looking at.
            if (loadedCollection?.id == collection.id) {
                stateFlow.update { it.copy(annotationCountByCategoryId = counts) }
            }
        }
    }

    /**
     * Maps a stored category id or name to a category id; "" means no category. Example: " Prayer
     * " with a category whose id is "c1" and name is "prayer" gives "c1"; "all", blank or no match
     * gives "".
     */
    internal fun resolveStoredCategoryId(storedCategoryId: String, categories: List<AnnotationCategory>): String {
        val normalized = storedCategoryId.trim()
        if (normalized.isEmpty() || normalized == "all") return ""
        return categories.firstOrNull {
            it.id == normalized || it.name.equals(normalized, ignoreCase = true)
        }?.id.orEmpty()
    }

    /**
     * Cancels any earlier listing so only the latest one fills readingPlans.
     */
    private fun loadReadingPlans(profilePrefs: ProfilePrefs) {
        readingPlanJob?.cancel()
        readingPlanJob = scope.launch(dispatcherProvider.io) {
            // A failed listing shows no plans; the list is ordered by abbreviation, ignoring case.
            val uiLanguage = profilePrefs.appLocalizationLanguage(systemLocaleProvider.systemLanguageCode())
            val plans = runCatching { readingPlanRepository.listInstalledPlans(uiLanguage) }
                .getOrDefault(listOf())
                .sortedWith(ReadingPlanAbbreviationComparator(String.CASE_INSENSITIVE_ORDER))
            stateFlow.update { it.copy(readingPlans = plans) }
        }
    }

    /**
     * Passes the sample comment only in ANNOTATIONS mode and only when it is not blank; otherwise
     * null.
     */
    private suspend fun appearancePreviewFor(instance: WidgetInstance): WidgetSnapshot? {
        val comment = appearanceSampleComment.takeIf {
            instance.mode == WidgetMode.ANNOTATIONS && it.isNotBlank()
        }
        return snapshotProvider.appearancePreview(instance, sampleComment = comment)
    }

    // endregion

    // region Confirm / cancel

    private fun confirm() {
        // Reads the draft when the job runs, so edits made just before Confirm are included.
        scope.launch(dispatcherProvider.io) {
            val instance = stateFlow.value.instance.normalized()
            val device = deviceAppStateRepository.ensureDeviceAppState(nowIso())
            // withUpserted replaces or adds the draft in the freshly loaded device state, so other
            // widgets' entries are kept.
            val updatedState = device.copy(
                updatedAt = nowIso(),
                widgets = device.widgets.withUpserted(instance),
            )
            persistDeviceAppState(updatedState, SettingsSaveUrgency.IMMEDIATE)
            // Runs only after persistDeviceAppState has awaited pending writes.
            widgetRefresher.refresh(instance.id)
            // trySend on the buffered channel does not suspend, and its result is not checked.
            commandsChannel.trySend(WidgetSettingsUiCommand.DismissOk)
        }
    }

    /**
     * If this dialog was opened for a brand-new placement with no stored widget behind it, cancelling
     * drops that widget id from the device state before dismissing.
     */
    private fun cancel() {
        scope.launch(dispatcherProvider.io) {
            val androidId = stateFlow.value.instance.androidAppWidgetId
            // Removes the widget only for a first placement with no stored widget behind it and a
            // known Android widget id; in every other case it just dismisses.
            if (stateFlow.value.isInitialPlacement && originalInstance == null && androidId != null) {
                val device = deviceAppStateRepository.ensureDeviceAppState(nowIso())
                persistDeviceAppState(
                    device.copy(
                        updatedAt = nowIso(),
                        widgets = device.widgets.withoutAndroidAppWidgetId(androidId),
                    ),
                    SettingsSaveUrgency.IMMEDIATE,
                )
            }
            // Sent after any removal save has completed.
            commandsChannel.trySend(WidgetSettingsUiCommand.DismissCancel)
        }
    }

    /**
     * Device state always goes to one fixed path. IMMEDIATE also waits for all pending writes, so
     * callers can dismiss knowing the data is stored.
     */
    private suspend fun persistDeviceAppState(state: DeviceAppState, urgency: SettingsSaveUrgency) {
        profileSettingsWriter.saveDeviceAppState("device/app.device.json", state, urgency)
        if (urgency == SettingsSaveUrgency.IMMEDIATE) profileSettingsWriter.awaitPending()
    }

    // endregion
}
