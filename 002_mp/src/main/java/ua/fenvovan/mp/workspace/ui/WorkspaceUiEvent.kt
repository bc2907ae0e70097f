/*
 * Declares the closed set of messages the workspace screen sends upward, grouped by area: layout
 * and arrangement, windows, profile, Bible windows and their menu, dialogs, appearance, display
 * and content scale, commentary, notes, dictionary lookups, overlays and the commentary balloon.
 * Signals with no payload are data objects, and each has a single instance. The rest are data
 * classes that carry the window id and values their handler needs, and they compare by value, so
 * two events built from equal fields are equal. Because the interface is sealed, the compiler
 * knows every subtype, so a when over it with no else branch must cover any newly added event.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceFlowRules
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleEditView
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleFocus
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType

/** Everything the workspace screen reports to the view model; routed by dispatchWorkspaceUiEvent. */
sealed interface WorkspaceUiEvent {
    // Layout and arrangement.
    data class WorkspaceSizeChanged(val measuredSize: IntSize, val tileGapPx: Float, val layoutSize: IntSize) : WorkspaceUiEvent
    /**
     * AddBibleWindow carries no id or position, so nothing in the event says where the new window
     * goes. The add events for commentary, note, dictionary and lexicon windows below follow the
     * same shape.
     */
    data object AddBibleWindow : WorkspaceUiEvent
    /**
     * The direction of the swap is carried by the type, Previous or Next, rather than by a
     * parameter. The windowId names the window the swap starts from.
     */
    data class SwitchBibleWindowWithPrevious(val windowId: String) : WorkspaceUiEvent
    data class SwitchBibleWindowWithNext(val windowId: String) : WorkspaceUiEvent
    data class LayoutSelected(val mode: WorkspaceLayoutMode) : WorkspaceUiEvent
    /**
     * Started and Finished are separate payload-free objects, so the events themselves cannot pair
     * one with the other. Only the sender's order of calls ties a finish to its start.
     */
    data object WindowArrangementPreviewStarted : WorkspaceUiEvent
    data object WindowArrangementPreviewFinished : WorkspaceUiEvent
    data class FlowRulesChanged(val rules: WorkspaceFlowRules) : WorkspaceUiEvent
    data class FreeArrangementChanged(val free: Boolean) : WorkspaceUiEvent
    data object ResetArrangement : WorkspaceUiEvent
    data class ShowWindowResizeGripsChanged(val show: Boolean) : WorkspaceUiEvent
    /**
     * Neither UndoArrangementChange nor DismissArrangementUndoNotice says which change it refers
     * to, so whatever is undone must be held by the receiver.
     */
    data object UndoArrangementChange : WorkspaceUiEvent
    data object DismissArrangementUndoNotice : WorkspaceUiEvent
    data class MainMenuArrangementChanged(val arrangement: MainMenuArrangement) : WorkspaceUiEvent
    data class DashboardArrangementChanged(val arrangement: DashboardArrangement) : WorkspaceUiEvent
    data class BibleWindowControlButtonArrangementChanged(val arrangement: BibleWindowControlButtonArrangement) : WorkspaceUiEvent
    data class CommentaryWindowControlButtonArrangementChanged(val arrangement: CommentaryWindowControlButtonArrangement) : WorkspaceUiEvent
    data class DictionaryWindowControlButtonArrangementChanged(val arrangement: DictionaryWindowControlButtonArrangement) : WorkspaceUiEvent
    data class NoteWindowControlButtonArrangementChanged(val arrangement: NoteWindowControlButtonArrangement) : WorkspaceUiEvent
    data class NoteFormattingControlButtonArrangementChanged(val arrangement: NoteFormattingControlButtonArrangement) : WorkspaceUiEvent
    /**
     * Pairs a submode with a BibleWindowControlButtonArrangement, the same type the Bible window
     * control buttons use. Each change therefore names which submode its arrangement belongs to.
     */
    data class BibleActionModeButtonArrangementChanged(
        val submode: BibleActionModeSubmode,
        val arrangement: BibleWindowControlButtonArrangement,
    ) : WorkspaceUiEvent
    data class BibleActionModeFingerSubmodesChanged(val fingerSubmodes: BibleActionModeFingerSubmodes) : WorkspaceUiEvent
    data class BibleSelectionModePreferencesChanged(val preferences: BibleSelectionModePreferences) : WorkspaceUiEvent
    data class TtsPreferencesChanged(val preferences: TtsProfileContent) : WorkspaceUiEvent
    data class BibleMarkupToolPreferencesChanged(val preferences: BibleMarkupToolPreferences) : WorkspaceUiEvent
    /**
     * expandedGroups defaults to null but comes before action, which has no default. A caller that
     * leaves out expandedGroups must pass action by name.
     */
    data class VersesSharingPreferencesChanged(
        val preferences: VersesSharingPreferences,
        val expandedGroups: List<VersesSharingSettingsGroup>? = null,
        val action: VersesSharingAction,
    ) : WorkspaceUiEvent

    // Windows.
    data class WindowFocus(val windowId: String) : WorkspaceUiEvent
    /**
     * Window events name their target by a plain String windowId. Nothing here checks that the id
     * exists.
     */
    data class ActivateBibleWindow(val windowId: String) : WorkspaceUiEvent
    data class WindowClose(val windowId: String) : WorkspaceUiEvent
    data class WindowMaximize(val windowId: String) : WorkspaceUiEvent
    /**
     * WindowRestore names no window, unlike WindowMaximize above it.
     */
    data object WindowRestore : WorkspaceUiEvent
    /**
     * dragAmount is a Compose Offset delta and comes with the hostSize it was measured against. A
     * handler can therefore relate the drag to the host's current size without a separate query.
     */
    data class WindowMoved(val windowId: String, val dragAmount: Offset, val hostSize: IntSize) : WorkspaceUiEvent
    /**
     * fromLeft and fromTop both default to false, so only callers that set them mark a drag
     * starting from the left or top edge. The delta and host size have the same shape as in
     * WindowMoved.
     */
    data class WindowResized(
        val windowId: String,
        val dragAmount: Offset,
        val hostSize: IntSize,
        val fromLeft: Boolean = false,
        val fromTop: Boolean = false,
    ) : WorkspaceUiEvent

    // Profile.
    data class ProfilePrefsChanged(val content: ProfilePrefs) : WorkspaceUiEvent
    /**
     * Carries the interface language as a plain code string, and no lexicon. Any choice of lexicon
     * is left to the handler.
     */
    data class EnsureStrongReplacementLexicon(val uiLanguageCode: String) : WorkspaceUiEvent
    data class ActiveAnnotationCollectionChanged(val collectionId: String) : WorkspaceUiEvent
    /**
     * yFraction is a raw Float; nothing in the event keeps it within any range.
     */
    data class MainMenuTabYFractionChanged(val yFraction: Float) : WorkspaceUiEvent
    data object ClearUnreadableProfileNotice : WorkspaceUiEvent
    /**
     * The profile to switch to is named by a path string, not by an id object.
     */
    data class SwitchActiveProfile(val path: String) : WorkspaceUiEvent
    data object ReloadActiveProfile : WorkspaceUiEvent
    /**
     * These profile and settings commands carry no payload, so each acts on whatever profile is
     * active when it is handled.
     */
    data object PushActiveProfileDeviceSettings : WorkspaceUiEvent
    data object AdoptActiveProfileDeviceSettings : WorkspaceUiEvent
    data object FlushPendingSettings : WorkspaceUiEvent
    data object ApplyActiveProfileCloudUpdate : WorkspaceUiEvent
    data object DiscardActiveProfileCloudUpdate : WorkspaceUiEvent

    // Bible windows.
    data class SynchronizeBibleWindowsChanged(val synchronize: Boolean) : WorkspaceUiEvent
    data class BibleWindowSynchronizationChanged(val windowId: String, val synchronize: Boolean) : WorkspaceUiEvent
    /**
     * windowId is nullable here, so null is a valid value the handler must accept and not just a
     * missing one.
     */
    data class BibleReferenceTargetWindowChanged(val windowId: String?) : WorkspaceUiEvent
    data class BibleModuleSelected(val windowId: String, val moduleAbbreviation: String) : WorkspaceUiEvent
    data class FavoriteBibleModuleToggled(val windowId: String) : WorkspaceUiEvent
    data class FavoriteBibleModuleAssignmentToggled(val windowId: String) : WorkspaceUiEvent
    data object ClearFavoriteBibleModuleNotice : WorkspaceUiEvent
    /**
     * Only windowId and reference are required. A two-argument call records the position in
     * history, keeps the reading plan item and does not ask for smooth scrolling.
     */
    data class BiblePositionSelected(
        val windowId: String,
        val reference: BibleReference,
        val recordInHistory: Boolean = true,
        val clearReadingPlanItem: Boolean = false,
        val smoothScroll: Boolean = false,
    ) : WorkspaceUiEvent
    data class ReadingPlanItemAutoCompleted(val item: ReadingPlanItem) : WorkspaceUiEvent
    data class ReadingPlanItemSelected(val item: ReadingPlanItem) : WorkspaceUiEvent
    /**
     * windowId defaults to an empty string rather than null, so a handler that needs a window must
     * test for emptiness.
     */
    data class ReadingPlanAutoSelectNextRequested(val item: ReadingPlanItem, val windowId: String = "") : WorkspaceUiEvent
    data class NavigateHistoryBack(val windowId: String) : WorkspaceUiEvent
    data class NavigateHistoryForward(val windowId: String) : WorkspaceUiEvent
    /**
     * The item labels arrive as strings already resolved by the UI. The two optional labels
     * default to empty. anchorButtonId comes after defaulted parameters without one, so callers
     * must pass it by name when they skip those.
     */
    data class OpenNavigationHistory(
        val windowId: String,
        val clearItemText: String,
        val copyItemText: String,
        val lastStrongUsageItemText: String = "",
        val lastCrossReferencesItemText: String = "",
        val anchorButtonId: String,
    ) : WorkspaceUiEvent
    data object CloseNavigationHistory : WorkspaceUiEvent
    /**
     * index is a plain Int position in the popup list and is not range-checked in the event.
     */
    data class NavigationHistoryPopupItemSelected(val windowId: String, val index: Int) : WorkspaceUiEvent
    /**
     * reference may be null. userInitiated defaults to true, so only a caller that passes false
     * marks a change as not started by the user.
     */
    data class BibleCurrentReferenceChanged(
        val windowId: String,
        val reference: BibleReference?,
        val userInitiated: Boolean = true,
    ) : WorkspaceUiEvent
    /**
     * Besides the possibly null reference, this carries controlPanelHiddenFraction, a Float with
     * no range enforced here.
     */
    data class BibleScrollCommitted(
        val windowId: String,
        val reference: BibleReference?,
        val controlPanelHiddenFraction: Float,
    ) : WorkspaceUiEvent
    data class BibleCommentaryScrollActivity(val windowId: String, val reference: BibleReference) : WorkspaceUiEvent
    /**
     * Both signals carry no window id, so they describe the Bible window load state as a whole and
     * not a single window.
     */
    data object BibleWindowInitialLoadResolved : WorkspaceUiEvent
    data object BibleWindowForegroundReady : WorkspaceUiEvent
    data class GoToRandomVerse(val windowId: String) : WorkspaceUiEvent
    data class OpenRandomVerseOptions(val windowId: String) : WorkspaceUiEvent
    /**
     * Takes a BibleReferenceNative instead of the BibleReference used by the other Bible
     * navigation events.
     */
    data class NavigateToReadingPlaceAfterDashboard(val windowId: String, val reference: BibleReferenceNative) : WorkspaceUiEvent
    /**
     * Activation events from text name the window the link was tapped in as sourceWindowId.
     * Remarks pass a RecognizedReference, while footnotes pass a BibleReference.
     */
    data class RemarkReferenceActivated(val sourceWindowId: String, val reference: RecognizedReference) : WorkspaceUiEvent
    data class FootnoteBibleHyperlinkActivated(val sourceWindowId: String, val reference: BibleReference) : WorkspaceUiEvent

    // Bible window menu.
    data class CopyBibleWindowScaleToOthers(val windowId: String, val percentage: Int) : WorkspaceUiEvent
    /**
     * includingModules defaults to false, so a call with only a windowId copies features without
     * modules.
     */
    data class CopyBibleWindowFeaturesToOthers(val windowId: String, val includingModules: Boolean = false) : WorkspaceUiEvent
    data class CreateModuleBibleShownFeatures(val windowId: String, val moduleAbbreviation: String) : WorkspaceUiEvent
    data class ModuleBibleShownFeaturesEngaged(val moduleAbbreviation: String, val engaged: Boolean) : WorkspaceUiEvent
    data class DeleteModuleBibleShownFeatures(val moduleAbbreviation: String) : WorkspaceUiEvent
    /**
     * Overflow menu and button overflow each report their own expanded flag per window, as two
     * independent events.
     */
    data class BibleWindowOverflowMenuExpanded(val windowId: String, val expanded: Boolean) : WorkspaceUiEvent
    data class BibleWindowButtonOverflowExpanded(val windowId: String, val expanded: Boolean) : WorkspaceUiEvent
    data class BibleWindowTripleDotClicked(val windowId: String) : WorkspaceUiEvent
    data class BibleWindowControlButtonsVerticalFling(val windowId: String) : WorkspaceUiEvent
    /**
     * forThisWindowOnly selects between editing this window's scope and a wider one; the event
     * holds only the flag.
     */
    data class BibleWindowMenuEditScopeChanged(val windowId: String, val forThisWindowOnly: Boolean) : WorkspaceUiEvent
    data class BibleWindowShownFeatureToggled(val windowId: String, val featureId: String) : WorkspaceUiEvent

    // Dialogs.
    data object OpenTroubleshoot : WorkspaceUiEvent
    data object CloseTroubleshoot : WorkspaceUiEvent
    /**
     * problemDescription defaults to an empty string. The recipient and the clear-after-send flag
     * must always be given.
     */
    data class SendDiagnosticLog(
        val recipientEmail: String,
        val clearLogsAfterSending: Boolean,
        val problemDescription: String = "",
    ) : WorkspaceUiEvent
    data object OpenImport : WorkspaceUiEvent
    data object CancelInitialDownloadForLocalImport : WorkspaceUiEvent
    data object CloseImport : WorkspaceUiEvent
    data object OpenExport : WorkspaceUiEvent
    data object CloseExport : WorkspaceUiEvent
    data object OpenCloudSync : WorkspaceUiEvent
    data object CloseCloudSync : WorkspaceUiEvent
    /**
     * openSelectedPreview defaults to false, so OpenMemorize() with no arguments is valid.
     */
    data class OpenMemorize(val openSelectedPreview: Boolean = false) : WorkspaceUiEvent
    /**
     * providerId is nullable, so null can be sent as a choice in its own right.
     */
    data class CloudSyncProviderPreferenceChanged(val providerId: String?) : WorkspaceUiEvent
    data class CloudSyncDirectionChanged(val direction: SyncDirection) : WorkspaceUiEvent
    data class CloudSyncPausedChanged(val enabled: Boolean) : WorkspaceUiEvent

    // Appearance.
    data object OpenAppearanceStyle : WorkspaceUiEvent
    data class OpenAppearanceStyleEditor(val styleName: String) : WorkspaceUiEvent
    data object OpenCurrentAppearanceStyleEditor : WorkspaceUiEvent
    /**
     * The view is given together with the theme flag, so the same view type can be reported for
     * either the night or the day theme.
     */
    data class AppearanceStyleEditViewChanged(val nightTheme: Boolean, val view: AppearanceStyleEditView) : WorkspaceUiEvent
    data object CloseAppearanceStyle : WorkspaceUiEvent
    data class OpenBibleWindowStyleSelection(val windowId: String) : WorkspaceUiEvent
    data object CloseBibleWindowStyleSelection : WorkspaceUiEvent
    data object OpenAppearanceStyleAutoSelect : WorkspaceUiEvent
    data object CloseAppearanceStyleAutoSelect : WorkspaceUiEvent
    data class DeviceAppStateChanged(val state: DeviceAppState) : WorkspaceUiEvent
    data class AppearanceProfileChanged(val appearance: AppearanceProfileContent) : WorkspaceUiEvent
    data object EngageAppearanceStyleAutoSelection : WorkspaceUiEvent
    data class ApplyCommonAppearanceStyle(val styleName: String) : WorkspaceUiEvent
    /**
     * A null styleName is allowed here, unlike in ApplyCommonAppearanceStyle.
     */
    data class ApplyWindowAppearanceStyle(val windowId: String, val styleName: String?) : WorkspaceUiEvent
    data class ToggleWindowAppearanceStyleAutoSelection(val windowId: String) : WorkspaceUiEvent
    data class WindowInheritsCommonStyleColorsChanged(val windowId: String, val inheritsCommonColors: Boolean) : WorkspaceUiEvent
    data class SelectAppearanceStyle(val styleName: String) : WorkspaceUiEvent
    /**
     * style may be null, while SaveAppearanceStyle and RenameAndSaveAppearanceStyle always carry a
     * style.
     */
    data class ResetAppearanceStyleFromLegacy(val styleName: String, val style: AppearanceStyle?) : WorkspaceUiEvent
    data class AppearanceStyleDeleted(val styleName: String) : WorkspaceUiEvent
    data class SaveAppearanceStyle(val styleName: String, val style: AppearanceStyle) : WorkspaceUiEvent
    /**
     * Carries both names and the full style, so a rename and a save travel as one event.
     */
    data class RenameAndSaveAppearanceStyle(val oldName: String, val newName: String, val style: AppearanceStyle) : WorkspaceUiEvent

    // Device display and content scale.
    data object ToggleNightMode : WorkspaceUiEvent
    /**
     * Sends the system's current night state along with the follow flag, in a single event.
     */
    data class FollowSystemDarkModeChanged(val follow: Boolean, val systemIsNight: Boolean) : WorkspaceUiEvent
    data class ScreenOrientationLockSelected(val lock: ScreenOrientationLock) : WorkspaceUiEvent
    data class TipOnLongTouchChanged(val enabled: Boolean) : WorkspaceUiEvent
    data class WideWindowTextContentMaxWidthChanged(val maxWidthDp: Float) : WorkspaceUiEvent
    data class FindInBibleBookPanelPositionChanged(val position: FindInBibleBookPanelRelativePosition) : WorkspaceUiEvent
    /**
     * focus defaults to WorkspaceContentScaleFocus.BIBLE when the caller gives only a windowId.
     */
    data class OpenWorkspaceContentScale(
        val windowId: String,
        val focus: WorkspaceContentScaleFocus = WorkspaceContentScaleFocus.BIBLE,
    ) : WorkspaceUiEvent
    data object CloseWorkspaceContentScale : WorkspaceUiEvent
    /**
     * biblePercentage is nullable while the study, notes and interface percentages are always
     * present.
     */
    data class WorkspaceContentScaleDialogCommitted(
        val windowId: String,
        val biblePercentage: Int?,
        val studyPercentage: Int,
        val notesPercentage: Int,
        val interfacePercentage: Int,
    ) : WorkspaceUiEvent
    /**
     * Each scale comes as a Changed and a Committed event with the same payload; only the type
     * tells them apart. Bible and general scale events name a window, while study, notes and
     * interface scales do not.
     */
    data class WorkspaceBibleContentScaleChanged(val windowId: String, val percentage: Int) : WorkspaceUiEvent
    data class WorkspaceStudyContentScaleChanged(val percentage: Int) : WorkspaceUiEvent
    data class WorkspaceNotesContentScaleChanged(val percentage: Int) : WorkspaceUiEvent
    data class WorkspaceInterfaceScaleChanged(val percentage: Int) : WorkspaceUiEvent
    data class WorkspaceContentScaleChanged(val windowId: String, val percentage: Int) : WorkspaceUiEvent
    /**
     * The preview percentage may be null.
     */
    data class WorkspaceContentScalePreviewChanged(val percentage: Int?) : WorkspaceUiEvent
    data class WorkspaceBibleContentScaleCommitted(val windowId: String, val percentage: Int) : WorkspaceUiEvent
    data class WorkspaceStudyContentScaleCommitted(val percentage: Int) : WorkspaceUiEvent
    data class WorkspaceNotesContentScaleCommitted(val percentage: Int) : WorkspaceUiEvent
    data class WorkspaceInterfaceScaleCommitted(val percentage: Int) : WorkspaceUiEvent
    data class WorkspaceContentScaleCommitted(val windowId: String, val percentage: Int) : WorkspaceUiEvent

    // Commentary windows.
    data object AddCommentaryWindow : WorkspaceUiEvent
    data class CommentaryModuleSelected(val windowId: String, val moduleAbbreviation: String) : WorkspaceUiEvent
    data class CommentaryShowModeSelected(val windowId: String, val mode: CommentaryShowMode) : WorkspaceUiEvent
    data class CommentaryWindowSynchronizationChanged(val windowId: String, val synchronize: Boolean) : WorkspaceUiEvent
    /**
     * Only the module and reference are required. The window, the hyperlink data and the tapped
     * footnote marker are all optional and default to null.
     */
    data class CommentaryOpenArticle(
        val moduleAbbreviation: String,
        val reference: BibleReference,
        val windowId: String? = null,
        val hyperlink: CommentaryHyperlinkData? = null,
        val tappedFootnoteMarker: String? = null,
    ) : WorkspaceUiEvent

    // Note windows.
    data object OpenNotes : WorkspaceUiEvent
    data object AddNoteWindow : WorkspaceUiEvent
    /**
     * Note locations travel as relative path strings, and the folder is sent again when a note
     * opens or closes.
     */
    data class NotesFolderChanged(val windowId: String, val folderRelativePath: String) : WorkspaceUiEvent
    data class NotesNoteOpened(
        val windowId: String,
        val noteRelativePath: String,
        val folderRelativePath: String,
    ) : WorkspaceUiEvent
    data class NotesNoteClosed(val windowId: String, val folderRelativePath: String) : WorkspaceUiEvent
    /**
     * countdownInfo may be null while countdownEndTimeMs is always a Long.
     */
    data class NotesCountdownChanged(
        val windowId: String,
        val countdownInfo: String?,
        val countdownEndTimeMs: Long,
    ) : WorkspaceUiEvent
    /**
     * Only plainText and targetWindowId are required. targetWindowId follows the defaulted
     * htmlText, so callers that skip htmlText pass it by name. By default the text is inserted at
     * the caret and not after an empty line.
     */
    data class AppendSelectionToNote(
        val plainText: String,
        val htmlText: String = "",
        val targetWindowId: String,
        val insertAtCaret: Boolean = true,
        val addAfterEmptyLine: Boolean = false,
    ) : WorkspaceUiEvent
    data object ClearPendingAppendSelectionToNote : WorkspaceUiEvent

    // Dictionary windows and lookups.
    data object AddDictionaryWindow : WorkspaceUiEvent
    data object AddLexiconWindow : WorkspaceUiEvent
    data class DictionaryModuleSelected(val windowId: String, val moduleAbbreviation: String) : WorkspaceUiEvent
    data class LexiconModuleSelected(val windowId: String, val moduleAbbreviation: String) : WorkspaceUiEvent
    data class DictionaryNavigateBack(val windowId: String) : WorkspaceUiEvent
    data class DictionaryNavigateForward(val windowId: String) : WorkspaceUiEvent
    data class ToggleDictionaryStrongLexiconMode(val windowId: String) : WorkspaceUiEvent
    /**
     * Names a module together with the window kind it is meant for, for one window.
     */
    data class DictionaryWindowFaceModuleSelected(
        val windowId: String,
        val moduleAbbreviation: String,
        val windowKind: DictionaryWindowKind,
    ) : WorkspaceUiEvent
    /**
     * pushHistory has no default, so every caller must decide whether the opened topic joins the
     * history.
     */
    data class DictionaryOpenTopic(val windowId: String, val topic: String, val pushHistory: Boolean) : WorkspaceUiEvent
    /**
     * Only topic is required. The other eleven fields have defaults, and balloonModuleWindowKind
     * defaults to DictionaryWindowKind.DICTIONARY.
     */
    data class OpenDictionaryTopic(
        val topic: String,
        val sourceLanguage: String = "",
        val sourceHyperlinkLanguages: List<String> = emptyList(),
        val preferredWindowId: String? = null,
        val anchorWordKey: BibleWordKey? = null,
        val anchorScrollWordLocation: BibleScrollWordLocation? = null,
        val wordTopic: String = "",
        val strongTopic: String = "",
        val stackBalloonAt: ModuleHtmlWordActivation? = null,
        val balloonModuleAbbreviation: String = "",
        val balloonModuleWindowKind: DictionaryWindowKind = DictionaryWindowKind.DICTIONARY,
        val linkAnchor: ModuleHtmlWordActivation? = null,
    ) : WorkspaceUiEvent
    /**
     * Needs a lexicon abbreviation and topic. The window and word anchors default to null.
     */
    data class ShowMorphologyBalloon(
        val lexiconAbbreviation: String,
        val topic: String,
        val preferredWindowId: String? = null,
        val anchorWordKey: BibleWordKey? = null,
        val anchorScrollWordLocation: BibleScrollWordLocation? = null,
    ) : WorkspaceUiEvent
    /**
     * Besides the module and topic, every field is optional. pushAncillaryHtmlBalloonStack
     * defaults to false.
     */
    data class DictionaryOpenSearchResult(
        val moduleAbbreviation: String,
        val topic: String,
        val preferredWindowId: String? = null,
        val anchorWordKey: BibleWordKey? = null,
        val anchorScrollWordLocation: BibleScrollWordLocation? = null,
        val htmlWordAnchor: ModuleHtmlWordActivation? = null,
        val wordTopic: String = "",
        val strongTopic: String = "",
        val pushAncillaryHtmlBalloonStack: Boolean = false,
    ) : WorkspaceUiEvent
    /**
     * Every field has a default, so BibleWordDictionaryTopicsFanOut() is valid on its own. The
     * word and strong fields mirror each other one for one. Since data classes compare by value, a
     * differing activationId, which defaults to 0L, is what makes two otherwise equal fan-outs
     * unequal.
     */
    data class BibleWordDictionaryTopicsFanOut(
        val wordTopic: String = "",
        val strongTopic: String = "",
        val wordTargetModuleAbbreviation: String = "",
        val strongTargetModuleAbbreviation: String = "",
        val wordTopicsByModule: Map<String, String> = emptyMap(),
        val strongTopicsByModule: Map<String, String> = emptyMap(),
        val wordNeedsCatalogResolve: Boolean = false,
        val strongNeedsCatalogResolve: Boolean = false,
        val wordCatalogSearchMiss: Boolean = false,
        val strongCatalogSearchMiss: Boolean = false,
        val applyWordFace: Boolean = true,
        val applyStrongFace: Boolean = true,
        val ensureTargetFace: DictionaryWindowKind? = null,
        val sameModeAsPrimary: Boolean = false,
        val activationId: Long = 0L,
    ) : WorkspaceUiEvent
    /**
     * Only wordTopic is required. The target module defaults to empty and both flags to false.
     */
    data class DictionaryWordTopicPatched(
        val wordTopic: String,
        val wordTargetModuleAbbreviation: String = "",
        val wordCatalogSearchMiss: Boolean = false,
        val revealDictionaryFace: Boolean = false,
    ) : WorkspaceUiEvent
    /**
     * The clear and pop commands for balloons and pending dictionary state carry no payload.
     */
    data object PopDictionaryArticleBalloon : WorkspaceUiEvent
    data object ClearDictionaryArticleBalloon : WorkspaceUiEvent
    data object ClearPendingModuleHtmlDictionaryTopicCandidates : WorkspaceUiEvent
    data object ClearPendingModuleHtmlDictionaryTopicMissMessage : WorkspaceUiEvent
    /**
     * left, top, width and height are Floats that describe the tapped word's rectangle. The source
     * module defaults to empty and the window to null.
     */
    data class ModuleHtmlWordActivated(
        val word: String,
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
        val sourceModuleAbbreviation: String = "",
        val preferredWindowId: String? = null,
    ) : WorkspaceUiEvent
    data object ClearPendingLazyDictionaryFaceResolve : WorkspaceUiEvent
    data object AwaitWordFormsThenSwitchDictionaryBalloonFace : WorkspaceUiEvent
    /**
     * Restoring a balloon and switching it to a window both carry the same
     * DictionaryArticleBalloonRequest type.
     */
    data class RestoreDictionaryArticleBalloon(val request: DictionaryArticleBalloonRequest) : WorkspaceUiEvent
    data class SwitchDictionaryArticleBalloonToWindow(val request: DictionaryArticleBalloonRequest) : WorkspaceUiEvent
    data class DictionaryBalloonModuleSelected(val windowKind: DictionaryWindowKind, val moduleAbbreviation: String) : WorkspaceUiEvent
    /** A non-null [windowId] marks that window's module; otherwise [windowKind] and [moduleAbbreviation] name it. */
    data class SetPreferredDictionary(
        val windowKind: DictionaryWindowKind,
        val moduleAbbreviation: String,
        val windowId: String? = null,
    ) : WorkspaceUiEvent
    /**
     * flipHyperlink has no default and must always be stated.
     */
    data class AutoMarkPreferredDictionary(val moduleAbbreviation: String, val flipHyperlink: Boolean) : WorkspaceUiEvent
    data object ClearStrongNumberEntryHistory : WorkspaceUiEvent
    data class RememberStrongNumberEntry(val strongNumber: String) : WorkspaceUiEvent

    // Overlays.
    data class PushOverlay(val overlay: WorkspaceOverlay) : WorkspaceUiEvent
    data class DismissOverlay(val id: String) : WorkspaceUiEvent
    data object DismissTopOverlay : WorkspaceUiEvent
    data class DismissOverlayOfType(val type: WorkspaceOverlaySingletonType) : WorkspaceUiEvent

    // Commentary article balloon.
    data class ShowCommentaryArticleBalloon(val request: CommentaryArticleBalloonRequest) : WorkspaceUiEvent
    /**
     * The show, show-over-dictionary and restore events all carry the same
     * CommentaryArticleBalloonRequest; only the event type differs.
     */
    data class ShowCommentaryArticleBalloonOverDictionary(val request: CommentaryArticleBalloonRequest) : WorkspaceUiEvent
    data class RestoreCommentaryArticleBalloon(val request: CommentaryArticleBalloonRequest) : WorkspaceUiEvent
    data object ClearCommentaryArticleBalloon : WorkspaceUiEvent
    data object DismissCommentaryArticleBalloon : WorkspaceUiEvent
    data object BringDictionaryBalloonToFront : WorkspaceUiEvent
}
