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
 * Single holder of the built-in profile defaults. It keeps one full baseline, common, plus a table
 * of per-configuration overlays that each rewrite a few fields of that baseline. Callers choose
 * defaults by configuration through forConfiguration. Both properties are initialised once, when
 * the object is first accessed.
 */
object ProfilePrefsDefaults {

    val common: ProfilePrefs = ProfilePrefs(
        global = null,
        bookSet = BookSetProfileContent(
            userBookSets = emptyList(),
            sortBookSetsByName = true,
            currentModuleBookSetBookOrder = BibleBooksOrderFallback.STANDARD
        ),
        modulesSelection = ModulesProfileContent(
            presentationOrder = emptyList(),
            hidden = emptyList(),
            shownWhenReadingBibleText = emptyList(),
            shownWhenOpeningNote = null,
            shownAsFavoriteByStrong = emptyList(),
            fullScreenModules = emptyList()
        ),
        workspace = WorkspaceProfileContent(
            helpWebUrlOverrideJson = "",
            versificationMode = VersificationMode.MODULE_KEEP_COMBINED,
            leftModuleLinkId = null,
            openLastViewOnStartup = false,
            showNavigationBar = true,
            hideNoCurrentNotesFolderScreen = false,
            controlPanelShownAlways = true,
            fullScreen = false,
            controlPanel = ControlPanelPreferences(
                placement = ControlPanelPlacement.BOTTOM,
                showLabels = true
            ),
            mainMenuArrangement = MainMenuArrangement(
                mainItemIds = MainMenuIds.DEFAULT_MAIN_ITEM_IDS,
                groupIds = MainMenuIds.DEFAULT_GROUP_IDS,
                labelOverrides = emptyMap()
            ),
            dashboardArrangement = DashboardArrangement(
                itemIds = DashboardArrangement.DEFAULT_ITEM_IDS,
                selectedItemIds = DashboardArrangement.DEFAULT_SELECTED_ITEM_IDS
            ),
            bibleWindowControlButtons = BibleWindowControlButtonArrangement(
                itemIds = BibleWindowControlButtonIds.DEFAULT_ITEM_IDS,
                selectedItemIds = BibleWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
                rowCount = 3,
                showLabels = true,
                collapsed = false
            ),
            commentaryWindowControlButtons = CommentaryWindowControlButtonIds.defaultArrangement(),
            dictionaryWindowControlButtons = DictionaryWindowControlButtonIds.defaultArrangement(),
            noteWindowControlButtons = NoteWindowControlButtonIds.defaultArrangement(),
            noteFormattingControlButtons = NoteFormattingControlButtonIds.defaultArrangement(),
            bibleActionModeButtons = BibleActionModeButtonArrangements(
                select = BibleWindowControlButtonArrangement(
                    itemIds = BibleActionModeSelectActionIds.DEFAULT_ITEM_IDS,
                    selectedItemIds = BibleActionModeSelectActionIds.DEFAULT_SELECTED_ITEM_IDS,
                    rowCount = 3,
                    showLabels = true,
                    collapsed = false,
                ),
                highlight = BibleWindowControlButtonArrangement(
                    itemIds = BibleActionModeHighlightActionIds.DEFAULT_ITEM_IDS,
                    selectedItemIds = BibleActionModeHighlightActionIds.DEFAULT_SELECTED_ITEM_IDS,
                    rowCount = 3,
                    showLabels = true,
                    collapsed = false,
                ),
                underline = BibleWindowControlButtonArrangement(
                    itemIds = BibleActionModeUnderlineActionIds.DEFAULT_ITEM_IDS,
                    selectedItemIds = BibleActionModeUnderlineActionIds.DEFAULT_SELECTED_ITEM_IDS,
                    rowCount = 3,
                    showLabels = true,
                    collapsed = false,
                ),
                speak = BibleWindowControlButtonArrangement(
                    itemIds = BibleActionModeTtsActionIds.DEFAULT_ITEM_IDS,
                    selectedItemIds = BibleActionModeTtsActionIds.DEFAULT_SELECTED_ITEM_IDS,
                    rowCount = 3,
                    showLabels = true,
                    collapsed = false,
                ),
            ),
            tiledBibleViews = true
        ),
        appearance = AppearanceProfileContent(
            userThemeName = "Material 1",
            hideIrrelevantButtons = false,
            autoDarkWhenDarkerModuleTheme = false,
            userCustomThemeNightModeByName = emptyMap(),
            tileThemeByCompositeKey = emptyMap(),
            mirrorAllSettings = true
        ),
        bible = BibleProfileContent(
            biblePosition = BiblePositionPreferences(
                defaultSelectionMode = BiblePositionSelectionMode.BROWSE,
                defaultButtonAction = BiblePositionButtonAction.TAP_SELECT_LONG_ENTRY,
                defaultBookLayout = BiblePositionBookLayout.GRID,
                chapterShortcuts = false,
                showChapterNumbers = false,
                showChaptersForSingleChapterBooks = true,
                showCompactBooks = false,
                showChapterCounts = true,
                showChapterGrid = false,
                collapsedBookGroupIds = emptyMap()
            ),
            interaction = BibleInteractionPreferences(
                scrollBy = BibleTextScrollBy.SCREEN,
                tapScreenEdgesForScrollingByPercent = 200,
                screenQuartersTapActions = ScreenQuartersTapActions(
                    screenWhenControlPanelShown = ScreenQuarterTapAction.SCREEN_BACK,
                    controlPanelWhenControlPanelShown = ScreenQuarterTapAction.SCREEN_FORWARD,
                    screenWhenControlPanelHidden = ScreenQuarterTapAction.SCREEN_BACK,
                    controlPanelWhenControlPanelHidden = ScreenQuarterTapAction.SCREEN_FORWARD
                ),
                bibleWindowTapAction = BibleWindowTapAction.HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL,
                followAccessCapabilityDisabled = true,
                ttsWordAction = BibleWordActionSettings(
                    action = BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS,
                    action2 = BibleWordAction.NO_ACTION,
                    action3 = BibleWordAction.NO_ACTION,
                    action4 = BibleWordAction.NO_ACTION,
                    enabled = true
                ),
                shownFeatures = BibleShownFeatures(
                    titleAbove = true,
                    footnotes = true,
                    strongNumbers = true,
                    coloredStrongNumbers = false,
                    coloredMorphology = false,
                    coloredLemmas = false,
                    clickableStrongNumbers = true,
                    clickableMorphology = false,
                    clickableLemmas = true,
                    attachments = true,
                    parallelCommentaries = true,
                    prophetsBooksHighlighting = false,
                    redLettersHighlighting = true,
                    justifiedText = true,
                    userMarksHighlighting = true,
                    userParagraphStyleApplying = true,
                    strongNumbersInMyNotes = true,
                    completedReadingPlanMarksHighlighting = false,
                    currentReadingPlanMarkHighlighting = false,
                    currentReadingPlaceMarkHighlighting = false,
                    spanFootnotesAcrossVerses = true,
                    verseNumbers = true,
                    emptyLineBeforeTitles = false,
                    chapterNumbers = true,
                    paragraphs = true,
                    inlineFootnotes = false,
                    crossReferenceMarks = true
                ),
                topSpecialButtonRow = null,
                actionModeFingerSubmodes = BibleActionModeFingerSubmodes(
                    first = BibleActionModeSubmode.SELECT,
                    second = BibleActionModeSubmode.HIGHLIGHT,
                    third = BibleActionModeSubmode.REMARK,
                    fourth = BibleActionModeSubmode.TTS
                ),
                actionModeTouchHighlightChapter = true,
                actionModeTextControlsToolbarShownDuringTtsReading = true,
                actionModeChapterControlsToolbarShownDuringTtsReading = true,
                volumeButtons = true,
                hardwareRemoteControl = true,
                verticalSwipeEnabled = false,
                horizontalSwipeEnabled = false,
                pinchToZoomEnabled = true,
                keepScreenOn = true,
                horizontalSwipeAction = HorizontalSwipeAction.NEXT_CHAPTER,
                horizontalSwipeActionWhenScrollingAllowed = HorizontalSwipeAction.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER,
                horizontalSwipeActionWithModifier = HorizontalSwipeAction.NEXT_BOOK,
                horizontalSwipeActionWithModifierWhenScrollingAllowed = HorizontalSwipeAction.PREVIOUS_BOOK,
                singleChapterMode = SingleChapterModeSettings(
                    hideChaptersInBibleWindowAndInSearchScopeWhenNeeded = false,
                    preferredVisibilityWhenNeeded = SingleChapterMode.SINGLE_CHAPTER_ALWAYS,
                    selectedBooks = SingleChapterModeSettings.DEFAULT_SELECTED_BOOKS
                )
            ),
            selectionMode = BibleSelectionModePreferences(
                dropSelectedVersesWhenClosingWindow = false,
                dropSelectedVersesWhenSwitchingChapter = false
            ),
            remarkEditing = BibleRemarkEditingPreferences(
                startMode = BibleRemarkEditingStartMode.LONG_TOUCH,
                keepActionModeOnCancel = true,
                keepRemarkModeAfterAdd = false,
                highlightEditedRemark = false
            ),
            markupToolPreferences = BibleMarkupToolPreferences(
                selectedHighlightingColor = 0,
                selectedUnderliningColor = 0,
                selectedParagraphStyle = 0
            ),
            versesSharing = BibleVersesSharingContent(
                initialQuickPresetKey = "main",
                currentQuickPresetKey = "main",
                quickPresetsByName = VersesSharingSettingsSets(
                    mapOf(
                        "main" to VersesSharingSettings(
                            templateName = "",
                            includeReference = true,
                            referencePlacement = 1,
                            referenceInBrackets = false,
                            includeModuleAbbreviation = true,
                            includeVerseNumbers = false,
                            verseSeparator = "",
                            eachVerseOnNewLine = false,
                            includeFootnotes = false,
                            includeStrongNumbers = false,
                            enclosingQuotesEnabled = true,
                            enclosingQuotes = EnclosingQuotes.DOUBLE_SYMMETRICAL,
                            includeRemarks = false,
                            includeBookmarks = false,
                            fullBookName = true,
                            customFormat = null,
                            includeSubheadings = false,
                            includeMorphology = false,
                            includeLemmas = false,
                            includeHyperlinks = false
                        ),
                        "text-only" to VersesSharingSettings.TEXT_ONLY
                    )
                ),
                defaultExpandedGroups = VersesSharingSettingsGroup.defaultExpanded.toList()
            ),
            bookmarks = BibleRemarksPreferences(
                bookSet = BookSetSelection.entireBible,
                searchQuery = "",
                lastBookmarkCategory = "",
                lastTag = "",
                lastFolder = ""
            ),
            comparison = BibleComparisonPreferences(
                slotBookSetIds = emptyList(),
                autoNextHistoryByTitle = false,
                autoNext = null,
                allowedLookupResultChoicesBeforeAutoNextTaps = true,
                farthestAutoNextTabsGroupIndex = null,
                lookupFromCommentary = false
            ),
            search = BibleSearchPreferences(
                bookSet = BookSetSelection.entireBible,
                lastPreferredBookSetName = null,
                currentModuleForRemarkSearch = ModuleSelectionForSearchMode.CURRENT,
                previousModuleForRemarkSearch = null,
                groupByModuleShown = emptyList(),
                settings = BibleSearchSettings(
                    searchMode = 0,
                    searchWholeWords = false,
                    searchCaseSensitively = true,
                    searchVerseRange = false,
                    removeDuplicates = false,
                    matchOnlyOneElement = false,
                    caseSensitive = false,
                    strictSearch = false,
                    useOrToSearchForSeveralWords = false,
                    searchMorphologyAndLemmas = true,
                    highlightHebrewAccents = false,
                    isBibleTextSearch = false,
                    fixWrongKeyboardLayout = false
                ),
                deepSearchInAnnotations = true,
                exactSearchInAnnotations = true,
                useReplacementModulesInSearch = true,
                useExclusionModulesInSearch = false,
                disabledInAppReplacementModulesInSearch = emptySet(),
                enabledInAppExclusionModulesInSearch = emptySet(),
                disabledInAppExclusionModulesInSearch = emptySet(),
                replaceInSearch = "",
                searchHistory = emptyList(),
                scopeSelectionShownSearchProfilesMode = false,
                shownSearchProfileIndex = 0
            ),
            balloons = BalloonUsagePreferences(
                forFootnotes = true,
                forCrossReferences = true,
                forStrongNumbers = true,
                forCommentaries = true,
                forDictionaryTopics = false,
                forRemarks = true
            ),
            strongNumberShowing = StrongNumberShowingSettings(
                bibleWindow = true,
                compareTranslations = false,
                infoKeys = false,
                myNotes = false,
                search = false,
                underlineHebrewForStrongNumbers = false,
                queryInLexicon = true,
                highlightHebrewAccents = true
            ),
            randomVerse = RandomVersePreferences(
                bookSet = BookSetSelection.entireBible,
                inNewWindow = false,
                randomBook = 230,
                randomChapter = 118,
                usePreviousVersesStatistics = true,
                excludePreviouslyROtVerses = true,
                fromVotd = false
            ),
            wordUsageStatistics = WordUsageStatisticsPreferences(
                bookSet = BookSetSelection.entireBible,
                wordUsageSource = WordUsageSource.STRONG_NUMBERS,
                wordUsagePercentageBase = WordUsagePercentageBase.ALL_OCCURRENCES,
                milestoneVersePosition = 5,
                showAccentsOfHebrewWordForms = true,
                ignoreWhitespace = true,
                ignoreDifferencesBetweenSmallAndCapitalLetters = false,
                lemmaReplacements = emptyMap()
            )
        ),
        comm = CommentaryProfileContent(
            verse = CommentaryForVersePreferences(
                slotShownModules = emptyList(),
                slotAutoNext = false,
                slotAutoNextGroup = null
            ),
            bibleTextRef = CommentaryInBibleTextPreferences(
                slotShownModules = emptyList(),
                slotAutoNext = false,
                slotAutoNextGroup = ""
            ),
            search = CommentarySearchPreferences(
                lastSearchQueryTitle = "",
                slotShownModules = emptyList(),
                slotAutoNext = false,
                currentModuleForSearch = ModuleSelectionForSearchMode.CURRENT,
                previousModuleForSearch = null,
                groupByModuleShown = emptyList(),
                lastPreferredModuleAbbreviation = null,
                searchWholeWords = false,
                searchInTopics = true
            ),
            lastSelectedModuleAbbreviation = null
        ),
        dict = DictionaryProfileContent(
            slotHeadword = "",
            slotShownModules = emptyMap(),
            slotAutoNextGroup = "",
            slotAutoNext = emptyMap(),
            search = DictionarySearchPreferences(
                lastSearchQueryTitle = "",
                slotShownModules = emptyList(),
                slotAutoNext = false,
                currentModuleForSearch = ModuleSelectionForSearchMode.CURRENT,
                previousModuleForSearch = null,
                groupByModuleShown = emptyList(),
                lastPreferredModuleAbbreviation = null,
                searchWholeWords = false,
                searchCaseSensitively = false,
                searchInDefinitions = false,
                searchInTopics = true,
                ignoreAccents = true
            ),
            topicLookup = DictionaryTopicLookupPreferences(
                lastLookupQuery = "",
                slotShownModules = emptyList(),
                currentModuleForLookup = ModuleSelectionForSearchMode.CURRENT,
                previousModuleForLookup = null,
                slotAutoNext = emptyList(),
                lastPreferredModuleAbbreviation = null,
                exactMatch = false,
                lookupInDefinitions = false,
                lookupAllModules = true
            ),
            strongLookup = StrongNumberUsagePreferences(
                bookSet = BookSetSelection.entireBible,
                slotShownModules = "",
                slotAutoNext = "",
                groupByBook = false,
                showWordForms = true,
                showMorphology = false,
                showLemmas = false,
                showTransliteration = false,
                sortByFrequency = false,
                caseSensitive = false,
                includeApocrypha = false,
                lastSelectedWordForm = null,
                showStatistics = true,
                lastStrongNumber = "",
                lastLexiconModule = "",
                exactStrongNumberMatch = false,
                history = emptyList()
            ),
            newModuleTopicSearchSettings = false,
            newModuleTopicSearchUseLevenshtein = false
        ),
        crossRefs = CrossReferenceProfileContent(
            selectedCrossReferenceModules = DEFAULT_CROSS_REFERENCES_SHOWN_IN_BIBLE_TEXT,
            currentSelectedCrossReferenceIndex = emptyList(),
            crossReferenceBookSet = BookSetSelection.entireBible,
            crossReferenceDeepSearchInAnnotations = true,
            lastManageCrossReferencesTabIndex = null,
            deepSearchInCrossReferenceTitles = "",
            lastSearchInCrossReferenceTitlesTabIndex = null,
            showCrossReferencesAtBeginningOfVerse = false
        ),
        subheadings = SubheadingProfileContent(
            showSubheadingsBehindVersesSeparatelyInYourNotes =
                true,
            showSubheadingsBehindVersesSeparatelyInSearch = true,
            subheadingCommentaryModulePairsByBookNumber = emptyMap(),
            subheadingCommentaryBookSet =
                BookSetSelection.entireBible,
        ),
        annotations = AnnotationProfileContent(
            primaryFilterId = "main",
            secondaryFilterId = "all",
            search = "",
            sorting = AnnotationsSorting.BIBLE_ORDER,
            listInfoType = AnnotationsListInfoType.VERSES_AND_COMMENTS,
            pinBook = true,
            storeSelectedFiltersForEachMode = false,
            useSpecificFiltersForPinnedBook = false,
            selectedBookSet = BookSetSelection.entireBible,
            swipeActionsEnabled = false,
            swipeActionsEnabledForFavourites = false
        ),
        memorize = MemorizeProfileContent(
            memorizeVerseSubtypeId = "main",
            memorizedWordsExcludeUserRemoved =
                MemorizeHiddenWordsType.INVISIBLE,
            memorizeWholeWords = true,
            memorizeIgnoreSpaces = false,
            percentOfWordsToFill = 8,
            minutesToSkipAfterUsingReserveWordsRemark = 0
        ),
        notesMainMenuItem = NoteProfileContent(
            lastEditedTitle = null,
            lastEditedWasZoomedIn = false,
            editorMode = null,
            shareNewNoteFontSize = 50.0f,
            showRelatedVersesInNewNote = false,
            showChooseModulesForSharingScreen = true,
            maxRecentAutomaticTitleStringsToKeep = 30,
            search = NotesSearchPreferences(
                query = "",
                slotShownFolderTitles = emptyList(),
                slotAutoNext = false
            )
        ),
        readingPlans = ReadingPlanProfileContent(
            showReadingPlanShortNameInBibleWindowTitle = emptyList(),
            lastStartedReadingType = null,
            currentSelectedReadingPlanName = null,
            history = null,
            reminderDisplayMode = false,
            keepFixedReadingDatesAtUnlock = false,
            ignoreFinishedInReadingPlanTab = true,
            ftsSearchAllOptions = false,
            stickyDuplicateWindowShowBookmarks = null
        ),
        readingPlaces = ReadingPlaceProfileContent(
            favoriteSeedPackageIds =
                ReadingPlaceProfileContent.defaultSeeds(),
            sorting =
                ReadingPlaceSortingType.UPDATED_AT,
            pinnedReadingPlaceId = ""
        ),
        bookAbbrev = BookAbbreviationProfileContent(
            recentSelectionDataSerialized =
                emptyList()
        ),
        tts = TtsProfileContent(
            ttsSpeed = 1.0f,
            ttsPitch = 1.0f,
            pauseDurationMs = 1.5f,
            ttsAutoShutdownMinutes = 0,
            lastSelectedFileEncodingOrdinal = null,
            selectedPronunciationForm = TtsProfileContent.DEFAULT_PRONUNCIATION_FORM,
            ttsReadFootnotes = true,
            htmlTtsVoice = 3,
            readVerseNumbersForTtsWhenTextTwoOrMoreHeaded = false,
            alwaysUseHtmlTts = false,
            ttsCapBehaviorOrdinalTargetLanguage = 20,
            alwaysReadFormattingWhenTtsVo = false,
            readWhenSpeaking = true
        )
    )

    // Per-configuration adjustments applied on top of [common].
    private val overlays: Map<ProfileDefaultsConfiguration, (ProfilePrefs) -> ProfilePrefs> = mapOf(
        ProfileDefaultsConfiguration.DESKTOP_AND_WEB to { prefs ->
            prefs.copy(
                workspace = prefs.workspace.copy(
                    controlPanel = prefs.workspace.controlPanel.copy(
                        placement = ControlPanelPlacement.TOP,
                        showLabels = false
                    )
                ),
                bible = prefs.bible.copy(
                    selectionMode = prefs.bible.selectionMode.copy(
                        dropSelectedVersesWhenClosingWindow = true
                    )
                )
            )
        }
    )

    /**
     * Returns the default profile preferences for a configuration. For DESKTOP_AND_WEB the result
     * equals common except for three fields: the control panel sits at TOP instead of BOTTOM, its
     * labels are hidden instead of shown, and selected verses are dropped when the window closes
     * (true instead of false). Values such as rowCount 3 or userThemeName "Material 1" pass
     * through untouched. Any configuration absent from the overlays map gets common as it is.
     */
    fun forConfiguration(configuration: ProfileDefaultsConfiguration): ProfilePrefs {
        // Map lookup yields null for a configuration with no overlay entry, and the elvis then
        // returns common itself rather than a copy. Every such caller holds the very same
        // instance, so two calls compare identical by reference. Anything that changed its nested
        // state in place would change the defaults seen by all later callers.
        val overlay = overlays[configuration] ?: return common
        // The overlay is invoked on every call. It always receives common, never the output of
        // another overlay, so entries in the map do not stack, and each overlay must state every
        // field it wants to differ from the baseline. Because it builds its result with copy, each
        // call for an overlaid configuration produces a fresh top-level object. Results from
        // separate calls are separate instances, so code that relies on reference identity or
        // caches by instance has to keep the first result rather than call again. Fields the
        // overlay does not name are carried over from common by copy. Nested copy is used at each
        // level (workspace, then controlPanel; bible, then selectionMode) so that only the
        // targeted leaf fields change and their siblings keep their baseline values without being
        // restated.
        return overlay(common)
    }
}
