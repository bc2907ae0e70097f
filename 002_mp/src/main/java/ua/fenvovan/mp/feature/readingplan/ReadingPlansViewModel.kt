/*
 * Holds the reading plans screen as one ReadingPlansState flow and sends one-shot commands, such
 * as navigation, dismissal and profile updates, through a buffered channel. onEvent is the single
 * entry: it changes state at once and launches repository work on the view model's own scope, with
 * IO moved to the io dispatcher. Open must come first, since it sets the profile, module, language
 * and today's date that everything else reads, and the owner must call clear at the end. Installed
 * plan summaries are cached and reloaded by refreshAll, while refreshViews rebuilds today's
 * sections, the browse rows and any open schedule from that cache. Profile changes are not saved
 * here: each one goes out as an UpdateProfileContent command, and the local copy is updated at
 * once.
 */
package ua.fenvovan.mp.feature.readingplan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.readingplan.ReadingPlanProfileContent
import ua.fenvovan.mp.domain.readingplan.ReadingPlanBibleOutline
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import ua.fenvovan.mp.domain.readingplan.ReadingPlanGenerationStats
import ua.fenvovan.mp.domain.readingplan.ReadingPlanGenerator
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary
import ua.fenvovan.mp.domain.sync.SyncAppliedPathBus
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * State holder of the reading plans screen: today's readings of the active plans, the installed
 * plans with their schedules, the custom plan editor and the reading plan settings.
 */
class ReadingPlansViewModel(
    readingPlanRepository: ReadingPlanRepository,
    private val structureRepository: BibleModuleStructureRepository,
    private val moduleRepository: BibleModuleRepository,
    private val dateTimeFormatter: DateTimeFormatter,
    private val dispatcherProvider: DispatcherProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    syncAppliedPathBus: SyncAppliedPathBus? = null,
    private val versificationCoordinator: VersificationCoordinator? = null,
) {
    internal val repository: ReadingPlanRepository = readingPlanRepository

    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the others; work starts on the
     * main dispatcher, and IO moves over with withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    /**
     * Writable here and from internal code in the module; the screen reads the read-only view
     * below.
     */
    internal val stateFlow = MutableStateFlow(ReadingPlansState())
    val state: StateFlow<ReadingPlansState> = stateFlow.asStateFlow()

    /**
     * Buffered, so commands sent before the screen collects them wait; receiveAsFlow hands each
     * command to one collector only.
     */
    private val commandsChannel = Channel<ReadingPlansUiCommand>(Channel.BUFFERED)
    val commands: Flow<ReadingPlansUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Null until Open; while it is null, preference changes are dropped and default preferences
     * are read.
     */
    internal var profilePrefs: ProfilePrefs? = null
    /**
     * Blank until Open; a blank module skips book-label and versification lookups.
     */
    private var moduleAbbreviation: String = ""
    internal var preferredLanguage: String? = null
    /**
     * A cache of the installed plans. Only refreshInstalledSummaries replaces it, and refreshViews
     * works from it as it stands.
     */
    internal var installedSummaries: List<ReadingPlanSummary> = emptyList()
    /**
     * Maps a book number to the label used in references; a book missing here is shown by its
     * number.
     */
    private var bookAbbreviations: Map<Int, String> = emptyMap()
    /**
     * Null means the profile's custom book sets are used. It is set when a book set is applied in
     * the editor and reset when a new plan is created.
     */
    private var editorCustomBookSets: List<CustomBookSet>? = null
    /**
     * The load started by the last Open. It is cancelled when another Open arrives, so an older
     * load cannot finish after a newer one.
     */
    private var openJob: Job? = null

    // A sync that rewrites reading plan files reloads what the screen shows.
    private val removeAppliedPathsListener: () -> Unit =
        syncAppliedPathBus?.addListener { paths ->
            if (paths.any { it.startsWith(ReadingPlanPaths.READING_PLANS_DIRECTORY) }) {
                // The remover is called in clear; with no bus it is an empty lambda, so clear
                // works either way.
                scope.launch { refreshAll() }
            }
        } ?: {}

    /**
     * The defaults stand in until Open supplies the profile.
     */
    private val readingPlanPrefs: ReadingPlanProfileContent
        get() = profilePrefs?.readingPlan ?: ReadingPlanProfileContent.DEFAULT

    /**
     * Handlers update state synchronously on the caller's thread, and anything touching the
     * repository is launched on scope. Several events return early when no schedule is open or the
     * row index is stale.
     */
    fun onEvent(event: ReadingPlansUiEvent) {
        when (event) {
            is ReadingPlansUiEvent.Open -> open(event)
            is ReadingPlansUiEvent.ProfilePrefsChanged -> profilePrefsChanged(event.content)
            // Reloads the installed plans, then rebuilds every view.
            ReadingPlansUiEvent.RefreshInstalled -> scope.launch { refreshAll() }
            ReadingPlansUiEvent.Close -> send(ReadingPlansUiCommand.Dismiss)
            ReadingPlansUiEvent.NavigateBack -> navigateBack()
            is ReadingPlansUiEvent.DirectionSelected -> selectDirection(event.direction)
            is ReadingPlansUiEvent.ItemSelected -> selectItem(event.item, event.jumpToBeginning)
            is ReadingPlansUiEvent.BrowsePlanClicked -> openSchedule(event.abbreviation)
            is ReadingPlansUiEvent.BrowseActiveToggled -> toggleActive(event.abbreviation, event.active)
            is ReadingPlansUiEvent.BrowsePortionRepeatDaysChanged ->
                setPortionRepeatDays(event.abbreviation, event.days)
            ReadingPlansUiEvent.ConfirmDeactivate -> {
                // Read before the field is cleared, so a confirm arriving after a dismiss does
                // nothing.
                val abbreviation = stateFlow.value.confirmDeactivateAbbreviation
                stateFlow.update { it.copy(confirmDeactivateAbbreviation = null) }
                if (abbreviation != null) setPlanActive(abbreviation, false)
            }
            ReadingPlansUiEvent.DismissDeactivateConfirm ->
                stateFlow.update { it.copy(confirmDeactivateAbbreviation = null) }
            ReadingPlansUiEvent.DownloadMorePlans -> {
                // The overflow menu closes before module management opens.
                stateFlow.update { it.copy(browseOverflowExpanded = false) }
                send(ReadingPlansUiCommand.OpenReadingPlanModuleManagement)
            }
            is ReadingPlansUiEvent.BrowseOverflowExpandedChanged ->
                stateFlow.update { it.copy(browseOverflowExpanded = event.expanded) }
            is ReadingPlansUiEvent.ShowActiveOnlyChanged -> {
                // The toggle shows at once, and the preference goes out as a command.
                stateFlow.update { it.copy(showActiveOnly = event.enabled) }
                updateReadingPlanPrefs { it.copy(showActiveOnly = event.enabled) }
            }
            is ReadingPlansUiEvent.ScheduleStartDateDraftChanged ->
                stateFlow.update { it.copy(scheduleStartDateDraft = event.text) }
            ReadingPlansUiEvent.ApplyScheduleStartDate -> applyScheduleStartDate()
            ReadingPlansUiEvent.ConfirmClearProgressForStartDate -> confirmClearProgressForStartDate()
            ReadingPlansUiEvent.DismissClearProgressForStartDate ->
                stateFlow.update {
                    // Dismissing the clear-progress question drops the pending change and puts the
                    // committed date back in the field.
                    it.copy(
                        confirmClearProgressForStartDate = false,
                        pendingStartDateChange = null,
                        scheduleStartDateDraft = it.scheduleStartDateCommitted,
                    )
                }
            is ReadingPlansUiEvent.ConfirmMarkUntilToday -> {
                // The pending change is read before the question is cleared; markCompleted carries
                // the user's answer into applyStartDate.
                val pending = stateFlow.value.pendingStartDateChange
                stateFlow.update { it.copy(confirmMarkUntilToday = false) }
                if (pending != null) scope.launch { applyStartDate(pending, event.markCompleted) }
            }
            ReadingPlansUiEvent.JumpScheduleToToday ->
                stateFlow.update {
                    // Computed from the rows shown now; null leaves the list where it is.
                    it.copy(scheduleScrollToDayIndex = todayScheduleIndex(it.scheduleDays, it.scheduleShowingProgress))
                }
            is ReadingPlansUiEvent.RequestAlignFirstUnreadToToday ->
                stateFlow.update { it.copy(confirmAlignFirstUnreadAbbreviation = event.abbreviation) }
            ReadingPlansUiEvent.ConfirmAlignFirstUnreadToToday -> {
                val abbreviation = stateFlow.value.confirmAlignFirstUnreadAbbreviation
                // Read before the field is cleared, as for deactivation.
                stateFlow.update { it.copy(confirmAlignFirstUnreadAbbreviation = null) }
                if (abbreviation != null) scope.launch { alignFirstUnreadToToday(abbreviation) }
            }
            ReadingPlansUiEvent.DismissAlignFirstUnreadToToday ->
                stateFlow.update { it.copy(confirmAlignFirstUnreadAbbreviation = null) }
            is ReadingPlansUiEvent.ScheduleDayMenuExpandedChanged ->
                stateFlow.update { it.copy(scheduleDayMenuIndex = event.dayListIndex) }
            // Both the target and the pending flag are cleared, so a later refresh does not scroll
            // again.
            ReadingPlansUiEvent.ScheduleScrollConsumed ->
                stateFlow.update { it.copy(scheduleScrollToDayIndex = null, scheduleScrollToTodayPending = false) }
            is ReadingPlansUiEvent.MarkScheduleDayCompleted -> onScheduleDay(event.dayListIndex) { row, abbreviation ->
                repository.setDayItemsCompleted(abbreviation, row.day, event.completed, defaultStartYear())
            }
            is ReadingPlansUiEvent.MarkScheduleDaySkipped -> onScheduleDay(event.dayListIndex) { row, abbreviation ->
                repository.setDateSkipped(abbreviation, row.day.dateIso, event.skipped, defaultStartYear())
            }
            is ReadingPlansUiEvent.RemoveScheduleDayMark -> {
                val abbreviation = stateFlow.value.scheduleAbbreviation ?: return
                // A closed schedule, or an index past the rows shown, ignores the request; the day
                // menu closes before the work starts.
                val row = stateFlow.value.scheduleDays.getOrNull(event.dayListIndex) ?: return
                stateFlow.update { it.copy(scheduleDayMenuIndex = null) }
                scope.launch { removeScheduleDayMark(row, abbreviation) }
            }
            is ReadingPlansUiEvent.MarkScheduleItemCompleted -> onScheduleDay(event.dayListIndex) { _, abbreviation ->
                repository.setItemCompleted(abbreviation, event.itemId, event.completed, defaultStartYear())
            }
            is ReadingPlansUiEvent.MakeScheduleDayToday -> onScheduleDay(event.dayListIndex) { row, abbreviation ->
                // A skipped row has no plan day to move to today.
                if (!row.day.skipped) {
                    // The row's plan day index is moved to today's date.
                    repository.makeThisToday(abbreviation, row.day.planDayIndex, todayIso(), defaultStartYear())
                }
            }
            is ReadingPlansUiEvent.TrackingChanged -> {
                // Tracking changes what today and the schedules show, so the installed plans and
                // every view are reloaded.
                stateFlow.update { it.copy(trackingReadingPlans = event.enabled) }
                updateReadingPlanPrefs { it.copy(trackingReadingPlans = event.enabled) }
                scope.launch { refreshAll() }
            }
            is ReadingPlansUiEvent.ShowingAdvancingAndLaggingChanged -> {
                stateFlow.update { it.copy(showingAdvancingAndLagging = event.enabled) }
                updateReadingPlanPrefs { it.copy(showingAdvancingAndLagging = event.enabled) }
            }
            is ReadingPlansUiEvent.AutoSelectNextChanged -> {
                stateFlow.update { it.copy(autoSelectNextReadingPlanItem = event.enabled) }
                updateReadingPlanPrefs { it.copy(autoSelectNextReadingPlanItem = event.enabled) }
            }
            is ReadingPlansUiEvent.EditCustomPlan -> {
                // The overflow menu closes before the plan is loaded into the editor.
                stateFlow.update { it.copy(browseOverflowExpanded = false) }
                scope.launch { editCustomPlan(event.abbreviation) }
            }
            is ReadingPlansUiEvent.RequestDeletePlan ->
                stateFlow.update { it.copy(confirmDeleteAbbreviation = event.abbreviation, browseOverflowExpanded = false) }
            ReadingPlansUiEvent.ConfirmDeletePlan -> {
                val abbreviation = stateFlow.value.confirmDeleteAbbreviation
                stateFlow.update { it.copy(confirmDeleteAbbreviation = null) }
                if (abbreviation != null) scope.launch { deletePlan(abbreviation) }
            }
            ReadingPlansUiEvent.DismissDeletePlan ->
                stateFlow.update { it.copy(confirmDeleteAbbreviation = null) }
            is ReadingPlansUiEvent.EditorAbbreviationChanged ->
                updateEditor { it.copy(abbreviation = event.text, validationError = null) }
            is ReadingPlansUiEvent.EditorDescriptionChanged ->
                updateEditor { it.copy(description = event.text, validationError = null) }
            is ReadingPlansUiEvent.EditorDurationChanged -> {
                // Typing a duration marks it as the user's, so later book-set changes no longer
                // replace it with a suggestion; the stats follow each keystroke.
                updateEditor { it.copy(durationDaysText = event.text, durationTouchedByUser = true, validationError = null) }
                scope.launch { refreshEditorStats() }
            }
            is ReadingPlansUiEvent.EditorBreakChaptersChanged -> {
                updateEditor { it.copy(breakChapters = event.enabled) }
                scope.launch { refreshEditorStats() }
            }
            ReadingPlansUiEvent.EditorOpenBookSetSelector ->
                updateEditor { it.copy(bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR) }
            ReadingPlansUiEvent.EditorOpenIndividualBooks ->
                updateEditor { it.copy(bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL) }
            ReadingPlansUiEvent.EditorCloseBookSetFlow ->
                updateEditor { it.copy(bookSetFlowStart = null) }
            is ReadingPlansUiEvent.EditorBookSetApplied -> {
                // The custom book sets from the selection flow are kept for resolving this
                // editor's books. The selection is normalized, and a duration is suggested if the
                // user has not typed one.
                editorCustomBookSets = event.customBookSets
                updateEditor { it.copy(bookSet = event.selection.normalized(), bookSetFlowStart = null, validationError = null) }
                scope.launch { refreshEditorStats(suggestDuration = true) }
            }
            // The first save attempt never overwrites; an existing custom plan under the same name
            // leads to the overwrite question.
            ReadingPlansUiEvent.EditorSave -> scope.launch { saveEditor(overwriteExisting = false) }
            ReadingPlansUiEvent.ConfirmOverwriteCustomPlan -> {
                stateFlow.update { it.copy(confirmOverwriteAbbreviation = null) }
                scope.launch { saveEditor(overwriteExisting = true) }
            }
            ReadingPlansUiEvent.DismissOverwriteCustomPlan ->
                stateFlow.update { it.copy(confirmOverwriteAbbreviation = null) }
            is ReadingPlansUiEvent.SchedulePortionRepeatDaysChanged -> {
                // The schedule page's version uses the open schedule's plan and is ignored when no
                // schedule is open.
                val abbreviation = stateFlow.value.scheduleAbbreviation ?: return
                setPortionRepeatDays(abbreviation, event.days)
            }
        }
    }

    /**
     * The sync listener is removed and the scope cancelled, so coroutines launched later are
     * cancelled at once; state updates that onEvent makes directly still happen.
     */
    fun clear() {
        removeAppliedPathsListener()
        scope.cancel()
    }

    /**
     * Open replaces the whole state, so an editor or schedule left from before is dropped and the
     * loading flag is set.
     */
    private fun open(event: ReadingPlansUiEvent.Open) {
        profilePrefs = event.profilePrefs
        moduleAbbreviation = event.moduleAbbreviation
        preferredLanguage = event.preferredLanguage
        val prefs = event.profilePrefs.readingPlan
        val direction = event.initialDirection
            ?: ReadingPlansDirection.fromLastOpenDirectionKey(prefs.lastOpenDirection)
        // A schedule is restored only together with the browse page.
        val scheduleAbbreviation = prefs.lastOpenScheduleAbbreviation
            ?.takeIf { direction == ReadingPlansDirection.BROWSE && event.initialDirection == null }
        // A schedule is restored only when the page itself came from the profile. With browse and
        // plan X remembered and no initial direction, X reopens; an explicit initial direction of
        // browse shows the bare list.
        stateFlow.value = ReadingPlansState(
            isLoading = true,
            direction = direction,
            todayIso = event.todayIso,
            scheduleAbbreviation = scheduleAbbreviation,
            scheduleRestorePending = scheduleAbbreviation != null,
            trackingReadingPlans = prefs.trackingReadingPlans,
            showingAdvancingAndLagging = prefs.showingAdvancingAndLagging,
            autoSelectNextReadingPlanItem = prefs.autoSelectNextReadingPlanItem,
            showActiveOnly = prefs.showActiveOnly,
        )
        // A previous open load that is still running is cancelled before the new one starts.
        openJob?.cancel()
        openJob = scope.launch {
            openJobs()
            refreshViews()
            // Loading ends, and the restore flag clears, only after the views are rebuilt.
            stateFlow.update { it.copy(isLoading = false, scheduleRestorePending = false) }
        }
    }

    private fun profilePrefsChanged(content: ProfilePrefs) {
        val previous = profilePrefs
        profilePrefs = content
        val prefs = content.readingPlan
        stateFlow.update {
            it.copy(
                trackingReadingPlans = prefs.trackingReadingPlans,
                showingAdvancingAndLagging = prefs.showingAdvancingAndLagging,
                autoSelectNextReadingPlanItem = prefs.autoSelectNextReadingPlanItem,
                showActiveOnly = prefs.showActiveOnly,
            )
        }
        // Active plans and tracking decide what today and the browse list show.
        val before = previous?.readingPlan
        // The views are rebuilt for the first profile seen and whenever the selected plans or
        // tracking change; other changes only copy flags into state. Toggling showActiveOnly, for
        // example, refreshes nothing.
        if (before == null ||
            before.selectedAbbreviations != prefs.selectedAbbreviations ||
            before.trackingReadingPlans != prefs.trackingReadingPlans
        ) {
            scope.launch { refreshViews() }
        }
    }

    private fun navigateBack() {
        val current = stateFlow.value
        // Back closes one layer at a time (the editor, then the schedule, then the chosen page)
        // and only then dismisses the screen.
        when {
            current.editor != null -> {
                // Leaving the editor of an existing plan goes to browse, which reloads the views;
                // leaving a new plan's editor returns to the page choice with direction null.
                // current is the state from before the update, so its editor can still be read.
                stateFlow.update { it.copy(editor = null) }
                // Leaving the editor of an existing plan returns to the plan list.
                if (current.editor.isEditing) selectDirection(ReadingPlansDirection.BROWSE)
                else stateFlow.update { it.copy(direction = null) }
            }
            current.scheduleAbbreviation != null -> {
                // Closing a schedule remembers the browse page without a plan.
                stateFlow.update { it.copy(scheduleAbbreviation = null, scheduleDays = emptyList(), scheduleDayMenuIndex = null) }
                updateReadingPlanPrefs { it.withLastOpenPage(ReadingPlansDirection.BROWSE.lastOpenDirectionKey()) }
            }
            current.direction != null -> {
                // No page is remembered once the page choice shows.
                stateFlow.update { it.copy(direction = null) }
                updateReadingPlanPrefs { it.withLastOpenPage(null) }
            }
            else -> send(ReadingPlansUiCommand.Dismiss)
        }
    }

    private fun selectDirection(direction: ReadingPlansDirection) {
        // Any page change closes the schedule. CREATE opens a blank editor, and every other page
        // drops the editor.
        stateFlow.update {
            it.copy(
                direction = direction,
                scheduleAbbreviation = null,
                scheduleDays = emptyList(),
                editor = if (direction == ReadingPlansDirection.CREATE) ReadingPlansEditorState() else null,
            )
        }
        // The create page is never stored as the last open page.
        if (direction != ReadingPlansDirection.CREATE) {
            updateReadingPlanPrefs { it.withLastOpenPage(direction.lastOpenDirectionKey()) }
        }
        scope.launch {
            if (direction == ReadingPlansDirection.CREATE) {
                // A new plan starts from the profile's custom book sets.
                editorCustomBookSets = null
                openCreateEditor()
            } else {
                refreshViews()
            }
        }
    }

    private fun selectItem(item: ReadingPlanItem, jumpToBeginning: Boolean) {
        scope.launch {
            // The item is turned into the module's versification before the reference is built.
            val shown = itemInModuleVersification(item)
            // A start verse of 0 becomes 1, so an item starting at the beginning of a chapter
            // points at its first verse.
            val reference = BibleReference(
                bookNumber = shown.bookNumber,
                chapterNumber = shown.startChapter,
                verseNumber = shown.startVerse.coerceAtLeast(1),
                moduleAbbreviation = moduleAbbreviation,
            )
            // Sent straight to the channel, since this already runs on scope.
            commandsChannel.send(ReadingPlansUiCommand.NavigateToItem(reference, item, jumpToBeginning))
        }
    }

    private fun openSchedule(abbreviation: String) {
        // The rows are emptied and a scroll to today is requested; refreshSchedule fills in both
        // when its load finishes.
        stateFlow.update {
            it.copy(
                scheduleAbbreviation = abbreviation,
                scheduleDays = emptyList(),
                scheduleDayMenuIndex = null,
                scheduleScrollToTodayPending = true,
            )
        }
        // The browse page is remembered together with this plan, so the next Open without a
        // direction reopens it.
        updateReadingPlanPrefs { it.withLastOpenPage(ReadingPlansDirection.BROWSE.lastOpenDirectionKey(), abbreviation) }
        scope.launch { refreshSchedule(abbreviation) }
    }

    private fun toggleActive(abbreviation: String, active: Boolean) {
        if (active) {
            // Activating needs no confirmation and applies at once.
            setPlanActive(abbreviation, true)
        } else {
            // Deactivation is confirmed first.
            stateFlow.update { it.copy(confirmDeactivateAbbreviation = abbreviation) }
        }
    }

    private fun setPlanActive(abbreviation: String, active: Boolean) {
        // updateReadingPlanPrefs changes the local copy synchronously, so the refresh launched
        // next already sees the new selection. Without a profile the change is dropped, and the
        // refresh shows the old selection.
        updateReadingPlanPrefs { it.withPlanActive(abbreviation, active) }
        scope.launch { refreshViews() }
    }

    private fun setPortionRepeatDays(abbreviation: String, days: Int) {
        scope.launch {
            // A failed save is ignored, and the views are rebuilt either way.
            runCatching { repository.setPortionRepeatDays(abbreviation, days, defaultStartYear()) }
            refreshViews()
        }
    }

    private fun applyScheduleStartDate() {
        val current = stateFlow.value
        val abbreviation = current.scheduleAbbreviation ?: return
        // The draft is trimmed before it is checked.
        val draft = current.scheduleStartDateDraft.trim()
        // An invalid or unchanged date restores the committed one.
        if (!IsoCalendarDates.isValid(draft) || draft == current.scheduleStartDateCommitted) {
            // An invalid or unchanged draft ends here, with the committed date back in the field.
            stateFlow.update { it.copy(scheduleStartDateDraft = it.scheduleStartDateCommitted) }
            return
        }
        // A start date applied from the schedule scrolls back to today afterwards.
        val pending = PendingScheduleStartDateChange(abbreviation, draft, scrollToTodayAfter = true)
        scope.launch {
            // A progress load that fails counts as no progress, so the change goes on without
            // asking.
            val progress = runCatching { repository.loadProgress(abbreviation, defaultStartYear()) }.getOrNull()
            if (progress != null && progress.completedItemIds.isNotEmpty()) {
                // When items are already completed, the user is first asked whether to clear them.
                stateFlow.update { it.copy(pendingStartDateChange = pending, confirmClearProgressForStartDate = true) }
            } else {
                continueStartDateChange(pending)
            }
        }
    }

    private fun confirmClearProgressForStartDate() {
        val pending = stateFlow.value.pendingStartDateChange ?: return
        stateFlow.update { it.copy(confirmClearProgressForStartDate = false) }
        scope.launch {
            runCatching {
                // Only the completed item ids are emptied, and the rest of the progress is kept. A
                // failure here is ignored, and the change continues.
                val progress = repository.loadProgress(pending.abbreviation, defaultStartYear())
                repository.saveProgress(pending.abbreviation, progress.copy(completedItemIds = emptySet()))
            }
            continueStartDateChange(pending)
        }
    }

    // With tracking, a start date in the past asks whether the days before today count as read.
    private suspend fun continueStartDateChange(pending: PendingScheduleStartDateChange) {
        // The question comes only with tracking and a start date before today; a start a week ago,
        // for example, offers to mark that week's days as read. Otherwise the date applies with
        // nothing marked.
        if (isTrackingApplicable(pending.abbreviation) &&
            IsoCalendarDates.compare(pending.startDateIso, todayIso()) < 0
        ) {
            stateFlow.update { it.copy(pendingStartDateChange = pending, confirmMarkUntilToday = true) }
        } else {
            applyStartDate(pending, markCompletedUntilToday = false)
        }
    }

    private suspend fun applyStartDate(pending: PendingScheduleStartDateChange, markCompletedUntilToday: Boolean) {
        // A failed save is ignored; the pending change is cleared and the views are reloaded
        // regardless.
        runCatching {
            repository.setStartDate(
                abbreviation = pending.abbreviation,
                startDateIso = pending.startDateIso,
                markCompletedUntilToday = markCompletedUntilToday,
                todayIso = todayIso(),
                trackingApplicable = isTrackingApplicable(pending.abbreviation),
                defaultStartYear = defaultStartYear(),
            )
        }
        stateFlow.update {
            // The scroll flag is carried by the pending change, so the schedule refresh below
            // scrolls to today when it asks.
            it.copy(pendingStartDateChange = null, scheduleScrollToTodayPending = pending.scrollToTodayAfter)
        }
        // Only the schedule and today's sections are rebuilt; the browse rows keep their earlier
        // start date until the next refreshViews.
        refreshSchedule(pending.abbreviation)
        refreshTodayIfNeeded()
    }

    private suspend fun alignFirstUnreadToToday(abbreviation: String) {
        runCatching {
            val progress = repository.loadProgress(abbreviation, defaultStartYear())
            // The schedule is generated with the same tracking rule the screen uses, so the first
            // unread day is the one the screen shows.
            val days = repository.generateSchedule(abbreviation, progress, isTrackingApplicable(abbreviation))
            // When every day is read, the start date stays as it is, though the views still
            // refresh.
            val firstUnread = ReadingPlanSchedule.firstDayWithIncompleteItems(days) ?: return@runCatching
            val daysDiff = ReadingPlanSchedule.daysDiffFromToday(firstUnread.dateIso, todayIso())
            // The start date moves by the first unread day's distance from today, so that day
            // lands on today.
            repository.setStartDate(
                abbreviation = abbreviation,
                startDateIso = ReadingPlanSchedule.startDateIsoAfterAligningShownDayToToday(progress.startDateIso, daysDiff),
                markCompletedUntilToday = false,
                todayIso = todayIso(),
                trackingApplicable = isTrackingApplicable(abbreviation),
                defaultStartYear = defaultStartYear(),
            )
        }
        refreshViews()
    }

    private fun onScheduleDay(
        dayListIndex: Int,
        action: suspend (ReadingPlansScheduleDayRow, String) -> Unit,
    ) {
        // No open schedule, or a stale index, ends the call here.
        val abbreviation = stateFlow.value.scheduleAbbreviation ?: return
        val row = stateFlow.value.scheduleDays.getOrNull(dayListIndex) ?: return
        stateFlow.update { it.copy(scheduleDayMenuIndex = null) }
        scope.launch {
            // A failed action is swallowed. The schedule and today's sections are reloaded either
            // way; the browse rows are not.
            runCatching { action(row, abbreviation) }
            refreshSchedule(abbreviation)
            refreshTodayIfNeeded()
        }
    }

    private suspend fun deletePlan(abbreviation: String) {
        // A failure counts as not deleted, and then nothing else changes.
        val deleted = runCatching { repository.deletePlan(abbreviation) }.getOrDefault(false)
        if (!deleted) return
        // The deleted plan is also dropped from the active plans.
        updateReadingPlanPrefs { it.withPlanActive(abbreviation, false) }
        // Compared ignoring case, like the summary lookup in refreshSchedule.
        if (stateFlow.value.scheduleAbbreviation.equals(abbreviation, ignoreCase = true)) {
            stateFlow.update { it.copy(scheduleAbbreviation = null, scheduleDays = emptyList()) }
        }
        refreshAll()
    }

    private suspend fun refreshAll() {
        // Summaries come first, since every view is built from them.
        refreshInstalledSummaries()
        refreshViews()
    }

    private suspend fun refreshViews() {
        // Builds today's sections, then the browse rows, then the open schedule if there is one;
        // each reads installedSummaries as the last refreshInstalledSummaries left it.
        refreshTodayIfNeeded()
        refreshBrowseRows()
        stateFlow.value.scheduleAbbreviation?.let { refreshSchedule(it) }
    }

    internal suspend fun loadBookAbbreviations() {
        val module = moduleAbbreviation
        // With no module, the earlier labels are kept.
        if (module.isBlank()) return
        val descriptors = runCatching {
            withContext(dispatcherProvider.io) { structureRepository.listBookDescriptors(module) }
        }.getOrDefault(emptyList())
        val overlaid = bookAbbreviationResolver?.overlayDescriptors(module, descriptors) ?: descriptors
        // A blank abbreviation falls back to the book title; a failed load leaves an empty map, so
        // references show book numbers.
        bookAbbreviations = overlaid.associate { it.bookNumber to it.abbreviation.ifBlank { it.title } }
    }

    internal suspend fun refreshInstalledSummaries() {
        // A failure gives an empty list, so the screen shows no plans rather than an error.
        installedSummaries = runCatching {
            withContext(dispatcherProvider.io) { repository.listInstalledPlans(preferredLanguage) }
        }.getOrDefault(emptyList())
    }

    internal suspend fun refreshTodayIfNeeded() {
        // Only selected plans get a today section.
        val active = installedSummaries.filter { readingPlanPrefs.isPlanSelected(it.abbreviation) }
        // A plan whose section fails to build is left out, and the others still show.
        val sections = active.mapNotNull { summary -> runCatching { refreshTodaySection(summary) }.getOrNull() }
        stateFlow.update { it.copy(todaySections = sections) }
    }

    internal suspend fun todaySection(summary: ReadingPlanSummary): ReadingPlansTodaySection? {
        val abbreviation = summary.abbreviation
        val tracking = isTrackingApplicable(abbreviation)
        // When there is no day to show, the result is null and the plan is dropped from today.
        // Exceptions from these loads are not caught here.
        val day = withContext(dispatcherProvider.io) {
            repository.loadDayToShow(abbreviation, todayIso(), tracking)
        } ?: return null
        val progress = withContext(dispatcherProvider.io) { repository.loadProgress(abbreviation, defaultStartYear()) }
        return ReadingPlansTodaySection(
            abbreviation = abbreviation,
            description = summary.description,
            planDayIndex = day.planDayIndex,
            dateIso = day.dateIso,
            daysDiff = ReadingPlanSchedule.daysDiffFromToday(day.dateIso, todayIso()),
            items = day.items.map { item ->
                ReadingPlansTodayItemRow(
                    item = item,
                    referenceLabel = referenceLabel(item),
                    completed = progress.isItemCompleted(item.itemId()),
                )
            },
        )
    }

    private suspend fun refreshBrowseRows() {
        val rows = installedSummaries.map { summary ->
            val abbreviation = summary.abbreviation
            // Whether the plan is active also decides, in browseProgressFraction, whether its
            // progress is tracked.
            val active = readingPlanPrefs.isPlanSelected(abbreviation)
            // A failed progress load leaves the row with no start date, a fraction of 0 and a
            // repeat of 1 day.
            val progress = runCatching {
                withContext(dispatcherProvider.io) { repository.loadProgress(abbreviation, defaultStartYear()) }
            }.getOrNull()
            val startDateIso = progress?.startDateIso.orEmpty()
            ReadingPlansBrowseRow(
                summary = summary,
                active = active,
                startDateIso = startDateIso,
                startDateLabel = if (startDateIso.isEmpty()) "" else dateTimeFormatter.formatShortDate(startDateIso),
                progressFraction = if (progress == null) 0f else browseProgressFraction(summary, progress, active),
                portionRepeatDays = progress?.normalizedPortionRepeatDays ?: 1,
            )
        }
        stateFlow.update { it.copy(browseRows = rows) }
    }

    private suspend fun browseProgressFraction(
        summary: ReadingPlanSummary,
        progress: ReadingPlanProgress,
        active: Boolean,
    ): Float {
        // Only this plan is passed as selected, and only when it is active, so an inactive plan is
        // never tracked here.
        val tracking = ReadingPlanSchedule.isTrackingApplicable(
            readingPlanPrefs.trackingReadingPlans,
            if (active) listOf(summary.abbreviation) else emptyList(),
            summary.abbreviation,
        )
        // Completed days count only with tracking, and a failed item load counts as none
        // completed.
        val completedDays = if (tracking) {
            val items = runCatching {
                withContext(dispatcherProvider.io) { repository.loadAllItems(summary.abbreviation) }
            }.getOrDefault(emptyList())
            ReadingPlanSchedule.countCompletedPlanDays(
                items,
                progress.completedItemIds,
                summary.durationDays,
                progress.normalizedPortionRepeatDays,
            )
        } else {
            0
        }
        return ReadingPlanSchedule.browseProgressFraction(
            summary.durationDays,
            progress.startDateIso,
            todayIso(),
            tracking,
            completedDays,
        )
    }

    internal suspend fun refreshSchedule(abbreviation: String) {
        // The plan is looked up in the cache first and in the repository otherwise, so a plan not
        // yet in the cache can still open.
        val summary = installedSummaries.firstOrNull { it.abbreviation.equals(abbreviation, ignoreCase = true) }
            ?: runCatching { repository.findPlan(abbreviation, preferredLanguage) }.getOrNull()
        // A plan that cannot be found closes the schedule.
        if (summary == null) {
            stateFlow.update { it.copy(scheduleAbbreviation = null, scheduleDays = emptyList()) }
            return
        }
        val tracking = isTrackingApplicable(abbreviation)
        // Progress and schedule come from one IO block; if either load fails, the rows already
        // shown stay.
        val loaded = runCatching {
            withContext(dispatcherProvider.io) {
                val progress = repository.loadProgress(abbreviation, defaultStartYear())
                progress to repository.generateSchedule(abbreviation, progress, tracking, todayIso())
            }
        }.getOrNull() ?: return
        val (progress, days) = loaded
        val rows = days.map { day ->
            val itemRows = day.items.map { item ->
                ReadingPlansScheduleItemRow(
                    item = item,
                    referenceLabel = referenceLabel(item),
                    completed = progress.isItemCompleted(item.itemId()),
                )
            }
            ReadingPlansScheduleDayRow(
                day = day,
                status = when {
                    // Skipped is checked first. A day counts as completed only when it has items
                    // and all of them are read, so an empty day is INCOMPLETE.
                    day.skipped -> ReadingPlansScheduleDayStatus.SKIPPED
                    itemRows.isNotEmpty() && itemRows.all { it.completed } -> ReadingPlansScheduleDayStatus.COMPLETED
                    else -> ReadingPlansScheduleDayStatus.INCOMPLETE
                },
                dateLabel = dateTimeFormatter.formatShortDate(day.dateIso),
                items = itemRows,
            )
        }
        // As in browseProgressFraction, completed days are counted only with tracking, here from
        // the generated schedule's items.
        val completedDays = if (tracking) {
            ReadingPlanSchedule.countCompletedPlanDays(
                days.flatMap { it.items },
                progress.completedItemIds,
                summary.durationDays,
                progress.normalizedPortionRepeatDays,
            )
        } else {
            0
        }
        stateFlow.update {
            // Rows from another plan's load are dropped.
            if (!it.scheduleAbbreviation.equals(abbreviation, ignoreCase = true)) return@update it
            // The start-date draft is reset to the stored date on every refresh. A scroll target
            // is computed only when one was requested, and the request is consumed here.
            it.copy(
                scheduleDescription = summary.description,
                scheduleStartDateDraft = progress.startDateIso,
                scheduleStartDateCommitted = progress.startDateIso,
                scheduleDays = rows,
                scheduleDurationDays = summary.durationDays,
                scheduleProgressFraction = ReadingPlanSchedule.browseProgressFraction(
                    summary.durationDays,
                    progress.startDateIso,
                    todayIso(),
                    tracking,
                    completedDays,
                ),
                scheduleScrollToDayIndex = if (it.scheduleScrollToTodayPending) todayScheduleIndex(rows, tracking) else it.scheduleScrollToDayIndex,
                scheduleScrollToTodayPending = false,
                schedulePlanActive = readingPlanPrefs.isPlanSelected(abbreviation),
                scheduleIsCustom = summary.isCustom,
                scheduleShowingProgress = tracking,
                schedulePortionRepeatDays = progress.normalizedPortionRepeatDays,
            )
        }
    }

    // With tracking, the first unread day is the one to read today; otherwise the calendar day.
    private fun todayScheduleIndex(rows: List<ReadingPlansScheduleDayRow>, tracking: Boolean): Int? {
        val today = todayIso()
        // With tracking, rows that are completed, completed, then incomplete give index 2; without
        // tracking, the index is that of the row dated today. No match gives null.
        val index = if (tracking) {
            rows.indexOfFirst { !it.day.skipped && it.day.items.isNotEmpty() && it.status != ReadingPlansScheduleDayStatus.COMPLETED }
        } else {
            rows.indexOfFirst { it.day.dateIso == today }
        }
        return index.takeIf { it >= 0 }
    }

    internal suspend fun loadEditorBookInfos() {
        val module = moduleAbbreviation
        // With no module, the editor keeps its book list.
        if (module.isBlank()) return
        val descriptors = runCatching {
            withContext(dispatcherProvider.io) { structureRepository.listBookDescriptors(module) }
        }.getOrDefault(emptyList())
        // The resolver overlays the user's preferred abbreviations on the module's own.
        val infos = BookSetBookInfo.overlayDesiredAbbreviations(
            descriptors.map { BookSetBookInfo(it.bookNumber, it.abbreviation, it.title) },
            module,
            bookAbbreviationResolver,
        )
        updateEditor { it.copy(bookInfos = infos) }
    }

    internal suspend fun refreshEditorStats(suggestDuration: Boolean = false) {
        // Nothing happens when the editor was closed in the meantime.
        val editor = stateFlow.value.editor ?: return
        val outline = editorOutline(editor)
        // A suggestion comes only when asked for and when the user has not typed a duration.
        if (suggestDuration && !editor.durationTouchedByUser) {
            val days = ReadingPlanCustomSettings.suggestedDurationDays(outline.totalChapters)
            updateEditor { it.copy(durationDaysText = days.toString()) }
        }
        // The editor is read again so that the stats use the duration just suggested.
        val current = stateFlow.value.editor ?: return
        val stats = ReadingPlanGenerationStats.compute(outline, current.durationDays, current.breakChapters)
        updateEditor { it.copy(stats = stats) }
    }

    // The outline of the chosen books in the current module.
    private suspend fun editorOutline(editor: ReadingPlansEditorState): ReadingPlanBibleOutline {
        val module = moduleAbbreviation
        // The custom sets from the editor's selection flow take precedence over the profile's.
        val customBookSets = editorCustomBookSets ?: profilePrefs?.bookSets?.customBookSets.orEmpty()
        // The book set turns into book numbers, using the editor's current book where the set
        // needs one.
        val selected = BookSetResolver.resolveBookNumbers(editor.bookSet, customBookSets, editor.currentBookNumber)
        // Any failure gives an empty outline, which saving reports as NO_CHAPTERS.
        return runCatching {
            withContext(dispatcherProvider.io) {
                // Books keep the module's order and are limited to the selection.
                val bookNumbers = structureRepository.listBookDescriptors(module)
                    .map { it.bookNumber }
                    .filter { it in selected }
                // A book with no chapters counts as 0.
                val maxChapters = bookNumbers.associateWith { book ->
                    structureRepository.listChapterNumbers(module, book).maxOrNull() ?: 0
                }
                val maxVerses = HashMap<Pair<Int, Int>, Int>()
                for (book in bookNumbers) {
                    // Every chapter from 1 up to the book's highest gets its highest verse, or 0
                    // when there is none; two books of 50 and 40 chapters take 90 lookups.
                    for (chapter in 1..(maxChapters[book] ?: 0)) {
                        maxVerses[book to chapter] =
                            structureRepository.listVerseNumbers(module, book, chapter).maxOrNull() ?: 0
                    }
                }
                ReadingPlanBibleOutline.fromMaxCounts(bookNumbers, maxChapters) { book, chapter ->
                    maxVerses[book to chapter] ?: 0
                }
            }
        }.getOrDefault(ReadingPlanBibleOutline(emptyList()))
    }

    private suspend fun saveEditor(overwriteExisting: Boolean) {
        val editor = stateFlow.value.editor ?: return
        // A second save while one is running is ignored.
        if (editor.isSaving) return
        val settings = editor.toSettings(russianNumbering = false)
        val abbreviation = settings.abbreviation
        // The checks run in order, and only the first failure shows: with a blank abbreviation and
        // a blank description, the user sees only ABBREVIATION_BLANK. A duration that does not
        // parse counts as 0, below the minimum.
        val error = when {
            abbreviation.isEmpty() -> ReadingPlansEditorValidationError.ABBREVIATION_BLANK
            settings.description.isEmpty() -> ReadingPlansEditorValidationError.DESCRIPTION_BLANK
            !ABBREVIATION_PATTERN.matches(abbreviation) -> ReadingPlansEditorValidationError.ABBREVIATION_INVALID
            (editor.durationDaysText.trim().toIntOrNull() ?: 0) < MIN_DURATION_DAYS ->
                ReadingPlansEditorValidationError.DURATION_TOO_SHORT
            else -> null
        }
        if (error != null) {
            updateEditor { it.copy(validationError = error) }
            return
        }
        // When editing, the plan's own original name does not count as taken.
        val except = editor.originalAbbreviation.takeIf { editor.isEditing }
        // A failing check counts as not taken.
        val taken = runCatching { repository.isAbbreviationTaken(abbreviation, except) }.getOrDefault(false)
        if (taken && !overwriteExisting) {
            // Only a custom plan may be overwritten; a downloaded one keeps its name.
            val existing = runCatching { repository.findPlan(abbreviation, preferredLanguage) }.getOrNull()
            // A downloaded plan under the name, or one that cannot be found, gives
            // ABBREVIATION_TAKEN; only a custom plan can be overwritten, and only after asking.
            if (existing != null && existing.isCustom) {
                stateFlow.update { it.copy(confirmOverwriteAbbreviation = abbreviation) }
            } else {
                updateEditor { it.copy(validationError = ReadingPlansEditorValidationError.ABBREVIATION_TAKEN) }
            }
            return
        }
        // isSaving is set before the slow outline load, so repeated taps are ignored.
        updateEditor { it.copy(isSaving = true, validationError = null) }
        val outline = editorOutline(editor)
        val saveError = when {
            outline.totalChapters == 0 -> ReadingPlansEditorValidationError.NO_CHAPTERS
            // Each day needs at least one verse, so a 30-day plan over 20 verses fails with
            // INSUFFICIENT_VERSES.
            outline.totalVerses < settings.durationDays -> ReadingPlansEditorValidationError.INSUFFICIENT_VERSES
            else -> null
        }
        if (saveError != null) {
            updateEditor { it.copy(isSaving = false, validationError = saveError) }
            return
        }
        val customBookSets = editorCustomBookSets ?: profilePrefs?.bookSets?.customBookSets.orEmpty()
        val saved = runCatching {
            withContext(dispatcherProvider.io) {
                // Items are generated before the repository call, even when an edit ends up
                // keeping the stored ones.
                val items = ReadingPlanGenerator.generate(settings, outline)
                if (editor.isEditing) {
                    // Without baseline settings the items are always regenerated; otherwise they
                    // are regenerated only when the changes require it.
                    val regenerate = editor.baselineSettings?.requiresItemRegeneration(settings) ?: true
                    repository.updateCustomPlan(
                        oldAbbreviation = editor.originalAbbreviation,
                        settings = settings,
                        items = if (regenerate) items else null,
                        regenerateItems = regenerate,
                        customBookSets = customBookSets,
                        overwriteExisting = overwriteExisting,
                    )
                } else {
                    repository.createCustomPlan(settings, items, customBookSets, overwriteExisting)
                }
            }
        }.getOrDefault(false)
        // A save that fails or returns false keeps the editor open with SAVE_FAILED.
        if (!saved) {
            updateEditor { it.copy(isSaving = false, validationError = ReadingPlansEditorValidationError.SAVE_FAILED) }
            return
        }
        // A renamed plan stays active under its new name.
        if (editor.isEditing && !editor.originalAbbreviation.equals(abbreviation, ignoreCase = true) &&
            readingPlanPrefs.isPlanSelected(editor.originalAbbreviation)
        ) {
            // The old name is deactivated and the new one activated in a single profile update.
            updateReadingPlanPrefs {
                it.withPlanActive(editor.originalAbbreviation, false).withPlanActive(abbreviation, true)
            }
        }
        // On success the editor closes to the browse page, the summaries reload so the new plan is
        // found, its schedule opens and the views rebuild.
        stateFlow.update { it.copy(editor = null, direction = ReadingPlansDirection.BROWSE) }
        refreshInstalledSummaries()
        openSchedule(abbreviation)
        refreshViews()
    }

    /**
     * The year of today's date; when today is not a valid ISO date, a fixed year is used.
     */
    internal fun defaultStartYear(): Int =
        todayIso().takeIf(IsoCalendarDates::isValid)?.let(IsoCalendarDates::yearOf) ?: 2026

    /**
     * Today is the date given with the last Open, not read from a clock.
     */
    private fun todayIso(): String = stateFlow.value.todayIso

    /**
     * Whether progress tracking applies to a plan, decided from the tracking switch and the
     * selected plans.
     */
    private fun isTrackingApplicable(abbreviation: String): Boolean =
        ReadingPlanSchedule.isTrackingApplicable(
            readingPlanPrefs.trackingReadingPlans,
            readingPlanPrefs.selectedAbbreviations,
            abbreviation,
        )

    private fun itemInModuleVersification(item: ReadingPlanItem): ReadingPlanItem {
        // Without a coordinator or a module, the item is used as stored.
        val coordinator = versificationCoordinator ?: return item
        if (moduleAbbreviation.isBlank()) return item
        return item.inVersification(
            coordinator.moduleVersificationId(moduleAbbreviation, item.bookNumber),
            coordinator.currentVersification,
        )
    }

    // "Gen 1", "Gen 1-3", "Gen 1:1-10" or "Gen 1:5-2:3".
    private fun referenceLabel(planItem: ReadingPlanItem): String {
        val item = itemInModuleVersification(planItem)
        // A book with no label is shown by its number.
        val book = bookAbbreviations[item.bookNumber] ?: item.bookNumber.toString()
        val endChapter = item.resolvedEndChapter()
        val endVerse = item.resolvedEndVerse()
        // An end verse of 0 runs to the end of the end chapter.
        val wholeChapters = item.endChapter != 0 && item.startVerse <= 1 && item.endVerse == 0
        // An item starting at 5:0 with end chapter 5 and end verse 0 is whole chapters, labelled
        // "Gen 5". From verse 3 with a resolved end of 5:12 the label is "Gen 5:3-12", and a
        // single verse gives "Gen 5:3".
        return when {
            wholeChapters && endChapter == item.startChapter -> "$book ${item.startChapter}"
            wholeChapters -> "$book ${item.startChapter}-$endChapter"
            endChapter == item.startChapter && endVerse == item.startVerse -> "$book ${item.startChapter}:${item.startVerse}"
            endChapter == item.startChapter -> "$book ${item.startChapter}:${item.startVerse}-$endVerse"
            else -> "$book ${item.startChapter}:${item.startVerse}-$endChapter:$endVerse"
        }
    }

    private fun updateEditor(transform: (ReadingPlansEditorState) -> ReadingPlansEditorState) {
        // With no editor open the change is dropped, so stats or book infos arriving after the
        // editor closed are lost.
        stateFlow.update { current -> current.editor?.let { current.copy(editor = transform(it)) } ?: current }
    }

    private fun updateReadingPlanPrefs(transform: (ReadingPlanProfileContent) -> ReadingPlanProfileContent) {
        // Without a profile, nothing is sent.
        val prefs = profilePrefs ?: return
        val next = prefs.copy(readingPlan = transform(prefs.readingPlan))
        // An unchanged profile sends no command.
        if (next == prefs) return
        profilePrefs = next
        send(ReadingPlansUiCommand.UpdateProfileContent(next))
    }

    private fun send(command: ReadingPlansUiCommand) {
        // Launched so that callers which cannot suspend can still send.
        scope.launch { commandsChannel.send(command) }
    }

    private companion object {
        /**
         * A duration below 2 days fails validation.
         */
        const val MIN_DURATION_DAYS = 2

        // The abbreviation names the plan's files, so it keeps to letters, digits, '_' and '-'.
        val ABBREVIATION_PATTERN = Regex("[\\p{L}\\p{N}_-]+")
    }
}
