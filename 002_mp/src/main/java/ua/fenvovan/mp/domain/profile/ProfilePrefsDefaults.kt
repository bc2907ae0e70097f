/*
 * Builds the default profile preferences for a configuration from one fully spelled-out baseline
 * and an optional per-configuration adjustment. The baseline sets a starting value for every
 * section of ProfilePrefs, from book sets and modules through workspace, Bible, commentary,
 * dictionary, notes, reading plans and text-to-speech. A map keyed by configuration holds
 * functions that take that baseline and return a modified copy. Lookup goes through a single entry
 * point: it applies the matching function when one exists and otherwise hands back the baseline
 * unchanged. A private helper fills in the fixed display flags shared by the Bible action-mode
 * button bars.
 */
package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.domain.bible.sharing.EnclosingQuotes
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsSets
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.domain.bible.wordusage.WordUsagePercentageBase
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.annotation.AnnotationProfileContent
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.bible.BalloonUsagePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleComparisonPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleInteractionPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.BiblePositionPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleProfileContent
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.domain.profile.bible.BibleRemarksPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleTextScrollBy
import ua.fenvovan.mp.domain.profile.bible.BibleVersesSharingContent
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.profile.bible.SingleChapterMode
import ua.fenvovan.mp.domain.profile.bible.SingleChapterModeSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.profile.bible.WordUsageStatisticsPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeHighlightActionIds
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSelectActionIds
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeTtsActionIds
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeUnderlineActionIds
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionButtonAction
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode
import ua.fenvovan.mp.domain.profile.bookabbreviation.BookAbbreviationProfileContent
import ua.fenvovan.mp.domain.profile.bookset.BookSetProfileContent
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextPreferences
import ua.fenvovan.mp.domain.profile.commentary.CommentaryProfileContent
import ua.fenvovan.mp.domain.profile.commentary.CommentarySearchPreferences
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.crossreference.DEFAULT_CROSS_REFERENCES_SHOWN_IN_BIBLE_TEXT
import ua.fenvovan.mp.domain.profile.crossreference.CrossReferenceProfileContent
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryProfileContent
import ua.fenvovan.mp.domain.profile.dictionary.DictionarySearchPreferences
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryTopicLookupPreferences
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.dictionary.StrongNumberUsagePreferences
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuIds
import ua.fenvovan.mp.domain.profile.memorize.MemorizeHiddenWordsType
import ua.fenvovan.mp.domain.profile.memorize.MemorizeProfileContent
import ua.fenvovan.mp.domain.profile.moduleselection.ModulesProfileContent
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.note.NotesSearchPreferences
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.profile.readingplan.ReadingPlanProfileContent
import ua.fenvovan.mp.domain.profile.subheading.SubheadingProfileContent
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPreferences
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceSortingType

/**
 * Kotlin initializes this object's properties once, on first access, in declaration order, so
 * common is fully built before overlays exists. The overlay lambdas read only their prefs
 * argument, never common, so that order does not affect them. actionModeArrangement is a function
 * rather than a property, so it can be called while common is still being built. To give a new
 * configuration its own defaults, add an entry to overlays keyed by that configuration. Nothing
 * else needs to change, because forConfiguration falls back to common for any key without an
 * entry.
 */
object ProfilePrefsDefaults {

    /**
     * The single baseline, built once and returned by reference for every configuration without an
     * overlay. Its values must therefore suit all such configurations. Optional fields are typed
     * two ways: some module abbreviations default to an empty string
     * (primaryBibleModuleAbbreviation, currentDictionaryAbbreviation), while others default to
     * null (versificationId, moduleAbbreviation in the search sections). A change must keep
     * whichever form the field already uses. In the tap layout, both top quarters step back a
     * screen and both bottom quarters step forward. The four action-mode bars come from
     * actionModeArrangement. The Bible window bar is written out inline with the same trailing
     * width and menu flags.
     */
    val common: ProfilePrefs = ProfilePrefs(
        localizationLanguage = null,
        bookSets = BookSetProfileContent(
            customBookSets = emptyList(),
            moduleDefinedBooksOrder = true,
            booksOrderFallback = BibleBooksOrderFallback.STANDARD,
        ),
        modules = ModulesProfileContent(
            moduleSets = emptyList(),
            hiddenModules = emptyList(),
            moduleSelectionPreferences = emptyList(),
            moduleDownloadLastLanguage = null,
            moduleDownloadExpandedKinds = emptyList(),
            compositeBibleModules = emptyList(),
        ),
        workspace = WorkspaceProfileContent(
            primaryBibleModuleAbbreviation = "",
            versificationMode = VersificationMode.MODULE_KEEP_COMBINED,
            versificationId = null,
            showModuleVersificationWhereDiffers = true,
            showMenuTab = true,
            showWindowResizeGrips = true,
            showMaximizedBibleNormalizationButton = true,
            confirmAppExit = false,
            controlPanel = ControlPanelPreferences(
                placement = ControlPanelPlacement.BOTTOM,
                autoHide = false,
            ),
            mainMenuArrangement = MainMenuArrangement(
                mainItemIds = MainMenuIds.DEFAULT_MAIN_ITEM_IDS,
                groupIds = MainMenuIds.DEFAULT_GROUP_IDS,
                groupItemIds = emptyMap(),
            ),
            dashboardArrangement = DashboardArrangement(
                itemIds = DashboardArrangement.DEFAULT_ITEM_IDS,
                selectedItemIds = DashboardArrangement.DEFAULT_SELECTED_ITEM_IDS,
            ),
            bibleWindowControlButtons = BibleWindowControlButtonArrangement(
                itemIds = BibleWindowControlButtonIds.DEFAULT_ITEM_IDS,
                selectedItemIds = BibleWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
                wordLookupActionTextButtonMaxStandardWidths =
                    BibleWindowControlButtonArrangement.WORD_LOOKUP_ACTION_TEXT_BUTTON_MAX_STANDARD_WIDTHS_DEFAULT,
                showSelectedMainMenuItems = false,
                selectedMainMenuItemsAtBeginning = false,
            ),
            commentaryWindowControlButtons = CommentaryWindowControlButtonIds.defaultArrangement(),
            dictionaryWindowControlButtons = DictionaryWindowControlButtonIds.defaultArrangement(),
            noteWindowControlButtons = NoteWindowControlButtonIds.defaultArrangement(),
            noteFormattingControlButtons = NoteFormattingControlButtonIds.defaultArrangement(),
            bibleActionModeButtons = BibleActionModeButtonArrangements(
                selectVerses = actionModeArrangement(
                    BibleActionModeSelectActionIds.DEFAULT_ITEM_IDS,
                    BibleActionModeSelectActionIds.DEFAULT_SELECTED_ITEM_IDS,
                ),
                highlight = actionModeArrangement(
                    BibleActionModeHighlightActionIds.DEFAULT_ITEM_IDS,
                    BibleActionModeHighlightActionIds.DEFAULT_SELECTED_ITEM_IDS,
                ),
                underline = actionModeArrangement(
                    BibleActionModeUnderlineActionIds.DEFAULT_ITEM_IDS,
                    BibleActionModeUnderlineActionIds.DEFAULT_SELECTED_ITEM_IDS,
                ),
                tts = actionModeArrangement(
                    BibleActionModeTtsActionIds.DEFAULT_ITEM_IDS,
                    BibleActionModeTtsActionIds.DEFAULT_SELECTED_ITEM_IDS,
                ),
            ),
            chromePersisted = false,
        ),
        appearance = AppearanceProfileContent(
            activeStyleName = "Material 1",
            autoSelectByLanguage = false,
            autoSelectByModule = false,
            stylesForLanguages = emptyMap(),
            stylesForModules = emptyMap(),
            persisted = false,
        ),
        bible = BibleProfileContent(
            position = BiblePositionPreferences(
                selectionMode = BiblePositionSelectionMode.BROWSE,
                buttonAction = BiblePositionButtonAction.TAP_SELECT_LONG_ENTRY,
                bookLayout = BiblePositionBookLayout.GRID,
                fullBookNames = false,
                showVerseCountsWhenSelectingChapter = false,
                fitAllButtonsWithoutScrolling = true,
                newTestamentFromNewLine = true,
                showApocryphaIfPresent = true,
                showButtonsBackground = true,
                lastPositionsByBook = emptyMap(),
            ),
            interaction = BibleInteractionPreferences(
                bibleTextScrollBy = BibleTextScrollBy.SCREEN,
                smoothScrollDurationMs = 200,
                screenQuartersTapActions = ScreenQuartersTapActions(
                    leftTop = ScreenQuarterTapAction.SCREEN_BACK,
                    rightTop = ScreenQuarterTapAction.SCREEN_BACK,
                    leftBottom = ScreenQuarterTapAction.SCREEN_FORWARD,
                    rightBottom = ScreenQuarterTapAction.SCREEN_FORWARD,
                ),
                bibleWindowTapAction = BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP,
                scrollByTapOffWhenStrongNumbersShown = false,
                bibleWordActions = BibleWordActionSettings(
                    hyperlink = BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES,
                    hyperlinkExtraTap = BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS,
                    horizontalRub = BibleWordAction.NO_ACTION,
                    circling = BibleWordAction.NO_ACTION,
                    repeatedWordTapHavingSpecialAction = false,
                ),
                bibleShownFeatures = BibleShownFeatures(
                    showSubheadings = true,
                    showChaptersNumbering = true,
                    showVersesNumbering = true,
                    showParagraphs = true,
                    showContinuousText = false,
                    showFootnotes = true,
                    showCommentaryHyperlinks = true,
                    showCrossReferences = true,
                    showCrossReferencesInPopup = true,
                    showCrossReferencesModuleInfo = false,
                    showStrongNumbers = false,
                    highlightWordsOfJesus = true,
                    showExplanations = true,
                    showAnnotations = true,
                    showReadingPlaces = true,
                    showAnnotationBackground = true,
                    showAnnotationCategories = true,
                    showAnnotationComments = true,
                    showActiveAnnotationCategoryOnly = false,
                    showWordsHighlighting = true,
                    showRemarks = true,
                    showRemarkTimestamps = false,
                    showAccents = true,
                    showVowelizations = true,
                    justifyText = false,
                    wrapWordsIfSupported = true,
                ),
                referenceTargetBibleWindowId = null,
                bibleActionModeFingerSubmodes = BibleActionModeFingerSubmodes(
                    actionType1 = BibleActionModeSubmode.SELECT,
                    actionType2 = BibleActionModeSubmode.HIGHLIGHT,
                    actionType3 = BibleActionModeSubmode.UNDERLINE,
                    actionType4 = BibleActionModeSubmode.TTS,
                ),
                sameSettingsInAllBibleWindows = true,
                takingIntoAccountModuleInNavigationHistory = false,
                showLastStrongUsageInNavigationHistory = true,
                showLastCrossReferencesInNavigationHistory = true,
                suggestingVerseSelection = true,
                supportSearchInModuleSelectionDropdowns = true,
                usingNationalDigits = false,
                recognizeGestures = true,
                pinchChangesContentScale = true,
                swipe1LeftAction = HorizontalSwipeAction.NEXT_CHAPTER,
                swipe1RightAction = HorizontalSwipeAction.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER,
                swipe2LeftAction = HorizontalSwipeAction.NEXT_BOOK,
                swipe2RightAction = HorizontalSwipeAction.PREVIOUS_BOOK,
                singleChapterMode = SingleChapterModeSettings(
                    enabled = false,
                    mode = SingleChapterMode.SELECTED_BOOKS,
                    bookSet = SingleChapterModeSettings.DEFAULT_SELECTED_BOOKS,
                ),
            ),
            selectionMode = BibleSelectionModePreferences(
                selectIndividualWords = false,
                cancelIndividualWordsSelectionModeAfterUsage = true,
            ),
            remarkEditing = BibleRemarkEditingPreferences(
                startMode = BibleRemarkEditingStartMode.LONG_TOUCH,
                capitalizeSentences = true,
                recognizeModuleAbbreviationsInReferences = true,
                autoHyperlinkBibleReferencesAsYouType = true,
            ),
            markupTools = BibleMarkupToolPreferences(
                wordHighlightingColorIndex = 0,
                underlineColorIndex = 0,
                underlineTypeIndex = 0,
            ),
            sharing = BibleVersesSharingContent(
                copyingSetId = VersesSharingSettingsSets.MAIN_SET_ID,
                sharingSetId = VersesSharingSettingsSets.MAIN_SET_ID,
                settingsSets = VersesSharingSettingsSets().withTextOnlySetIfNoAlternatives(),
                expandedGroups = emptyList(),
            ),
            remarks = BibleRemarksPreferences(
                bookSet = BookSetSelection.entireBible,
                lastExportedCommentaryAbbreviation = "",
                lastExportedCommentaryDescription = "",
                lastExportedCommentaryAdditionalInfo = "",
                lastExportedCommentaryLanguage = "",
            ),
            comparison = BibleComparisonPreferences(
                excludedModuleAbbreviations = emptyList(),
                selectionFromModuleSet = false,
                moduleSetName = null,
                showingModuleDescriptions = false,
                copyingOnClick = null,
            ),
            search = BibleSearchPreferences(
                searchBookSet = BookSetSelection.entireBible,
                moduleSetName = null,
                moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
                moduleAbbreviation = null,
                excludedAbbreviations = emptyList(),
                searchSettings = BibleSearchSettings(
                    maxNumVersesBetweenSoughtWords = 0,
                    wholeWordsSearch = false,
                    wordsInArbitraryOrder = true,
                    matchAccents = false,
                    caseSensitiveSearch = false,
                    distinguishingQuoteAndDashTypes = false,
                    inWordsOfJesus = false,
                    inInsertedWords = false,
                    wordHighlights = false,
                    showResultsWithJesusAndInsertedMarkup = true,
                    showResultsWithStrongNumbers = false,
                    singleOccurrenceOfEveryHitVerse = false,
                    showStrongNumbersInAllWords = false,
                ),
                searchingAllWordHighlightColors = true,
                searchingAllWordUnderlineColors = true,
                searchingAllWordUnderlineTypes = true,
                searchingUnderlineColorAndStyleTogether = false,
                searchWordHighlightColorIndexes = emptySet(),
                searchWordUnderlineColorIndexes = emptySet(),
                searchWordUnderlineTypeIndexes = emptySet(),
                lastSearchText = "",
                searchHistory = emptyList(),
                copyingOnClick = false,
                listTopIndex = 0,
            ),
            balloon = BalloonUsagePreferences(
                openingInBalloonFootnote = true,
                openingInBalloonCommentary = true,
                openingInBalloonDictionaryTopic = true,
                openingInBalloonStrongTopic = true,
                showControlButtonsUnderBalloon = true,
                limitedToWindow = false,
            ),
            strongShowing = StrongNumberShowingSettings(
                showNumberItself = true,
                showMorphology = true,
                showLexeme = true,
                showTransliteration = true,
                showPronunciation = true,
                showShortDefinition = true,
                showCognates = false,
                showSynonyms = false,
            ),
            randomVerse = RandomVersePreferences(
                bookSet = BookSetSelection.entireBible,
                inSingleChapter = false,
                singleChapterBookNumber = RandomVersePreferences.DEFAULT_SINGLE_CHAPTER_BOOK_NUMBER,
                singleChapterChapterNumber = RandomVersePreferences.DEFAULT_SINGLE_CHAPTER_CHAPTER_NUMBER,
                singleChapterRussianNumbering = false,
                firstVerseOfRandomChapter = false,
                fromSentenceBeginning = true,
            ),
            wordUsageStatistics = WordUsageStatisticsPreferences(
                bookSet = BookSetSelection.entireBible,
                source = WordUsageSource.STRONG_NUMBERS,
                percentageBase = WordUsagePercentageBase.ALL_OCCURRENCES,
                top = WordUsageStatisticsPreferences.DEFAULT_TOP,
                normalizeWordForms = true,
                excludeFunctionWords = true,
                showExcluded = false,
                exclusionsByModule = emptyMap(),
            ),
        ),
        commentary = CommentaryProfileContent(
            forVerse = CommentaryForVersePreferences(
                excludedModuleAbbreviations = emptyList(),
                selectionFromModuleSet = false,
                moduleSetName = null,
            ),
            inBibleText = CommentaryInBibleTextPreferences(
                items = emptyList(),
            ),
            search = CommentarySearchPreferences(
                lastSearchText = "",
                searchHistory = emptyList(),
                ignoreAccents = true,
                moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
                moduleAbbreviation = null,
                excludedAbbreviations = emptyList(),
                moduleSetName = null,
                copyingOnClick = false,
                showingModuleDescriptions = false,
            ),
            copyingOnClickInCommentaryForVerse = null,
        ),
        dictionary = DictionaryProfileContent(
            currentDictionaryAbbreviation = "",
            currentLexiconAbbreviation = "",
            favoriteTopicsByModule = emptyMap(),
            search = DictionarySearchPreferences(
                lastSearchText = "",
                searchHistory = emptyList(),
                ignoreAccents = true,
                moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
                moduleAbbreviation = null,
                excludedAbbreviations = emptyList(),
                moduleSetName = null,
                copyingOnClick = false,
                topicsOnly = true,
                fromBeginning = true,
                showArticles = false,
                showingModuleDescriptions = false,
            ),
            topicLookup = DictionaryTopicLookupPreferences(
                lastSearchText = "",
                searchHistory = emptyList(),
                moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
                moduleAbbreviation = null,
                excludedAbbreviations = emptyList(),
                moduleSetName = null,
                copyingOnClick = false,
                fromBeginning = true,
                showingModuleDescriptions = false,
            ),
            strongUsage = StrongNumberUsagePreferences(
                bookSet = BookSetSelection.entireBible,
                bibleModuleAbbreviation = "",
                bibleModuleInBibleWindow = "",
                copyingOnClick = false,
                showingSummary = true,
                showingSingleWords = false,
                usingMorphology = false,
                sortingSummaryAlphabetically = false,
                sortingSummaryByMorphologyFirst = false,
                summaryInColumn = false,
                copyWithStrongNumbers = false,
                lastSummaryItem = null,
                byAnd = false,
                lastStrongNumberWithMorphology = "",
                lastStrongNumberLexicon = "",
                accessedAtLeastOnce = false,
            ),
            copyingTappedWordToClipboard = false,
        ),
        crossReference = CrossReferenceProfileContent(
            abbreviationsShownInBibleText = DEFAULT_CROSS_REFERENCES_SHOWN_IN_BIBLE_TEXT,
            abbreviationsExcludedInSeparateWindow = emptyList(),
            bookSet = BookSetSelection.entireBible,
            sortedByRelevance = true,
            copyingOnClickForVerse = null,
            currentUserDefinedAbbreviation = "",
            lastPosition = null,
            accessedAtLeastOnce = false,
        ),
        subheading = SubheadingProfileContent(
            matchingLanguageOnly = true,
            builtinReplacingOthers = false,
            excludedByLanguage = emptyMap(),
            bookSet = BookSetSelection.entireBible,
        ),
        annotation = AnnotationProfileContent(
            activeCollectionId = AnnotationProfileContent.DEFAULT_COLLECTION_ID,
            categoryId = "all",
            lastCategoryId = "",
            sorting = AnnotationsSorting.BIBLE_ORDER,
            listInfoType = AnnotationsListInfoType.VERSES_AND_COMMENTS,
            useTextSearchFilter = false,
            useBookSetFilter = false,
            showCategoryAlways = false,
            bookSet = BookSetSelection.entireBible,
            showTimestamps = false,
            maximizeCommentEntry = false,
        ),
        memorize = MemorizeProfileContent(
            activeCollectionId = MemorizeProfileContent.DEFAULT_COLLECTION_ID,
            hiddenWordsType = MemorizeHiddenWordsType.BLURRED,
            vibrateOnCorrectFirstLetter = true,
            reminderEnabled = false,
            reminderHour = MemorizeProfileContent.DEFAULT_REMINDER_HOUR,
            reminderMinute = MemorizeProfileContent.DEFAULT_REMINDER_MINUTE,
        ),
        note = NoteProfileContent(
            lastOpenNotePath = null,
            showNestedNotesWhenSelecting = true,
            notesTemplateRelativePath = null,
            notesSelectListAreaPercentage = NoteProfileContent.DEFAULT_LIST_AREA_PERCENTAGE,
            showSystemSelectionMenuInHtmlNotes = false,
            spellCheckingNotes = true,
            notesCountdownMinutes = NoteProfileContent.DEFAULT_COUNTDOWN_MINUTES,
            search = NotesSearchPreferences(
                lastSearchText = "",
                searchHistory = emptyList(),
                copyingOnClick = false,
            ),
        ),
        readingPlan = ReadingPlanProfileContent(
            selectedAbbreviations = emptyList(),
            lastBrowsedAbbreviation = null,
            lastOpenDirection = null,
            lastOpenScheduleAbbreviation = null,
            showActiveOnly = false,
            trackingReadingPlans = true,
            showingAdvancingAndLagging = true,
            autoSelectNextReadingPlanItem = true,
            currentItem = null,
        ),
        readingPlace = ReadingPlaceProfileContent(
            places = ReadingPlaceProfileContent.defaultSeeds(),
            sortingType = ReadingPlaceSortingType.UPDATED_AT,
            filter = "",
        ),
        bookAbbreviation = BookAbbreviationProfileContent(
            activeSetNames = emptyList(),
        ),
        tts = TtsProfileContent(
            rate = TtsProfileContent.DEFAULT_RATE,
            biblePitch = TtsProfileContent.DEFAULT_BIBLE_PITCH,
            ancillaryPitch = TtsProfileContent.DEFAULT_ANCILLARY_PITCH,
            pauseBetweenUnitsMs = 0,
            lexiconSetName = null,
            pronunciationForm = TtsProfileContent.DEFAULT_PRONUNCIATION_FORM,
            pinToCurrentPositionByDefault = true,
            autoOffNumChapters = TtsProfileContent.DEFAULT_AUTO_OFF_NUM_CHAPTERS,
            autoOffNumChaptersAlways = false,
            autoOffInMinutes = false,
            autoOffMinutes = TtsProfileContent.DEFAULT_AUTO_OFF_MINUTES,
            commentaryLinks = TtsProfileContent.DEFAULT_COMMENTARY_LINKS,
            phrasesAcrossVerses = TtsProfileContent.DEFAULT_PHRASES_ACROSS_VERSES,
        ),
    )

    // Per-configuration adjustments applied on top of [common].
    private val overlays: Map<ProfileDefaultsConfiguration, (ProfilePrefs) -> ProfilePrefs> = mapOf(
        ProfileDefaultsConfiguration.DESKTOP_AND_WEB to { prefs ->
            prefs.copy(
                workspace = prefs.workspace.copy(
                    controlPanel = prefs.workspace.controlPanel.copy(
                        placement = ControlPanelPlacement.TOP,
                    ),
                ),
            )
        }
    )

    /**
     * Returns the default profile preferences for a configuration. For DESKTOP_AND_WEB the result
     * equals common except that the control panel sits at TOP instead of BOTTOM. Values such as
     * activeStyleName "Material 1" pass through untouched. Any configuration absent from the overlays map gets common as it is.
     */
    fun forConfiguration(configuration: ProfileDefaultsConfiguration): ProfilePrefs {
        // The map lookup yields null for any configuration with no entry, and the elvis operator
        // then returns the shared common instance. Every such caller receives the very same
        // object. For example, DESKTOP_AND_WEB finds its lambda and continues to the overlay call
        // below, while any other key ends here with common. A caller that needs a modified variant
        // should copy the result rather than treat it as private to that caller.
        val overlay = overlays[configuration] ?: return common
        // The overlay is invoked on every call. It always receives common, never the output of
        // another overlay, so entries in the map do not stack, and each overlay must state every
        // field it wants to differ from the baseline. Because it builds its result with copy, each
        // call for an overlaid configuration produces a fresh top-level object. Results from
        // separate calls are separate instances, so code that relies on reference identity or
        // caches by instance has to keep the first result rather than call again. Fields the
        // overlay does not name are carried over from common by copy. Nested copy is used at each
        // level (workspace, then controlPanel) so that only the
        // targeted leaf fields change and their siblings keep their baseline values without being
        // restated.
        return overlay(common)
    }

    // Action-mode bars share one layout and differ only in their ids.
    private fun actionModeArrangement(
        itemIds: List<String>,
        selectedItemIds: List<String>,
    ): BibleWindowControlButtonArrangement =
        BibleWindowControlButtonArrangement(
            itemIds = itemIds,
            selectedItemIds = selectedItemIds,
            wordLookupActionTextButtonMaxStandardWidths =
                BibleWindowControlButtonArrangement.WORD_LOOKUP_ACTION_TEXT_BUTTON_MAX_STANDARD_WIDTHS_DEFAULT,
            showSelectedMainMenuItems = false,
            selectedMainMenuItemsAtBeginning = false,
        )
}
