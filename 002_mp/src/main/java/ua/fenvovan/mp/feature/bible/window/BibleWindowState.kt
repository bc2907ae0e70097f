package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.feature.annotation.AnnotationBibleCreateRequest
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseRequest
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorState
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseRequest
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseRequest
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextChapter
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesRequest
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.memorize.MemorizeBibleCreateRequest
import ua.fenvovan.mp.feature.note.AddSelectionToNoteRequest
import ua.fenvovan.mp.feature.readingplace.ReadingPlaceActionPrompt
import ua.fenvovan.mp.feature.subheading.CurrentSubheadingBalloonContent
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData

/**
 * Immutable per-window state, so every update produces a new instance through copy(). A fresh
 * instance starts with loading set to true, no error, and empty chapter data, so it never
 * dismisses the startup splash by itself. Nullable pending fields hold one queued request each,
 * with null meaning nothing is queued. Nullable editor and viewer fields are non-null only while
 * that UI is open. Tool fields such as selectIndividualWords and the color and underline indices
 * mirror profile preferences, and changes to them are queued through the matching pending
 * persistence field. The Long and Int revision and request-id fields start at zero.
 */
data class BibleWindowState(
    val loading: Boolean = true,
    val error: BibleWindowError? = null,
    val moduleAbbreviation: String = "",
    val currentReference: BibleReference = BibleReference(10, 1),
    val bookAbbreviation: String = "",
    val bookTitle: String = "",
    val maxVerseNumberInBook: Int = 0,
    val chapterContents: List<BibleChapterContent> = emptyList(),
    val chapterMarkup: Map<Int, BibleChapterMarkup> = emptyMap(),
    val chapterCrossReferences: Map<Int, CrossReferencesInBibleTextChapter> = emptyMap(),
    val bookAnnotations: AnnotationsInBibleTextBook = AnnotationsInBibleTextBook.EMPTY,
    val annotationsReloadRequestId: Long = 0L,
    val annotationsLaidOutRequestId: Long = 0L,
    val highlightedWordKey: BibleWordKey? = null,
    val highlightedWordKind: BibleContentWordKind? = null,
    val highlightedScrollWordLocation: BibleScrollWordLocation? = null,
    val cachedChapterNumbers: Set<Int> = emptySet(),
    val scrollPublishedChapterNumbers: Set<Int> = emptySet(),
    val chapterNumbers: List<Int> = emptyList(),
    val singleChapterOnly: Boolean = false,
    val memoryPressure: Boolean = false,
    val inTextCrossReferenceRevision: Int = 0,
    /** True once this window has reported the window- and text-ready barriers for startup splash dismissal. */
    val foregroundReady: Boolean = false,
    val contentRevision: Long = 0L,
    val appliedShownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT,
    val actionMode: BibleActionModeState = BibleActionModeState(),
    /** Whether the action-mode overflow menu is open. */
    val actionModeOverflowMenuOpen: Boolean = false,
    /** Whether the action-mode finger submodes are shown. */
    val actionModeFingerSubmodesShown: Boolean = false,
    /** Mirror of [BibleSelectionModePreferences] individual-word selection, owned per window. */
    val selectIndividualWords: Boolean = false,
    /** Current word highlighting color index; mirrors [BibleMarkupToolPreferences]. */
    val wordHighlightingColorIndex: Int = 0,
    /** Current underline color index; mirrors [BibleMarkupToolPreferences]. */
    val underlineColorIndex: Int = 0,
    /** Current underline line type; mirrors [BibleMarkupToolPreferences]. */
    val underlineTypeIndex: Int = 0,
    /** When true, the erase tool erases whole remarks. */
    val markupForcedEraseActive: Boolean = false,
    val pendingFingerSubmodePersistence: BibleActionModeFingerSubmodes? = null,
    val pendingSelectionModePersistence: BibleSelectionModePreferences? = null,
    val pendingMarkupToolPersistence: BibleMarkupToolPreferences? = null,
    /** Non-null while the verses sharing dialog is visible for the supplied launch mode. */
    val versesSharingOpenMode: VersesSharingDialogMode? = null,
    /** Non-null while the in-window remark editor is open. */
    val remarkEditor: BibleRemarkEditorState? = null,
    /** Non-null while the in-window footnote viewer is open. */
    val footnoteViewer: BibleFootnoteViewerState? = null,
    /** Generation token for the pending study-article balloon eviction. */
    val pendingStudyArticleBalloonEvictionGeneration: Long = 0L,
    val remarkEditingStartMode: BibleRemarkEditingStartMode = BibleRemarkEditingStartMode.LONG_TOUCH,
    val capitalizeSentences: Boolean = true,
    val recognizeModuleAbbreviationsInReferences: Boolean = false,
    val autoHyperlinkBibleReferencesAsYouType: Boolean = false,
    /** Request queued to activate a recognized reference from the open remark editor. */
    val pendingRemarkReferenceActivation: RecognizedReference? = null,
    /** Request queued by a tapped footnote Bible hyperlink. */
    val pendingFootnoteBibleHyperlinkActivation: BibleReference? = null,
    /** Request queued by a tapped footnote Commentary hyperlink. */
    val pendingFootnoteCommentaryHyperlinkActivation: FootnoteCommentaryHyperlink? = null,
    /** Request queued by a tapped footnote Dictionary hyperlink. */
    val pendingFootnoteDictionaryHyperlinkActivation: String? = null,
    /** Host-provided message shown when a dictionary topic could not be opened. */
    val pendingDictionaryTopicMissMessage: String? = null,
    /** Request queued for host-level dictionary topic opening from this Bible window. */
    val pendingOpenDictionaryTopic: PendingDictionaryTopicOpen? = null,
    /** Request queued for opening dictionary topics in several modules. */
    val pendingDictionaryTopicsFanOut: PendingDictionaryTopicsFanOut? = null,
    /** Host request to patch one selected remark word with its dictionary topic markup. */
    val pendingDictionaryWordTopicPatch: PendingDictionaryWordTopicPatch? = null,
    /** Request queued for host-level dictionary topic candidate picking from this Bible window. */
    val pendingOpenDictionaryTopicCandidates: DictionaryTopicCandidatesRequest? = null,
    val moduleContainsStrongNumbers: Boolean = false,
    /** Verses sharing preferences queued for persistence. */
    val pendingVersesSharingPersistence: VersesSharingPreferences? = null,
    /** Most recent verses-sharing action request. */
    val pendingVersesSharingAction: VersesSharingAction? = null,
    /** Group-expansion update queued for persistence. */
    val pendingVersesSharingExpandedGroups: List<VersesSharingSettingsGroup>? = null,
    /** Request to open the Verses in different modules dialog. */
    val pendingOpenVersesInDifferentModules: VersesInDifferentModulesRequest? = null,
    /** Request to open the Cross references for verse dialog. */
    val pendingOpenCrossReferencesForVerse: CrossReferencesForVerseRequest? = null,
    /** Request to open the Annotations for verse dialog. */
    val pendingOpenAnnotationsForVerse: AnnotationsForVerseRequest? = null,
    /** Request to open the Create Bible annotation dialog. */
    val pendingAnnotationBibleCreate: AnnotationBibleCreateRequest? = null,
    val pendingMemorizeBibleCreate: MemorizeBibleCreateRequest? = null,
    /** Request queued when the Add Selection To Note action was chosen. */
    val pendingAddSelectionToNote: AddSelectionToNoteRequest? = null,
    /** Request to open the Commentary-for-verse dialog. */
    val pendingOpenCommentaryForVerse: CommentaryForVerseRequest? = null,
    /** Request to open the User-defined cross references card. */
    val pendingOpenUserDefinedCrossReferences: UserDefinedCrossReferencesRequest? = null,
    /** Reading place prompt to show, if any. */
    val readingPlacePrompt: ReadingPlaceActionPrompt? = null,
    /** Reading Place profile delta queued for persistence. */
    val pendingReadingPlacePersistence: ReadingPlaceProfileContent? = null,
    /** Request to open the current reference in a Commentary window. */
    val pendingOpenInCommentaryWindow: PendingOpenInCommentaryWindow? = null,
    val pendingOpenCommentaryArticleBalloon: PendingOpenCommentaryArticleBalloon? = null,
    val pendingCloseCommentaryArticleBalloon: Boolean = false,
    val ttsCommentaryBalloonHighlightRange: IntRange? = null,
    /** Request to persist a User-defined Cross Reference source position. */
    val pendingUserDefinedCrossReferencesPosition: BibleReference? = null,
    val findInBook: FindInBibleBookState = FindInBibleBookState(),
    val contentWidthAdjustersVisible: Boolean = false,
    /** Cached current-subheading balloon content. */
    val currentSubheadingBalloon: CurrentSubheadingBalloonContent? = null,
    /** Navigation request emitted by TTS. */
    val pendingTtsNavigateReference: BibleReference? = null,
    /** TTS profile delta queued for persistence. */
    val pendingTtsProfilePersistence: TtsProfileContent? = null,
    /** TTS preferences this window speaks with (set, form, rate). */
    val ttsPreferences: TtsProfileContent = TtsProfileContent.DEFAULT,
    /** Selected-word pronunciation editor, when visible. */
    val wordPronunciationEditor: WordPronunciationEditorState? = null,
    /** Engine and voice state for the speaker submenus. */
    val ttsEngineVoiceSubmenu: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
    /** Whether the TTS auto-off duration dialog is visible. */
    val ttsAutoOffDialogVisible: Boolean = false,
    /** Whether the TTS language chooser is visible. */
    val ttsLanguageDialogVisible: Boolean = false,
    /** Current TTS language choice. */
    val ttsLanguagePreference: NoteTtsLanguagePreference = NoteTtsLanguagePreference.Auto,
) {
    /**
     * True when the startup splash should be dismissed: always on error, never while no chapters are known,
     * otherwise once the window is foreground-ready or the current chapter has content blocks.
     */
    internal fun shouldDismissStartupSplash(): Boolean = when {
        // Error is checked first so an error raised before any chapter numbers are known still
        // dismisses the splash. If this came after the empty-chapters check, a window that failed
        // early would keep the splash up, since that branch returns false.
        error != null -> true
        // This comes before the foregroundReady check, so the ready flag alone never dismisses the
        // splash while the chapter list is empty. With default values (no error, no chapters), the
        // result is false.
        chapterNumbers.isEmpty() -> false
        // Once the window has reported its ready barriers, content is not inspected. Otherwise
        // only the current chapter counts, and it must have at least one block. For example, if
        // currentReference is in chapter 3 and chapterContents holds only chapters 2 and 4, the
        // result is false. It is also false when chapter 3 is present but its blocks are empty.
        foregroundReady -> true
        else -> chapterContents.any { chapter ->
            chapter.chapterNumber == currentReference.chapterNumber && chapter.blocks.isNotEmpty()
        }
    }
}
