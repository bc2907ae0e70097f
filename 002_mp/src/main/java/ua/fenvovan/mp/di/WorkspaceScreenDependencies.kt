/*
 * Bundles everything the workspace screen needs into one immutable value: a dependency group for
 * each screen feature, plus services shared across features such as the Bible session, favorites
 * session, notification center, TTS session and versification coordinator. The class has no
 * behaviour of its own. A caller builds it once, using named arguments because of the long
 * parameter list, and the screen reads whichever members it needs. Only four parameters have
 * defaults, so every other dependency must be supplied explicitly.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.data.sync.CloudSyncErrorIndicator
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.notification.ActableNotificationCenter
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.feature.bible.introduction.BibleModuleIntroductionLoader
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.dictionary.selection.DictionaryModuleSelectionViewModel
import ua.fenvovan.mp.feature.favorite.FavoriteItemsSession
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFullScreenController
import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation

/**
 * The default arguments are evaluated on each construction, so every instance built without a
 * `moduleHtmlFullScreenController` or `systemExitConfirmation` argument gets its own new object.
 * By contrast, `copy()` reuses the current instance's objects unless you override them. Leaving
 * out `exitApp` installs a lambda that ignores its Boolean, so exit requests do nothing. Leaving
 * out `clipboard` supplies `NoOpClipboard`. `dictionaryModuleSelectionViewModel` is a factory
 * rather than a stored view model, so the screen decides when to obtain one. Lambdas compare by
 * reference, so the generated `equals` treats two instances as equal only if they hold the same
 * function objects.
 */
data class WorkspaceScreenDependencies(
    val appVersion: String,
    val clipboard: Clipboard = NoOpClipboard,
    val bibleSession: BibleSession,
    val moduleHtmlFullScreenController: ModuleHtmlFullScreenController = ModuleHtmlFullScreenController(),
    val bibleWindow: BibleWindowFeatureDependencies,
    val bibleModuleSelection: BibleModuleSelectionDependencies,
    val biblePositionSelection: BiblePositionSelectionFeatureDependencies,
    val moduleManagement: ModuleManagementDependencies,
    val importFeature: ImportFeatureDependencies,
    val exportFeature: ExportFeatureDependencies,
    val troubleshoot: TroubleshootFeatureDependencies,
    val cloudSync: CloudSyncFeatureDependencies,
    val remarksReview: RemarksReviewFeatureDependencies,
    val annotations: AnnotationsFeatureDependencies,
    val readingPlans: ReadingPlansFeatureDependencies,
    val memorize: MemorizeFeatureDependencies,
    val readingPlaces: ReadingPlacesFeatureDependencies,
    val favoriteItems: FavoriteItemsFeatureDependencies,
    val favoriteItemsSession: FavoriteItemsSession,
    val annotationsForVerse: AnnotationsForVerseFeatureDependencies,
    val bibleSearch: BibleSearchFeatureDependencies,
    val workspaceSettings: WorkspaceSettingsFeatureDependencies,
    val versesSharing: VersesSharingFeatureDependencies,
    val workspaceContentScale: WorkspaceContentScaleFeatureDependencies,
    val randomVerse: RandomVerseFeatureDependencies,
    val wordUsageStatistics: WordUsageStatisticsFeatureDependencies,
    val widgetSettings: WidgetSettingsFeatureDependencies,
    val bibleWindowStyleSelection: BibleWindowStyleSelectionFeatureDependencies,
    val versesInDifferentModules: VersesInDifferentModulesFeatureDependencies,
    val crossReferencesForVerse: CrossReferencesForVerseFeatureDependencies,
    val commentaryForVerse: CommentaryForVerseFeatureDependencies,
    val commentaryWindow: CommentaryWindowFeatureDependencies,
    val dictionaryWindow: DictionaryWindowFeatureDependencies,
    val noteWindow: NoteWindowFeatureDependencies,
    val notesSelect: NotesSelectFeatureDependencies,
    val notesSearch: NotesSearchFeatureDependencies,
    val strongNumberUsage: StrongNumberUsageFeatureDependencies,
    val strongReplacementLexiconSelector: StrongReplacementLexiconSelector,
    val dictionaryModuleSelectionViewModel: () -> DictionaryModuleSelectionViewModel,
    val commentariesSearch: CommentarySearchFeatureDependencies,
    val dictionariesSearch: DictionarySearchFeatureDependencies,
    val dictionaryTopicLookup: DictionaryTopicLookupFeatureDependencies,
    val subheadings: SubheadingsFeatureDependencies,
    val bibleModuleIntroductionLoader: BibleModuleIntroductionLoader,
    val appearanceStyle: AppearanceStyleFeatureDependencies,
    val appearanceStyleAutoSelect: AppearanceStyleAutoSelectFeatureDependencies,
    val profiles: ProfilesFeatureDependencies,
    val bookAbbreviations: BookAbbreviationsFeatureDependencies,
    val versificationCoordinator: VersificationCoordinator,
    val actableNotificationCenter: ActableNotificationCenter,
    val cloudSyncErrorIndicator: CloudSyncErrorIndicator,
    val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator,
    val ttsSession: TtsSession,
    val exitApp: (Boolean) -> Unit = {},
    val systemExitConfirmation: SystemExitConfirmation = SystemExitConfirmation()
)
