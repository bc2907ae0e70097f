/*
 * Drives the dialog for user-defined cross-reference sets: onEvent routes UI events to handlers
 * that replace one immutable snapshot in stateFlow and launch repository work on scope. Addresses
 * are shown in the current versification and converted to the selected set's native versification
 * (moduleVersificationId) before being stored, and back again for display. Mutating paths mostly
 * run in the same order: repository call, RefreshBibleWindows command, reloadListForFrom, then
 * updateControlFlags, because the flags are computed from the reloaded items. Profile changes
 * update the local profilePrefs copy first and are then emitted as UpdateProfileContent commands.
 * Open must come first, since it seeds the request and prefs that every later load reads.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceRangeNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Presenter для окна пользовательских перекрёстных ссылок. Владеет только состоянием окна и доменными вызовами;
 * платформенные side effects (refresh Bible-окон, переходы, обновление профиля) эмитит как
 * [UserDefinedCrossReferencesUiCommand].
 */
class UserDefinedCrossReferencesViewModel(
    internal val crossReferencesRepository: CrossReferencesRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    private val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    /**
     * Single source of truth for the window; every handler changes it through update or a full
     * replacement, and the control flags are recomputed from it rather than stored separately.
     */
    internal val stateFlow = MutableStateFlow(UserDefinedCrossReferencesState())
    val state: StateFlow<UserDefinedCrossReferencesState> = stateFlow.asStateFlow()

    /**
     * Commands are sent from coroutines on scope, so the non-suspending handlers never block when
     * the buffer is full; receiveAsFlow hands each command to only one collector.
     */
    internal val commandsChannel = Channel<UserDefinedCrossReferencesUiCommand>(Channel.BUFFERED)
    val commands: Flow<UserDefinedCrossReferencesUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Локальная копия профильных prefs: засевается при [open] и актуализируется родителем через
     * [UserDefinedCrossReferencesUiEvent.ProfilePrefsChanged]. Нужна, чтобы изменения наборов
     * ([persistCurrentAbbreviation] и др.) можно было отдать в профиль целиком.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
    /**
     * Set by open and cleared by close; openForVerseWindow returns early and
     * resolveCreateVersificationId falls back to the profile default while it is null.
     */
    private var request: UserDefinedCrossReferencesRequest? = null
    /**
     * Versification of the currently selected set, passed to every toNative/toCurrent conversion;
     * it must be updated before reloadListForFrom runs, otherwise the list is looked up with the
     * previous set's numbering.
     */
    private var moduleVersificationId: String? = null

    /**
     * Dispatch runs on the caller's thread; handlers that need the repository launch on scope and
     * report back through stateFlow and commandsChannel.
     */
    fun onEvent(event: UserDefinedCrossReferencesUiEvent) {
        when (event) {
            is UserDefinedCrossReferencesUiEvent.Open -> open(event)
            is UserDefinedCrossReferencesUiEvent.ProfilePrefsChanged -> profilePrefs = event.profilePrefs
            // Close resets the state and request but keeps profilePrefs, so a later Open replaces
            // them anyway.
            UserDefinedCrossReferencesUiEvent.Close -> close()
            is UserDefinedCrossReferencesUiEvent.SelectSet -> selectSet(event.abbreviation)
            is UserDefinedCrossReferencesUiEvent.SelectLinkSide -> selectLinkSide(event.side, event.part)
            is UserDefinedCrossReferencesUiEvent.SetPosition -> setPosition(event.reference)
            is UserDefinedCrossReferencesUiEvent.NavigateLinkPart -> navigateLinkPart(event.side, event.part)
            // The add, delete and list-selection handlers below all end by recomputing the control
            // flags.
            UserDefinedCrossReferencesUiEvent.AddCrossReference -> addCrossReference()
            UserDefinedCrossReferencesUiEvent.DeleteSelectedCrossReference -> deleteSelected()
            is UserDefinedCrossReferencesUiEvent.SelectListItem -> selectListItem(event.index)
            // Requires an open request and a From start; otherwise the event is ignored.
            UserDefinedCrossReferencesUiEvent.OpenForVerseWindow -> openForVerseWindow()
            // Add and edit share one editor state; isNew decides in confirmSetEditor whether a set
            // is created or an existing one is updated.
            UserDefinedCrossReferencesUiEvent.OpenAddSet -> openSetEditor(isAdd = true)
            UserDefinedCrossReferencesUiEvent.OpenEditSet -> openSetEditor(isAdd = false)
            // The confirmation is shown only after the entry count has been read.
            UserDefinedCrossReferencesUiEvent.OpenDeleteSet -> openDeleteSet()
            is UserDefinedCrossReferencesUiEvent.SetEditorAbbreviationChanged ->
                stateFlow.update { current ->
                    current.copy(
                        setEditor = current.setEditor?.copy(abbreviation = event.abbreviation),
                    )
                }
            is UserDefinedCrossReferencesUiEvent.SetEditorDescriptionChanged ->
                stateFlow.update { current ->
                    current.copy(
                        setEditor = current.setEditor?.copy(description = event.description),
                    )
                }
            // Editor field edits above only touch setEditor; nothing reaches the repository until
            // this confirmation.
            UserDefinedCrossReferencesUiEvent.ConfirmSetEditor -> confirmSetEditor()
            // Dismissing discards the editor text; no repository or profile change is made.
            UserDefinedCrossReferencesUiEvent.DismissSetEditor ->
                stateFlow.update { it.copy(setEditor = null) }
            // Deletion happens only after this explicit confirmation; dismissing below merely
            // hides the prompt.
            UserDefinedCrossReferencesUiEvent.ConfirmDeleteSet -> confirmDeleteSet()
            UserDefinedCrossReferencesUiEvent.DismissDeleteSet ->
                stateFlow.update { it.copy(deleteSetConfirm = null) }
        }
    }

    /**
     * After cancellation, any later launch on this scope starts already cancelled, so events sent
     * after dispose no longer reach the repository.
     */
    fun dispose() {
        scope.cancel()
    }

    // region open / close / context load

    private fun open(event: UserDefinedCrossReferencesUiEvent.Open) {
        // Prefs are seeded before the coroutine starts because loadBookAbbreviations reads the
        // active abbreviation set names and refreshSetsAndList reads the stored current set from
        // this copy.
        profilePrefs = event.profilePrefs
        request = event.request
        // The state is rebuilt from scratch: From gets the request's range but is not active,
        // while To is active with its start part chosen, so the next SetPosition fills To.
        stateFlow.value = UserDefinedCrossReferencesState(
            true,
            from = UserDefinedLinkSideState(
                start = event.request.fromStart,
                end = event.request.fromEnd
                    ?.takeIf {
                        // The end is dropped when it equals the start; for example start 3:15 with
                        // end 3:15 gives a single verse, while end 3:16 or 4:1 is kept. Only
                        // chapter and verse are compared.
                        it.chapterNumber != event.request.fromStart.chapterNumber ||
                            it.verseNumber != event.request.fromStart.verseNumber
                    },
                selected = false,
                startSelected = true,
            ),
            to = UserDefinedLinkSideState(selected = true, startSelected = true),
            loading = true,
        )
        // Sequential on purpose: book labels must be in state before refreshSetsAndList builds the
        // list labels; loading stays true until refreshSetsAndList finishes.
        scope.launch {
            loadBookAbbreviations(event.request.bibleModuleAbbreviation)
            refreshSetsAndList()
        }
    }

    /**
     * Restores the default state so a reopened window starts with no stale items, selection or
     * dialogs.
     */
    private fun close() {
        stateFlow.value = UserDefinedCrossReferencesState()
        request = null
        moduleVersificationId = null
    }

    private suspend fun loadBookAbbreviations(bibleModuleAbbreviation: String) {
        // A failing descriptor lookup yields an empty map, after which formatNativeRange labels
        // books by their number.
        val books = runCatching { moduleDataSource.listBookDescriptors(bibleModuleAbbreviation) }
            .getOrDefault(emptyList())
        // Имя книги: shortName, при пустом — title, потом longName. Поверх применяются пользовательские
        // пресеты, если resolver задан.
        val baseNames = books.associate { book ->
            book.bookNumber to book.shortName.ifBlank { book.title.ifBlank { book.longName } }
        }
        // Without a resolver the module's own names are used unchanged.
        val overlaid = bookAbbreviationResolver?.overlayForModule(
            moduleAbbreviation = bibleModuleAbbreviation,
            bookAbbreviationByNumber = baseNames,
            activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
        ) ?: baseNames
        // Only the labels change here; the list is rebuilt later by reloadListForFrom, which reads
        // this map.
        stateFlow.update { it.copy(bookAbbreviationsByNumber = overlaid) }
    }

    /**
     * Загружает список наборов, выбирает действительный текущий (`currentUserDefinedAbbreviation`, если он
     * есть в списке, иначе первый), сохраняя новый выбор в профиль, собирает описания и версификацию текущего
     * набора. Затем перезагружает список ссылок для From.
     */
    internal suspend fun refreshSetsAndList() {
        // Sets are listed first so the stored choice can be checked against them.
        val sets = crossReferencesRepository.listUserDefinedAbbreviations()
        val stored = profilePrefs.crossReference.currentUserDefinedAbbreviation
        // Matching ignores case and surrounding spaces. Example: stored " abc " with sets [ABC, X]
        // resolves to "abc"; stored "zzz" falls back to "ABC"; no sets gives "".
        val resolvedCurrent = stored.trim().takeIf { it.isNotEmpty() && sets.any { set -> set.equals(it, ignoreCase = true) } }
            ?: sets.firstOrNull().orEmpty()
        // Only a real change is persisted: in the first example above "abc" differs from " abc ",
        // so the trimmed value is written back to the profile.
        if (resolvedCurrent.isNotEmpty() && !resolvedCurrent.equals(stored, ignoreCase = true)) {
            persistCurrentAbbreviation(resolvedCurrent)
        }
        // The description language comes from the profile, with the system language code as its
        // input.
        val language = profilePrefs.appLocalizationLanguage(systemLocaleProvider.systemLanguageCode())
        // One readModuleInfo call per set, run one after another; a set without info gets an empty
        // description.
        val descriptions = buildMap {
            sets.forEach { abbreviation ->
                val info = crossReferencesRepository.readModuleInfo(abbreviation, loadDescription = true)
                put(abbreviation, info?.descriptionForLanguage(language).orEmpty())
                // The versification is captured from the same info read, avoiding a second lookup
                // for the current set.
                if (abbreviation.equals(resolvedCurrent, ignoreCase = true)) {
                    moduleVersificationId = info?.versificationId
                }
            }
        }
        // With no sets at all, conversions run without a set versification.
        if (resolvedCurrent.isEmpty()) {
            moduleVersificationId = null
        }
        // This update also ends the loading state started by open.
        stateFlow.update {
            it.copy(
                setAbbreviations = sets,
                setDescriptionsByAbbreviation = descriptions,
                selectedSetAbbreviation = resolvedCurrent,
                selectedSetDescription = descriptions[resolvedCurrent]
                    ?: descriptions.entries.firstOrNull { (a, _) -> a.equals(resolvedCurrent, ignoreCase = true) }?.value.orEmpty(),
                loading = false,
            )
        }
        // The list must be reloaded before the flags, because canAdd and canDeleteSelected are
        // computed from the new items.
        reloadListForFrom()
        updateControlFlags()
    }

    // endregion

    // region set / link / position / list selection

    private fun selectSet(abbreviation: String) {
        // Blank names are ignored, so selecting an empty entry changes nothing.
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return
        // Сохраняем выбор набора в профиль.
        persistCurrentAbbreviation(trimmed)
        scope.launch {
            // versificationId нового набора — для конвертации адресов при перезагрузке списка.
            val info = crossReferencesRepository.readModuleInfo(trimmed, loadDescription = true)
            // Set before reloadListForFrom, which converts the From address with this value.
            moduleVersificationId = info?.versificationId
            val language = profilePrefs.appLocalizationLanguage(systemLocaleProvider.systemLanguageCode())
            val description = info?.descriptionForLanguage(language).orEmpty()
            stateFlow.update {
                it.copy(
                    selectedSetAbbreviation = trimmed,
                    selectedSetDescription = description,
                    setDescriptionsByAbbreviation = it.setDescriptionsByAbbreviation + (trimmed to description),
                    selectedItemIndex = -1,
                )
            }
            reloadListForFrom()
            updateControlFlags()
        }
    }

    /**
     * Exactly one side ends up active; startSelected is true only for the START part, so
     * SetPosition then fills the matching part.
     */
    private fun selectLinkSide(side: UserDefinedLinkSideKind, part: UserDefinedLinkPart) {
        stateFlow.update { current ->
            when (side) {
                UserDefinedLinkSideKind.FROM -> current.copy(
                    from = current.from.copy(selected = true, startSelected = part == UserDefinedLinkPart.START),
                    to = current.to.copy(selected = false),
                )
                UserDefinedLinkSideKind.TO -> current.copy(
                    from = current.from.copy(selected = false),
                    to = current.to.copy(selected = true, startSelected = part == UserDefinedLinkPart.START),
                )
            }
        }
        updateControlFlags()
    }

    /**
     * Кладёт адрес в выбранную часть активной стороны. После назначения From активной становится сторона To
     * (с выбранным началом), а список перезагружается для нового From.
     */
    private fun setPosition(reference: BibleReference) {
        // assigningFrom is read before the update because the update itself switches From off.
        val current = stateFlow.value
        val assigningFrom = current.from.selected
        stateFlow.update { snapshot ->
            if (snapshot.from.selected) {
                // After From is filled, To becomes active with its start chosen, so the user can
                // pick the target next.
                val from = snapshot.from.withAssignedPosition(reference).copy(selected = false)
                snapshot.copy(
                    from = from,
                    to = snapshot.to.copy(selected = true, startSelected = true),
                )
            } else {
                snapshot.copy(to = snapshot.to.withAssignedPosition(reference))
            }
        }
        // Only a new From changes which rows belong in the list; assigning To just needs fresh
        // flags.
        if (assigningFrom) {
            scope.launch {
                reloadListForFrom()
                updateControlFlags()
            }
        }
        // Flags are refreshed at once for the new positions and again after the asynchronous
        // reload.
        updateControlFlags()
    }

    /**
     * Asking for END on a single-verse side falls back to its start; a side with no start sends
     * nothing.
     */
    private fun navigateLinkPart(side: UserDefinedLinkSideKind, part: UserDefinedLinkPart) {
        val state = stateFlow.value
        val source = when (side) {
            UserDefinedLinkSideKind.FROM -> state.from
            UserDefinedLinkSideKind.TO -> state.to
        }
        val target = when (part) {
            UserDefinedLinkPart.START -> source.start
            UserDefinedLinkPart.END -> source.end ?: source.start
        } ?: return
        // Sent from a coroutine because send may suspend and this handler does not.
        scope.launch { commandsChannel.send(UserDefinedCrossReferencesUiCommand.GoToReference(target)) }
    }

    // endregion

    // region add / delete link

    private fun addCrossReference() {
        // All guards use one snapshot: a set, both starts and no identical row already in the list
        // are required.
        val state = stateFlow.value
        val setAbbreviation = state.selectedSetAbbreviation
        val fromStart = state.from.start ?: return
        val toStart = state.to.start ?: return
        // The duplicate check compares native ranges, so two current addresses that convert to the
        // same native range count as the same link.
        if (setAbbreviation.isEmpty() || indexOfMatchingLink(state) >= 0) return
        scope.launch {
            // Ranges are converted to the set's native versification before storing.
            val nativeFrom = toNativeRange(fromStart, state.from.end)
            val nativeTo = toNativeRange(toStart, state.to.end)
            val added = crossReferencesRepository.addCrossReference(setAbbreviation, nativeFrom, nativeTo)
            // A failed add changes neither the state nor the Bible windows.
            if (!added) return@launch
            // Bible-окна перечитывают ссылки, затем список перезагружается и автовыбирается добавленная строка.
            commandsChannel.send(UserDefinedCrossReferencesUiCommand.RefreshBibleWindows)
            reloadListForFrom()
            // The new row is found again by range match; if the reloaded list does not contain it,
            // the selection stays at -1.
            stateFlow.update { it.copy(selectedItemIndex = indexOfMatchingLink(it)) }
            updateControlFlags()
        }
    }

    /**
     * Deletion uses the native ranges stored in the selected row, not the current From/To fields,
     * so it works even after the sides were edited.
     */
    private fun deleteSelected() {
        val state = stateFlow.value
        val index = state.selectedItemIndex
        // Covers both no selection (-1) and an index left over from a shorter list.
        if (index !in state.items.indices) return
        val item = state.items[index]
        val setAbbreviation = state.selectedSetAbbreviation
        if (setAbbreviation.isEmpty()) return
        scope.launch {
            val deleted = crossReferencesRepository.deleteCrossReference(setAbbreviation, item.crossReference.from, item.crossReference.to)
            if (!deleted) return@launch
            commandsChannel.send(UserDefinedCrossReferencesUiCommand.RefreshBibleWindows)
            // Selection is cleared before the reload so the flags never point at a removed row.
            stateFlow.update { it.copy(selectedItemIndex = -1) }
            reloadListForFrom()
            updateControlFlags()
        }
    }

    // endregion

    // region list selection (link-from-list sync) + For verse

    /**
     * Клик по строке списка → заливает обе части ссылки из строки в From/To, сохраняя выбор активной стороны.
     * Клик по уже выбранной строке снимает выбор (-1).
     */
    private fun selectListItem(index: Int) {
        // Out-of-range indexes are ignored.
        val state = stateFlow.value
        if (index !in state.items.indices) return
        val cr = state.items[index].crossReference
        // Row ranges are converted from the set's native versification back to current addresses.
        val from = nativeRangeToLinkSide(cr.from)
        val to = nativeRangeToLinkSide(cr.to)
        // Clicking the selected row again deselects it, but the sides are still refilled from that
        // row.
        val deselect = state.selectedItemIndex == index
        // The active side and part are preserved, so a later SetPosition still targets what the
        // user had chosen.
        stateFlow.update { current ->
            current.copy(
                from = from.copy(selected = current.from.selected, startSelected = current.from.startSelected),
                to = to.copy(selected = current.to.selected, startSelected = current.to.startSelected),
                selectedItemIndex = if (deselect) -1 else index,
            )
        }
        updateControlFlags()
    }

    /**
     * The book label prefers the name loaded for the From book and falls back to the request's
     * abbreviation when none is known; the same value serves as the title.
     */
    private fun openForVerseWindow() {
        val req = request ?: return
        val fromStart = stateFlow.value.from.start ?: return
        val bookAbbreviation = stateFlow.value.bookAbbreviationsByNumber[fromStart.bookNumber].orEmpty()
            .ifBlank { req.bookAbbreviation }
        scope.launch {
            commandsChannel.send(
                UserDefinedCrossReferencesUiCommand.OpenCrossReferencesForVerse(
                    CrossReferencesForVerseRequest(
                        windowId = req.windowId,
                        bibleModuleAbbreviation = req.bibleModuleAbbreviation,
                        bookAbbreviation = bookAbbreviation,
                        bookTitle = bookAbbreviation,
                        reference = fromStart,
                    ),
                ),
            )
        }
    }

    // endregion

    // region set editor / delete set

    private fun openSetEditor(isAdd: Boolean) {
        // Adding starts with empty fields; editing is prefilled with the current set's name and
        // description.
        val state = stateFlow.value
        stateFlow.update {
            it.copy(
                setEditor = UserDefinedSetEditorState(
                    isNew = isAdd,
                    abbreviation = if (isAdd) "" else state.selectedSetAbbreviation,
                    description = if (isAdd) "" else state.selectedSetDescription,
                ),
            )
        }
    }

    /**
     * Nothing happens without a selected set; the entry count is fetched so the confirmation can
     * show it.
     */
    private fun openDeleteSet() {
        val abbreviation = stateFlow.value.selectedSetAbbreviation
        if (abbreviation.isEmpty()) return
        scope.launch {
            val count = crossReferencesRepository.getNumberOfEntries(abbreviation)
            stateFlow.update { it.copy(deleteSetConfirm = UserDefinedDeleteSetConfirm(abbreviation, count)) }
        }
    }

    /**
     * Подтверждение редактора набора: новый набор создаётся (если такого ещё нет), затем сохраняется описание,
     * выбор набора и при переименовании — профильные списки.
     */
    private fun confirmSetEditor() {
        // The editor text is captured now; edits typed after confirming do not reach the
        // coroutine.
        val editor = stateFlow.value.setEditor ?: return
        val newAbbreviation = editor.abbreviation.trim()
        if (newAbbreviation.isEmpty()) return
        scope.launch {
            // Read inside the coroutine, so it reflects the selection at the time the save
            // actually runs.
            val oldAbbreviation = stateFlow.value.selectedSetAbbreviation
            // The membership test is case-sensitive; a new name matching an existing set exactly
            // skips creation and just updates that set's description.
            val addedUniqueNewSet = editor.isNew && newAbbreviation !in stateFlow.value.setAbbreviations
            if (addedUniqueNewSet) {
                // The set is created in the request module's effective versification, or the
                // profile default.
                if (!crossReferencesRepository.addUserDefined(newAbbreviation, versificationId = resolveCreateVersificationId())) {
                    // уже существует / ошибка — модалка остаётся открытой для правки
                    return@launch
                }
                // These run only for a newly created set: the set is added to the shown-in-text
                // list and made current.
                addToShownInBibleText(newAbbreviation)
            }
            // The description is saved for both new and edited sets.
            crossReferencesRepository.setUserDefinedInfo(newAbbreviation, editor.description)
            // The saved name becomes current before any rename, so renameInProfileLists starts
            // from updated prefs.
            persistCurrentAbbreviation(newAbbreviation)
            // Renames are detected ignoring case: changing "abc" to "ABC" is not treated as a
            // rename.
            if (!editor.isNew && !newAbbreviation.equals(oldAbbreviation, ignoreCase = true)) {
                // The repository receives the old and new names of the edited set.
                crossReferencesRepository.setUserDefinedOtherAbbreviationInDebug(oldAbbreviation, newAbbreviation)
                // Profile lists and the current-set entry are switched to the new name.
                renameInProfileLists(oldAbbreviation, newAbbreviation)
            }
            // The editor closes only after every save step above has run.
            stateFlow.update { it.copy(setEditor = null) }
            // Bible windows are refreshed before the dialog's own lists are rebuilt.
            commandsChannel.send(UserDefinedCrossReferencesUiCommand.RefreshBibleWindows)
            // Перечитать наборы, описание, версификацию и список — подхватит сохранённое описание.
            refreshSetsAndList()
        }
    }

    /** Пользователь подтвердил удаление набора. */
    private fun confirmDeleteSet() {
        // The confirmation snapshot names the set to delete, independent of later selection
        // changes.
        val confirm = stateFlow.value.deleteSetConfirm ?: return
        scope.launch {
            // On failure the confirmation stays visible and nothing else changes.
            val removed = crossReferencesRepository.deleteUserDefined(confirm.abbreviation)
            if (!removed) return@launch
            // Profile lists are cleaned before refreshSetsAndList, so the cleared current set
            // makes it fall back to the first remaining set.
            removeFromProfileLists(confirm.abbreviation)
            stateFlow.update { it.copy(deleteSetConfirm = null) }
            commandsChannel.send(UserDefinedCrossReferencesUiCommand.RefreshBibleWindows)
            // Перечитать наборы и текущий выбор, затем список.
            refreshSetsAndList()
        }
    }

    // endregion

    // region list reload

    private suspend fun reloadListForFrom() {
        // The list always describes links starting at From's start in the selected set.
        val state = stateFlow.value
        val setAbbreviation = state.selectedSetAbbreviation
        val fromStart = state.from.start
        // Without a set or a From start the list is emptied rather than left stale.
        if (setAbbreviation.isEmpty() || fromStart == null) {
            stateFlow.update { it.copy(items = emptyList(), selectedItemIndex = -1) }
            return
        }
        // The From start is converted into the set's native numbering before the lookup.
        val nativeFrom = versificationCoordinator.currentVersification.toNative(fromStart, moduleVersificationId)
        val refs = crossReferencesRepository.loadCrossReferencesForVerse(
            setAbbreviation,
            nativeFrom,
            true,
            true,
        )
        // Labels are taken from the latest state, so abbreviations loaded after this call began
        // are still used.
        val bookAbbreviations = stateFlow.value.bookAbbreviationsByNumber
        val items = refs.map { cr ->
            UserDefinedCrossReferenceListItem(
                crossReference = cr,
                targetLabel = formatNativeRange(cr.to, bookAbbreviations),
                sourceLabel = formatNativeRange(cr.from, bookAbbreviations),
            )
        }
        // Selection is always cleared after a reload; callers that need a row reselect it
        // afterwards.
        stateFlow.update { it.copy(items = items, selectedItemIndex = -1) }
    }

    // endregion

    // region control flags

    private fun updateControlFlags() {
        // Flags are derived only from state, so they must be recomputed after every change to
        // sides, items or selection.
        stateFlow.update {
            val hasSet = it.selectedSetAbbreviation.isNotEmpty()
            val hasFrom = it.from.start != null
            val hasTo = it.to.start != null
            // Checked only when both sides have a start, since indexOfMatchingLink returns -1
            // otherwise.
            val isDuplicate = hasFrom && hasTo && indexOfMatchingLink(it) >= 0
            it.copy(
                canAdd = hasSet && hasFrom && hasTo && !isDuplicate,
                canDeleteSelected = it.items.isNotEmpty() && it.selectedItemIndex in it.items.indices,
                canOpenForVerse = hasFrom,
            )
        }
    }

    /**
     * Converts both editor sides to native ranges and returns the first row linking the same
     * ranges, or -1 when a start is missing or no row matches.
     */
    private fun indexOfMatchingLink(state: UserDefinedCrossReferencesState): Int {
        val from = state.from.start ?: return -1
        val to = state.to.start ?: return -1
        val matchFrom = toNativeRangeSync(from, state.from.end)
        val matchTo = toNativeRangeSync(to, state.to.end)
        return state.items.indexOfFirst { it.crossReference.linksSameRangesAs(matchFrom, matchTo) }
    }

    // endregion

    // region native↔current helpers

    /** current→native диапазон в версификации текущего набора. */
    private fun toNativeRange(start: BibleReference, end: BibleReference?): BibleReferenceRangeNative {
        // Both ends are converted separately because versification mapping can shift verse
        // numbers.
        val nativeStart = versificationCoordinator.currentVersification.toNative(start, moduleVersificationId)
        val nativeEnd = end?.let { versificationCoordinator.currentVersification.toNative(it, moduleVersificationId) }
        // A range is kept only within one chapter. Example: start 3:15 with end 3:18 gives
        // verseEnd 18; end 3:15 or no end gives 0; end 4:2 gives 0, storing a single verse.
        val verseEnd = when {
            nativeEnd == null -> 0
            nativeEnd.bookNumber == nativeStart.bookNumber && nativeEnd.chapterNumber == nativeStart.chapterNumber ->
                if (nativeEnd.verseNumber == nativeStart.verseNumber) 0 else nativeEnd.verseNumber
            else -> 0
        }
        // The start is tagged with the set's versification id, which may be null when no set is
        // selected.
        return BibleReferenceRangeNative(
            start = nativeStart.copy(versificationId = moduleVersificationId),
            verseNumberEnd = verseEnd,
        )
    }

    /** Синхронная копия для indexOfMatchingLink (внутри stateFlow.update/вне suspend). */
    private fun toNativeRangeSync(start: BibleReference, end: BibleReference?): BibleReferenceRangeNative =
        toNativeRange(start, end)

    /** native range (From/To строки) → current-адреса начала и конца. */
    private fun nativeRangeToLinkSide(range: BibleReferenceRangeNative): UserDefinedLinkSideState {
        // The reverse of toNativeRange: verseNumberEnd 0, or equal to the start verse, means a
        // single verse and yields no end.
        val start = versificationCoordinator.currentVersification.toCurrent(range.start, moduleVersificationId)
        val end = if (range.verseNumberEnd == 0 || range.verseNumberEnd == range.start.verseNumber) {
            null
        } else {
            // The end is rebuilt from the start's book and chapter with the stored verse, then
            // converted on its own.
            val nativeEnd = range.start.copy(verseNumber = range.verseNumberEnd)
            versificationCoordinator.currentVersification.toCurrent(nativeEnd, moduleVersificationId)
        }
        return UserDefinedLinkSideState(start = start, end = end)
    }

    /** Короткий адрес вида "Gen 3:15" из native range в current-версификации. */
    private fun formatNativeRange(range: BibleReferenceRangeNative, bookAbbreviationsByNumber: Map<Int, String>): String {
        // Example: book 1 labelled "Gen", native 3:15 with verseNumberEnd 18 gives "Gen 3:15-18";
        // with no label it gives "1 3:15-18".
        val start = versificationCoordinator.currentVersification.toCurrent(range.start, moduleVersificationId)
        val end = if (range.verseNumberEnd == 0) null else {
            versificationCoordinator.currentVersification.toCurrent(
                range.start.copy(verseNumber = range.verseNumberEnd),
                moduleVersificationId,
            )
        }
        // A missing or blank book label falls back to the book number.
        val book = bookAbbreviationsByNumber[start.bookNumber].orEmpty().ifBlank { start.bookNumber.toString() }
        val address = "$book ${start.chapterNumber}:${start.verseNumber ?: 0}"
        // A range whose converted end lands on the start verse is shown as a single verse.
        return if (end == null || end.verseNumber == start.verseNumber) {
            address
        } else {
            "$address-${end.verseNumber}"
        }
    }

    /** Версификация, под которую создаётся набор: эффективная версификация модуля запроса; иначе дефолтная профиля. */
    internal fun resolveCreateVersificationId(): String? {
        // Without an open request the profile workspace versification is used; otherwise the
        // request module's effective versification, falling back to the same default.
        val req = request ?: return profilePrefs.workspace.versificationId
        return versificationCoordinator.effectiveVersificationId(req.bibleModuleAbbreviation)
            ?: profilePrefs.workspace.versificationId
    }

    // endregion

    // region profile persistence + Bible-окно propagation (UI-команды)

    /** Сохраняет текущий набор: эмитит [UserDefinedCrossReferencesUiCommand.UpdateProfileContent] и обновляет локальную копию. */
    internal fun persistCurrentAbbreviation(abbreviation: String) {
        // The local copy is replaced synchronously, so code running right after this call, such as
        // refreshSetsAndList, already sees the new current set.
        val updated = profilePrefs.copy(
            crossReference = profilePrefs.crossReference.copy(currentUserDefinedAbbreviation = abbreviation),
        )
        profilePrefs = updated
        // The command is delivered asynchronously; the parent applies it to the real profile.
        scope.launch { commandsChannel.send(UserDefinedCrossReferencesUiCommand.UpdateProfileContent(updated)) }
    }

    /** Добавляет набор в список показываемых в тексте Библии и делает его текущим. */
    internal fun addToShownInBibleText(abbreviation: String) {
        // A set already shown (compared ignoring case) leaves the profile untouched, including the
        // current set.
        val cr = profilePrefs.crossReference
        if (cr.abbreviationsShownInBibleText.any { it.equals(abbreviation, ignoreCase = true) }) return
        val updated = profilePrefs.copy(
            crossReference = cr.copy(
                abbreviationsShownInBibleText = cr.abbreviationsShownInBibleText + abbreviation,
                currentUserDefinedAbbreviation = abbreviation,
            ),
        )
        profilePrefs = updated
        scope.launch { commandsChannel.send(UserDefinedCrossReferencesUiCommand.UpdateProfileContent(updated)) }
    }

    /** Переименование набора в профиле: current + shown + excluded + book-sets-in-text. */
    internal fun renameInProfileLists(oldAbbreviation: String, newAbbreviation: String) {
        val cr = profilePrefs.crossReference
        // Entries equal to the old name ignoring case are replaced with the new spelling; others
        // keep their order.
        fun renamed(list: List<String>) = list.map { if (it.equals(oldAbbreviation, ignoreCase = true)) newAbbreviation else it }
        val updated = profilePrefs.copy(
            crossReference = cr.copy(
                currentUserDefinedAbbreviation = newAbbreviation,
                abbreviationsShownInBibleText = renamed(cr.abbreviationsShownInBibleText),
                abbreviationsExcludedInSeparateWindow = renamed(cr.abbreviationsExcludedInSeparateWindow),
                bookSetsInBibleText = cr.bookSetsInBibleText.mapKeys { (key, _) ->
                    if (key.equals(oldAbbreviation, ignoreCase = true)) newAbbreviation else key
                },
            ),
        )
        // The current set is always the new name after a rename.
        profilePrefs = updated
        scope.launch { commandsChannel.send(UserDefinedCrossReferencesUiCommand.UpdateProfileContent(updated)) }
    }

    /** Убирает набор из обоих списков и book-sets-in-text; сбрасывает current, если это он. */
    private fun removeFromProfileLists(abbreviation: String) {
        val cr = profilePrefs.crossReference
        // Removal ignores case, so every spelling of the deleted name is dropped.
        fun without(list: List<String>) = list.filterNot { it.equals(abbreviation, ignoreCase = true) }
        // The current set becomes empty only when it is the deleted one; otherwise it is kept as
        // is.
        val newCurrent = cr.currentUserDefinedAbbreviation.takeIf { !it.equals(abbreviation, ignoreCase = true) }.orEmpty()
        val updated = profilePrefs.copy(
            crossReference = cr.copy(
                abbreviationsShownInBibleText = without(cr.abbreviationsShownInBibleText),
                abbreviationsExcludedInSeparateWindow = without(cr.abbreviationsExcludedInSeparateWindow),
                bookSetsInBibleText = cr.bookSetsInBibleText.filterKeys { !it.equals(abbreviation, ignoreCase = true) },
                currentUserDefinedAbbreviation = newCurrent,
            ),
        )
        // The updated copy is stored before the command is sent, matching the order used by the
        // other profile helpers.
        profilePrefs = updated
        scope.launch { commandsChannel.send(UserDefinedCrossReferencesUiCommand.UpdateProfileContent(updated)) }
    }

    // endregion
}
