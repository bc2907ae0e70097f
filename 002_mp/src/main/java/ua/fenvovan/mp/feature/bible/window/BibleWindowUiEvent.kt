/*
 * Declares the closed set of messages the Bible window's UI sends to its view model, grouped by
 * feature: loading and scroll position, host settings, word lookups, text-to-speech, markup,
 * action mode, sharing and find. Each message is an immutable value. Data objects carry no payload
 * and exist as one instance each, while data classes compare field by field, so two events with
 * equal fields are equal. The dictionary lookup controller shows one path through them: a
 * WordActivated stores a lookup, and the later lookup events repeat it, switch it to the other
 * face or settle one of its sides.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.text.input.TextFieldValue
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.InterlinearRowsSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextPreferences
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

/**
 * Sealed, so the exhaustive `when` in [BibleWindowViewModel.onEvent] stops compiling when a new
 * event is added. That points to the handler that must then cover it.
 */
sealed interface BibleWindowUiEvent {
    // Loading and reading position.
    data class Load(
        val moduleAbbreviation: String,
        val reference: BibleReference,
        val singleChapterOnly: Boolean = false,
    ) : BibleWindowUiEvent
    data class WorkspaceActivationChanged(val active: Boolean) : BibleWindowUiEvent
    /**
     * No range check happens here, so any Int can be sent, zero or negative included.
     */
    data class PrioritizeChapterRetrieval(val chapterNumber: Int) : BibleWindowUiEvent
    /**
     * immediate defaults to false, so a sender that leaves it out gets the queued path and has to
     * pass true explicitly to ask for the other one.
     */
    data class QueueShownFeaturesChange(
        val features: BibleShownFeatures,
        val immediate: Boolean = false,
    ) : BibleWindowUiEvent
    /**
     * A single shared instance with no payload, so a reload request cannot say what caused it or
     * narrow what gets reloaded.
     */
    data object ReloadContent : BibleWindowUiEvent
    data class LiveReadingReferenceChanged(val reference: BibleReference) : BibleWindowUiEvent
    /**
     * insertedChapters is a Set, so a chapter reported twice counts once, order is not kept, and
     * an empty set is valid.
     */
    data class ScrollReferenceChanged(
        val reference: BibleReference,
        val insertedChapters: Set<Int>,
    ) : BibleWindowUiEvent
    data class ScrollPublishedChaptersUpdated(val chapterNumbers: Set<Int>) : BibleWindowUiEvent
    data class ReadingGestureBusyChanged(val busy: Boolean) : BibleWindowUiEvent
    /**
     * The message is free text with no level or tag, and an empty message is accepted.
     */
    data class DiagnosticLog(val message: String) : BibleWindowUiEvent

    // Host settings mirrored into the window.
    data class SyncBibleTapAndWordActions(
        val tapAction: BibleWindowTapAction,
        val scrollByTapOffWhenStrongNumbersShown: Boolean,
        val wordActions: BibleWordActionSettings,
        val currentDictionaryAbbreviation: String,
        val preferredDictionariesByLanguage: Map<String, String>,
        val copyingTappedWordToClipboard: Boolean,
    ) : BibleWindowUiEvent
    /**
     * The lookup controller reads settings named hasShownDictionaryWindow and
     * hasShownLexiconWindow. When either is true, a word lookup goes to the dual lookup for open
     * windows; otherwise the found topics are opened on their own.
     */
    data class SyncBalloonUsage(
        val openingInBalloonFootnote: Boolean,
        val openingInBalloonCommentary: Boolean,
        val isBibleWindowMaximized: Boolean,
        val hasCommentaryWindow: Boolean,
        val hasShownDictionaryWindow: Boolean,
        val hasShownLexiconWindow: Boolean,
        val shownDictionaryWindowCount: Int,
        val firstShownDictionaryStrongLexiconMode: Boolean,
        val firstShownDictionaryModuleAbbreviation: String,
        val firstShownLexiconModuleAbbreviation: String,
    ) : BibleWindowUiEvent
    data class SyncStrongNumberDisplay(
        val strongNumberShowingSettings: StrongNumberShowingSettings,
        val interlinearRows: InterlinearRowsSettings,
        val currentLexiconAbbreviation: String,
    ) : BibleWindowUiEvent
    data class SyncFingerSubmodes(val fingerSubmodes: BibleActionModeFingerSubmodes) : BibleWindowUiEvent
    data class SyncSelectionModePreferences(val preferences: BibleSelectionModePreferences) : BibleWindowUiEvent
    data class SyncTtsPreferences(val preferences: TtsProfileContent) : BibleWindowUiEvent
    data class SyncRemarkEditingPreferences(val preferences: BibleRemarkEditingPreferences) : BibleWindowUiEvent
    data class SyncMarkupToolPreferences(val preferences: BibleMarkupToolPreferences) : BibleWindowUiEvent
    data class SyncVersesSharingPreferences(val preferences: VersesSharingPreferences) : BibleWindowUiEvent
    /**
     * Subjects and the report message are plain strings with no check, so an empty string passes
     * through unchanged.
     */
    data class SyncShareVersesSubject(val subject: String) : BibleWindowUiEvent
    data class SyncReportDefectSubject(val subject: String) : BibleWindowUiEvent
    data class SyncReportDefectMessage(val message: String) : BibleWindowUiEvent
    data class SyncUserDefinedCrossReferencesEditorOpen(val open: Boolean) : BibleWindowUiEvent
    /**
     * Collection and category ids are plain strings, and nothing here ties them to an existing
     * collection or category.
     */
    data class SyncAnnotationCollectionId(val collectionId: String) : BibleWindowUiEvent
    data class SyncAnnotationCategoryId(val categoryId: String) : BibleWindowUiEvent
    /**
     * All three values are required, so changing one setting means resending the other two as they
     * stand.
     */
    data class SubheadingsProfileChanged(
        val matchingLanguageOnly: Boolean,
        val builtinReplacingOthers: Boolean,
        val excludedByLanguage: Map<String, List<String>>,
    ) : BibleWindowUiEvent
    /**
     * The custom book sets are sent whole with the preferences each time; the reading place event
     * below does the same.
     */
    data class CommentariesInBibleTextSelectionChanged(
        val preferences: CommentaryInBibleTextPreferences,
        val customBookSets: List<CustomBookSet>,
    ) : BibleWindowUiEvent
    data class ReadingPlacePrefsSynced(
        val content: ReadingPlaceProfileContent,
        val customBookSets: List<CustomBookSet>,
    ) : BibleWindowUiEvent

    // Words in the text and dictionary lookups.
    data class WordActivated(
        val wordKey: BibleWordKey,
        val activationType: BibleContentWordActivationType,
        val wordKind: BibleContentWordKind,
        val extraTap: Boolean = false,
        val wordText: String = "",
        val attachedStrongNumbers: String? = null,
        val strongNumberTopic: String? = null,
        val markerContent: String? = null,
        val commentaryHyperlink: CommentaryHyperlinkData? = null,
        val scrollWordLocation: BibleScrollWordLocation? = null,
    ) : BibleWindowUiEvent
    /**
     * The lookup controller settles the strong side when strongFace is set and the word side
     * otherwise, and trims the raw topic. It takes the word key and scroll location from the last
     * lookup, or null if there was none. The side is tagged with the generation current when the
     * event is handled, with no secondary side and no candidate list.
     */
    data class ResolveLazyDictionaryFace(val resolve: PendingLazyDictionaryFaceResolve) : BibleWindowUiEvent
    data object AwaitWordFormsLookup : BibleWindowUiEvent
    /**
     * The lookup controller sets the miss message only when a Word Forms result reports a catalog
     * miss, and keeps the old message otherwise. It never resets the message to null itself, so
     * the message stays until something else clears it.
     */
    data object ClearPendingDictionaryTopicMissMessage : BibleWindowUiEvent
    /**
     * With no stored lookup the controller does nothing. Otherwise it reruns the stored topics,
     * word and action as a fresh tap, so repeated-tap handling does not apply.
     */
    data object RepeatLastDictionaryLookup : BibleWindowUiEvent
    /**
     * moduleWindowKind names the face being left. The controller swaps the stored action for the
     * opposite one and reruns it: through the dual lookup when a dictionary or lexicon window is
     * shown, and by opening topics directly otherwise. The swapped action is not stored back, so a
     * later repeat uses the original action. Without a stored lookup, or when no topic request can
     * be built, nothing happens.
     */
    data class SwitchDictionaryLookupFace(val moduleWindowKind: DictionaryWindowKind) : BibleWindowUiEvent
    /**
     * The controller opens only this one topic as an HTML hyperlink lookup, in the balloon's
     * module and window kind, anchored at the given word if there is one. It leaves the stored
     * last lookup and the generation untouched, so a later repeat still redoes the tapped word.
     */
    data class LookupDictionaryTopicFromHyperlink(
        val topic: String,
        val anchorWordKey: BibleWordKey?,
        val anchorScrollWordLocation: BibleScrollWordLocation?,
        val balloonModuleAbbreviation: String,
        val balloonWindowKind: DictionaryWindowKind,
    ) : BibleWindowUiEvent

    // Reading place prompt and picker.
    data object ReadingPlacePromptDismissed : BibleWindowUiEvent
    data class ReadingPlacePickerFilterChanged(val text: String) : BibleWindowUiEvent
    data class ReadingPlacePickerSelectionChanged(val id: String) : BibleWindowUiEvent
    /**
     * Carries no id, so the choice it confirms has to be known already from earlier
     * ReadingPlacePickerSelectionChanged events.
     */
    data object ReadingPlacePickerConfirmed : BibleWindowUiEvent
    data object ClearPendingReadingPlacePersistence : BibleWindowUiEvent

    // Text-to-speech.
    data object ClearPendingTtsNavigate : BibleWindowUiEvent
    data object ClearPendingTtsProfilePersistence : BibleWindowUiEvent
    data object StartBibleTtsFromPosition : BibleWindowUiEvent
    data object StartBibleTtsWithDurationLimit : BibleWindowUiEvent
    /**
     * delta is a step to apply rather than a new rate, so sending the same event twice changes the
     * rate twice.
     */
    data class ChangeBibleTtsRateBy(val delta: Float) : BibleWindowUiEvent
    data object PrepareTtsEngineVoiceSubmenu : BibleWindowUiEvent
    /**
     * Engine and voice ids are opaque strings with no check here.
     */
    data class SelectTtsEngine(val engineId: String) : BibleWindowUiEvent
    data class SelectTtsVoice(val voiceId: String) : BibleWindowUiEvent
    data object OpenTtsLanguageDialog : BibleWindowUiEvent
    data object DismissTtsLanguageDialog : BibleWindowUiEvent
    data class SetTtsLanguagePreference(val preference: NoteTtsLanguagePreference) : BibleWindowUiEvent
    data object DismissTtsAutoOffDialog : BibleWindowUiEvent
    /** Keep the order: three of the four values are Int or Boolean and would swap silently. */
    data class ConfirmTtsAutoOffAndStart(
        val numChapters: Int,
        val inMinutes: Boolean,
        val minutes: Int,
        val alwaysLimitOnRegularStart: Boolean,
    ) : BibleWindowUiEvent

    // Word pronunciation editor.
    data object DismissWordPronunciationEditor : BibleWindowUiEvent
    data class SetWordPronunciationForm(val form: PronunciationForm) : BibleWindowUiEvent
    data class SetWordPronunciationSet(val setId: String) : BibleWindowUiEvent
    data class SetWordPronunciationFilter(val text: String) : BibleWindowUiEvent
    data class SetWordPronunciationFilterFromBeginning(val fromBeginning: Boolean) : BibleWindowUiEvent
    data class SelectWordPronunciationEntry(val word: String, val pin: PronunciationVersePin?) : BibleWindowUiEvent
    data class SetWordPronunciationWord(val word: String) : BibleWindowUiEvent
    /**
     * TextFieldValue carries the selection and composition range along with the text, so the
     * cursor position reaches the handler with each edit; the IPA field below works the same way.
     */
    data class SetWordPronunciationRespelling(val value: TextFieldValue) : BibleWindowUiEvent
    data class SetWordPronunciationIpa(val value: TextFieldValue) : BibleWindowUiEvent
    data object AssignWordPronunciationPlace : BibleWindowUiEvent
    /**
     * Three positional Ints in the order book, chapter, verse, which would swap silently if a call
     * site reordered them.
     */
    data class SetWordPronunciationPlace(val book: Int, val chapter: Int, val verse: Int) : BibleWindowUiEvent
    data object ClearWordPronunciationPlace : BibleWindowUiEvent
    /**
     * null is a valid occurrence and is distinct from every number, zero included.
     */
    data class SetWordPronunciationOccurrence(val occurrence: Int?) : BibleWindowUiEvent
    data object ToggleWordPronunciationPinToCurrentByDefault : BibleWindowUiEvent
    data object PlaceWordPronunciationAccent : BibleWindowUiEvent
    data object ClearWordPronunciationEmphasis : BibleWindowUiEvent
    /**
     * A String rather than a Char, so a symbol made of a base letter plus a combining mark, or one
     * outside the basic plane, arrives whole.
     */
    data class InsertWordPronunciationIpaCharacter(val character: String) : BibleWindowUiEvent
    data object ToggleWordPronunciationList : BibleWindowUiEvent
    data object SaveWordPronunciation : BibleWindowUiEvent
    data object DeleteWordPronunciation : BibleWindowUiEvent
    data object PreviewWordPronunciationWord : BibleWindowUiEvent
    data object PreviewWordPronunciationValue : BibleWindowUiEvent
    data object ShowWordPronunciationVerseText : BibleWindowUiEvent
    data object DismissWordPronunciationVerseText : BibleWindowUiEvent
    data object PreviewWordPronunciationInVerse : BibleWindowUiEvent

    // Markup tools and the remark editor.
    data class HighlightColorSelected(val colorIndex: Int) : BibleWindowUiEvent
    data class UnderlineColorSelected(val colorIndex: Int) : BibleWindowUiEvent
    data class UnderlineTypeSelected(val typeIndex: Int) : BibleWindowUiEvent
    data object ClearPendingMarkupToolPersistence : BibleWindowUiEvent
    data class RemarkMarkerTapped(val wordKey: BibleWordKey) : BibleWindowUiEvent
    data class RemarkEditorDraftChanged(val text: String) : BibleWindowUiEvent
    data object RemarkEditorEditRequested : BibleWindowUiEvent
    data object RemarkEditorSaveRequested : BibleWindowUiEvent
    data object RemarkEditorCancelRequested : BibleWindowUiEvent
    /**
     * The Requested and Confirmed events split delete and discard into a request and a separate
     * confirmation, with ConfirmationDismissed for backing out of either.
     */
    data object RemarkEditorDeleteRequested : BibleWindowUiEvent
    data object RemarkEditorDeleteConfirmed : BibleWindowUiEvent
    data object RemarkEditorDismissRequested : BibleWindowUiEvent
    data object RemarkEditorDiscardConfirmed : BibleWindowUiEvent
    data object RemarkEditorConfirmationDismissed : BibleWindowUiEvent
    data class RemarkEditorAnchorMoved(val wordKey: BibleWordKey) : BibleWindowUiEvent
    data class RemarkReferenceActivated(val reference: RecognizedReference) : BibleWindowUiEvent

    // Footnotes.
    data object FootnoteViewerDismissRequested : BibleWindowUiEvent
    data class FootnoteBibleHyperlinkActivated(val reference: BibleReference) : BibleWindowUiEvent
    /**
     * moduleAbbreviation is nullable, so a footnote link that names no module can still be sent.
     */
    data class FootnoteCommentaryHyperlinkActivated(
        val moduleAbbreviation: String?,
        val reference: BibleReference,
    ) : BibleWindowUiEvent
    data class FootnoteDictionaryHyperlinkActivated(val topic: String) : BibleWindowUiEvent

    // Action mode.
    data class ActionModeLongPress(
        val fingerCount: Int,
        val wordKey: BibleWordKey?,
        val reference: BibleReference?,
        val verseKey: BibleChapterVerse?,
    ) : BibleWindowUiEvent
    data class StartActionModeInSubmode(val submode: BibleActionModeSubmode) : BibleWindowUiEvent
    data class ActionModeVerseToggled(val verseKey: BibleChapterVerse) : BibleWindowUiEvent
    data class ActionModeWordToggled(
        val wordKey: BibleWordKey,
        val wordKind: BibleContentWordKind,
    ) : BibleWindowUiEvent
    /**
     * wordsInRange is a List, so its order is kept and duplicates are not removed. A single
     * clearing flag covers the whole range, and endWordKey may be null.
     */
    data class ActionModeWordsPainted(
        val wordsInRange: List<BibleWordKey>,
        val endWordKey: BibleWordKey?,
        val clearing: Boolean,
    ) : BibleWindowUiEvent
    /**
     * Same shape as the words event, but for verse keys.
     */
    data class ActionModeVersesPainted(
        val versesInRange: List<BibleChapterVerse>,
        val endVerseKey: BibleChapterVerse?,
        val clearing: Boolean,
    ) : BibleWindowUiEvent
    data object ActionModeExit : BibleWindowUiEvent
    data class ActionModeSubmodeChanged(val submode: BibleActionModeSubmode) : BibleWindowUiEvent
    data object ActionModeSelectionSummaryClicked : BibleWindowUiEvent
    /**
     * Buttons are identified by plain string ids, so an unknown id still builds a valid event.
     */
    data class ActionModeButtonClicked(val buttonId: String) : BibleWindowUiEvent
    data class ActionModeButtonLongPressed(val buttonId: String) : BibleWindowUiEvent
    data object ClearPendingFingerSubmodePersistence : BibleWindowUiEvent
    data object ClearPendingSelectionModePersistence : BibleWindowUiEvent

    // Verses sharing and defect reports.
    data class VersesSharingPreferencesChanged(
        val preferences: VersesSharingPreferences,
        val expandedGroups: List<VersesSharingSettingsGroup>,
    ) : BibleWindowUiEvent
    data object VersesSharingDialogDismissed : BibleWindowUiEvent
    /**
     * Carries the preferences as they stand at the moment of the action, so it does not depend on
     * the last Changed event having been handled.
     */
    data class VersesSharingDialogPrimaryAction(val preferences: VersesSharingPreferences) : BibleWindowUiEvent
    data object VersesSharingReportDefect : BibleWindowUiEvent
    data object ClearPendingVersesSharingPersistence : BibleWindowUiEvent

    // Find in book and the content width adjusters.
    data class FindPanelToggled(val open: Boolean) : BibleWindowUiEvent
    data object ContentWidthAdjustersRevealRequested : BibleWindowUiEvent
    data object ContentWidthAdjustersHideRequested : BibleWindowUiEvent
    data class FindQueryChanged(val query: String) : BibleWindowUiEvent
    /**
     * Carries its own query, so the search does not rely on the last FindQueryChanged value.
     */
    data class FindSearchSubmitted(val query: String) : BibleWindowUiEvent
    data class FindOptionToggled(val option: FindInBibleBookOption) : BibleWindowUiEvent
    /**
     * Next and previous carry nothing, so any position they move from is held outside the event.
     */
    data object FindGoToNext : BibleWindowUiEvent
    data object FindGoToPrevious : BibleWindowUiEvent

    // Cross-references, annotations, commentaries and subheadings in the text.
    data class CrossReferencesInBibleTextFilterChanged(val filter: CrossReferenceInBibleTextFilter) : BibleWindowUiEvent
    data class CrossReferencesSortedByRelevanceChanged(val sortedByRelevance: Boolean) : BibleWindowUiEvent
    /**
     * Each reload request carries a Long id. Two requests with the same id are equal events, so a
     * later request can be told from an earlier one only by its id.
     */
    data class CrossReferencesContentReloadRequested(val requestId: Long) : BibleWindowUiEvent
    data object ClearPendingOpenUserDefinedCrossReferences : BibleWindowUiEvent
    data object ClearPendingUserDefinedCrossReferencesPosition : BibleWindowUiEvent
    data class AnnotationsContentReloadRequested(val requestId: Long) : BibleWindowUiEvent
    /**
     * Carries a requestId of the same kind as AnnotationsContentReloadRequested.
     */
    data class AnnotationsReloadLaidOut(val requestId: Long) : BibleWindowUiEvent
    /**
     * Tap and long press carry only the annotation id, as a string.
     */
    data class AnnotationGutterTapped(val annotationId: String) : BibleWindowUiEvent
    data class AnnotationGutterLongPressed(val annotationId: String) : BibleWindowUiEvent
    /**
     * Show and dismiss carry no payload, so they name no subheading of their own.
     */
    data object ShowCurrentSubheading : BibleWindowUiEvent
    data object DismissCurrentSubheading : BibleWindowUiEvent
}
