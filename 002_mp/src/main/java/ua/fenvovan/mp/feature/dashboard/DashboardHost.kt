/*
 * Hosts the dashboard overlay by creating a reading-plans view model, sending it an Open event and
 * then later profile or visibility changes, and passing the commands it emits to the caller's
 * callbacks. Alongside this, it prepares versification for every module that reading places refer
 * to and builds a map from book number to label. From that map it derives the label for each
 * reading place and the memorize preview label. Nothing renders until plans, versification and the
 * preview are loaded, or until a fixed wait passes; once shown, the screen stays shown.
 */
package ua.fenvovan.mp.feature.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.di.ReadingPlansFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.readingplace.ReadingPlacePositionLabel
import ua.fenvovan.mp.feature.readingplan.ReadingPlansDirection
import ua.fenvovan.mp.feature.readingplan.ReadingPlansUiCommand
import ua.fenvovan.mp.feature.readingplan.ReadingPlansUiEvent

/**
 * Upper bound, in milliseconds, on how long the host renders nothing while it waits for the loads
 * to finish.
 */
private const val DashboardReadyWaitMillis = 2_000L

@Composable
fun DashboardHost(
    readingPlansDependencies: ReadingPlansFeatureDependencies,
    memorizeCollectionRepository: MemorizeCollectionRepository,
    versificationCoordinator: VersificationCoordinator,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    moduleAbbreviation: String,
    isTopOverlay: Boolean = true,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onItemSelected: (BibleReference, ReadingPlanItem, Boolean) -> Unit,
    onOpenReadingPlans: () -> Unit,
    onOpenReadingPlaces: () -> Unit,
    onOpenMemorize: () -> Unit,
    onOpenMemorizePreview: () -> Unit,
    onReadingPlaceSelected: (BibleReferenceNative) -> Unit,
    onDashboardArrangementChanged: (DashboardArrangement) -> Unit,
    onDismiss: () -> Unit,
) {
    // One view model per dependencies instance.
    val viewModel = remember(readingPlansDependencies) {
        readingPlansDependencies.viewModel()
    }
    // Its isLoading flag is one of the three conditions in the readiness check below.
    val state by viewModel.state.collectAsState()
    // Recomputed only when the localization language preference changes, and the system language
    // is read again at each such change.
    val preferredLanguageCode = remember(profilePrefs.localizationLanguage) {
        profilePrefs.appLocalizationLanguage(
            readingPlansDependencies.systemLocaleProvider.systemLanguageCode(),
        )
    }
    // Computed once while the host stays in composition; an invalid formatted date falls back to a
    // fixed valid ISO date, so Open always receives a well-formed value.
    val todayCalendarDate = remember {
        readingPlansDependencies.dateTimeFormatter.currentLocalDateIso()
            .takeIf(IsoCalendarDates::isValid)
            ?: IsoCalendarDates.format(year = 2026, month = 1, day = 1)
    }

    // Open is sent again whenever the module, language or date key changes; profilePrefs is not a
    // key, so the value captured at that run is used and later changes go through
    // ProfilePrefsChanged.
    LaunchedEffect(moduleAbbreviation, preferredLanguageCode, todayCalendarDate) {
        viewModel.onEvent(
            ReadingPlansUiEvent.Open(
                profilePrefs = profilePrefs,
                moduleAbbreviation = moduleAbbreviation,
                preferredLanguage = preferredLanguageCode,
                todayIso = todayCalendarDate,
                initialDirection = ReadingPlansDirection.TODAY,
            ),
        )
    }
    // Snapshot of the prefs at first composition, so the first run below does not resend prefs
    // that Open already carried.
    val openedProfilePrefs = remember { profilePrefs }
    LaunchedEffect(profilePrefs) {
        // This is an identity check, not equality, so a new but equal prefs instance still sends
        // the event.
        if (profilePrefs !== openedProfilePrefs) {
            viewModel.onEvent(ReadingPlansUiEvent.ProfilePrefsChanged(profilePrefs))
        }
    }
    // Starting equal to isTopOverlay means the first run never refreshes; only a false-to-true
    // change after that does.
    var wasTopOverlay by remember { mutableStateOf(isTopOverlay) }
    LaunchedEffect(isTopOverlay) {
        if (isTopOverlay && !wasTopOverlay) {
            viewModel.onEvent(ReadingPlansUiEvent.RefreshInstalled)
        }
        wasTopOverlay = isTopOverlay
    }
    LaunchedEffect(viewModel) {
        // Collects for as long as this view model key stays the same;
        // OpenReadingPlanModuleManagement is ignored here, and NavigateToItem always passes true
        // as the third argument.
        viewModel.commands.collect { command ->
            when (command) {
                ReadingPlansUiCommand.Dismiss -> onDismiss()
                ReadingPlansUiCommand.OpenReadingPlanModuleManagement -> Unit
                is ReadingPlansUiCommand.NavigateToItem ->
                    onItemSelected(command.reference, command.item, true)
                is ReadingPlansUiCommand.UpdateProfileContent ->
                    onProfilePrefsChanged(command.content)
            }
        }
    }
    // Keyed on Unit, so clear runs only when the host leaves composition.
    DisposableEffect(Unit) {
        onDispose { viewModel.clear() }
    }
    // Prepares the versification of every module the reading places refer to
    // and loads the current module's book names, so rows show readable book
    // names instead of numbers.
    var bookLabels by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // A counter rather than a flag, so each finished label load changes the value and re-runs
    // whatever is keyed on it; any value above zero means at least one load has completed.
    var versificationReady by remember { mutableIntStateOf(0) }
    val readingPlaceProfile = profilePrefs.readingPlace
    LaunchedEffect(
        moduleAbbreviation,
        readingPlaceProfile.places,
        profilePrefs.bookAbbreviation.activeSetNames,
    ) {
        // For example, places in modules A and B with window module A give [A, B, A]; duplicates
        // are not removed here.
        val moduleAbbreviations = (
            readingPlaceProfile.places.mapNotNull { it.reference?.moduleAbbreviation } + moduleAbbreviation
            )
        versificationCoordinator.ensureModulesPrepared(moduleAbbreviations)
        val loadedLabels = readingPlansDependencies.moduleStructureRepository
            .listBookDescriptors(
                moduleAbbreviation = moduleAbbreviation,
            )
            .associate { descriptor: BiblePositionBookDescriptor ->
                descriptor.bookNumber to descriptor.abbreviation
                    .ifBlank { descriptor.title }
            }
        // When a resolver is present, its overlay for the active abbreviation sets replaces the
        // loaded labels; otherwise the descriptor labels are used as they are.
        bookLabels = readingPlansDependencies.bookAbbreviationResolver
            ?.overlayForModule(
                moduleAbbreviation = moduleAbbreviation,
                bookAbbreviationByNumber = loadedLabels,
                activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
            )
            ?: loadedLabels
        versificationReady += 1
    }

    // The Memorize section shows the default preview passage of the active
    // collection, converted to the current versification. It is only loaded
    // while the dashboard is the top overlay.
    var memorizePreviewLabel by remember { mutableStateOf<String?>(null) }
    var memorizePreviewLoaded by remember { mutableStateOf(false) }
    LaunchedEffect(
        isTopOverlay,
        profilePrefs.memorize.activeCollectionId,
        bookLabels,
        versificationReady,
    ) {
        // When not on top, the previous label is kept and the loaded flag is not set, so readiness
        // then depends on the timeout.
        if (!isTopOverlay) return@LaunchedEffect
        memorizePreviewLabel = memorizePreviewCoordinateLabel(
            repository = memorizeCollectionRepository,
            collectionId = profilePrefs.memorize.activeCollectionId,
            versificationCoordinator = versificationCoordinator,
            bookAbbreviationByNumber = bookLabels,
        )
        // A run before the first label load may build the label from an empty map; because
        // versificationReady is a key, the effect runs again after the load, and only then is the
        // flag set.
        if (versificationReady > 0) {
            memorizePreviewLoaded = true
        }
    }
    // Position label of each reading place, keyed by place id.
    val readingPlaceReferenceLabels = remember(
        readingPlaceProfile,
        moduleAbbreviation,
        bookLabels,
        versificationReady,
    ) {
        // A place whose id repeats keeps its last label; whether the module name is included
        // follows connectedToBibleModules.
        readingPlaceProfile.places.associate { place ->
            place.id to ReadingPlacePositionLabel.format(
                place = place,
                windowModuleAbbreviation = moduleAbbreviation,
                coordinator = versificationCoordinator,
                bookAbbreviationByNumber = bookLabels,
                includeModule = readingPlaceProfile.connectedToBibleModules,
            )
        }
    }

    // The dashboard appears once everything is loaded, or after a fixed wait at most.
    var readyWaitElapsed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(DashboardReadyWaitMillis)
        readyWaitElapsed = true
    }
    // True when the wait has elapsed or when all three loads are done, whichever comes first.
    val ready = readyWaitElapsed || (
        !state.isLoading &&
            versificationReady > 0 &&
            memorizePreviewLoaded
        )

    var shown by remember { mutableStateOf(false) }
    // Latches shown to true, so a later false ready, such as isLoading turning true again, does
    // not hide the screen.
    LaunchedEffect(ready) {
        if (ready) shown = true
    }

    // Returns before composing the screen until ready has held at least once.
    if (!shown && !ready) return

    DashboardScreen(
        hostSize = hostSize,
        arrangement = profilePrefs.workspace.dashboardArrangement,
        readingPlansState = state,
        readingPlaceContent = profilePrefs.readingPlace,
        readingPlaceReferenceLabels = readingPlaceReferenceLabels,
        onArrangementChanged = onDashboardArrangementChanged,
        onReadingPlansEvent = viewModel::onEvent,
        onOpenReadingPlans = onOpenReadingPlans,
        onOpenReadingPlaces = onOpenReadingPlaces,
        onOpenMemorize = onOpenMemorize,
        onOpenMemorizePreview = onOpenMemorizePreview,
        memorizePreviewLabel = memorizePreviewLabel,
        onReadingPlaceSelected = onReadingPlaceSelected,
        onDismiss = onDismiss,
    )
}

/**
 * Coordinate label of the collection's default preview passage, converted
 * from the passage's own versification to the current one, or null when the
 * collection can't be loaded or has no such passage.
 */
private suspend fun memorizePreviewCoordinateLabel(
    repository: MemorizeCollectionRepository,
    collectionId: String,
    versificationCoordinator: VersificationCoordinator,
    bookAbbreviationByNumber: Map<Int, String>,
): String? {
    // Any result other than Loaded yields null.
    val collection = (repository.loadCollection(collectionId) as?
        SettingsLoadResult.Loaded)?.value ?: return null
    // Null either when there is no default passage id or when the collection has no passage for
    // that id.
    val passage = collection.defaultPreviewPassageId()?.let(collection::passage) ?: return null
    // Converts the passage start from its own versification into the current one; a blank module
    // abbreviation is passed as null.
    val current = versificationCoordinator.currentVersification.toCurrent(
        BibleReferenceNative(
            bookNumber = passage.bookNumber,
            chapterNumber = passage.startChapter,
            verseNumber = passage.startVerse,
            moduleAbbreviation = passage.bibleModuleAbbr.ifBlank { null },
            versificationId = passage.versificationId,
        ),
        moduleVersificationId = passage.versificationId,
    )
    // The book label is empty when the converted book number has no entry, and a null converted
    // verse falls back to the passage's own start verse.
    return passage.coordinateLabel(
        bookLabel = bookAbbreviationByNumber[current.bookNumber].orEmpty(),
        displayedStartChapter = current.chapterNumber,
        displayedStartVerse = current.verseNumber ?: passage.startVerse,
    )
}
