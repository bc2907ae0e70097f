/*
 * Turns one classic settings JSON string into a Profile, a device workspace and a DeviceAppState,
 * plus diagnostics. importSettings parses the text once into a JsonObject, and every private
 * helper reads from that same root through null-tolerant readers (string, int, boolean, array). A
 * missing, null or unparsable primitive therefore falls back to a per-field default instead of
 * stopping the import. Custom book sets, module sets, hidden modules and verses-sharing sets are
 * built first because later fields refer to them. The profile is assembled next, then the device
 * workspace is derived from it and the device state is filled from the remaining display keys. Any
 * top-level key not listed in MAPPED_LEGACY_KEYS is reported in a single warning.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import ua.fenvovan.mp.data.profile.bible.ScreenQuarterTapActionDto
import ua.fenvovan.mp.domain.bible.sharing.EnclosingQuotes
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsSets
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.bookset.LegacyBookSetIndexMapper
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.annotation.AnnotationProfileContent
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.bible.BalloonUsagePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleComparisonPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleInteractionPreferences
import ua.fenvovan.mp.domain.profile.bible.BiblePositionPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleProfileContent
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleTextScrollBy
import ua.fenvovan.mp.domain.profile.bible.BibleVersesSharingContent
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.profile.bible.SingleChapterMode
import ua.fenvovan.mp.domain.profile.bible.SingleChapterModeSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.domain.profile.bookabbreviation.BookAbbreviationProfileContent
import ua.fenvovan.mp.domain.profile.bookset.BookSetProfileContent
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.domain.profile.commentary.CommentaryProfileContent
import ua.fenvovan.mp.domain.profile.commentary.CommentarySearchPreferences
import ua.fenvovan.mp.domain.profile.crossreference.CrossReferenceProfileContent
import ua.fenvovan.mp.domain.profile.defaultDeviceWorkspace
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryProfileContent
import ua.fenvovan.mp.domain.profile.dictionary.DictionarySearchPreferences
import ua.fenvovan.mp.domain.profile.dictionary.StrongNumberUsagePreferences
import ua.fenvovan.mp.domain.profile.moduleselection.HiddenModules
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionPreferences
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionTab
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet
import ua.fenvovan.mp.domain.profile.moduleselection.ModulesProfileContent
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic
import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnosticSeverity
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.profile.readingplan.ReadingPlanProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPreferences
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspace
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindow
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceFlowRules
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceColorMapping
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceSortingType
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.style.FenvoVanOriginalHighlightPalette

// Imports classic FenvoVan settings JSON into the profile, device workspace and device app state models.
class LegacyFenvoVanProfileImporter(
    private val json: Json = DEFAULT_PROFILE_JSON,
) {
    /**
     * Builds the whole import in one pass over the parsed root. now is written unchanged into both
     * profile timestamps and the device state's updatedAt, and is also passed to
     * defaultDeviceWorkspace. targetProfilePath becomes both the device workspace's profile path
     * and the device state's active profile path. When the input does not parse, the result
     * carries only an error diagnostic. Otherwise all three models are non-null, and diagnostics
     * hold at most one warning about unmapped keys.
     */
    fun importSettings(
        legacyJson: String,
        targetProfilePath: String = "user/profiles/default.profile.json",
        now: String,
    ): LegacyProfileImportResult {
        // A parse failure ends the import here. The exception's message, or a fixed text when it
        // has none, becomes the only ERROR diagnostic, and profile, deviceWorkspace and
        // deviceAppState are all null, so callers must check for null before using any of them.
        val root = try {
            // Decodes with the injected Json instance into a raw JsonObject rather than a typed
            // schema. Unknown keys are therefore kept on root, and legacyDiagnostics can list them
            // at the end.
            json.decodeFromString(JsonObject.serializer(), legacyJson)
        } catch (exception: SerializationException) {
            return LegacyProfileImportResult(
                profile = null,
                deviceWorkspace = null,
                deviceAppState = null,
                diagnostics = listOf(
                    SettingsDiagnostic(
                        SettingsDiagnosticSeverity.ERROR,
                        exception.message ?: "Legacy profile is not valid JSON.",
                    ),
                ),
            )
        }

        // A missing or null key gives the empty string. That value is the fallback module
        // abbreviation for every position read below and for any window that has no position.
        val mainBibleModuleAbbreviation = root.string("mainBibleModuleAbbreviation").orEmpty()
        // Entries that are not objects, or that lack an integer bookNumber or chapterNumber, are
        // dropped rather than kept as gaps, so later entries move up. With [invalid, A, B], window
        // 0 receives A and window 1 receives B.
        val positions = root.array("lastBiblePositionsInWindows").mapNotNull { element ->
            element.asBiblePosition(mainBibleModuleAbbreviation)
        }
        // An explicit count is clamped to 1..8, so 12 becomes 8 and 0 becomes 1. Without the key,
        // the number of usable positions is used, but never less than 1, so at least one window
        // always exists. The count and the positions list may differ in either direction: surplus
        // positions are ignored, and windows without a position get the start position below.
        val bibleWindowCount = root.int("bibleWindowsCount")?.coerceIn(1, 8)
            ?: positions.size.coerceAtLeast(1)
        // Index 0 always gets the id main_bible, and later windows get bible_ plus their 1-based
        // number, so index 2 becomes bible_3.
        val workspaceWindows = (0 until bibleWindowCount).map { index ->
            val position = positions.getOrNull(index)
            // A position's own non-blank module wins over the main one. A window with no position
            // starts at GENESIS_START, carrying the main abbreviation, or null when that
            // abbreviation is blank.
            ProfileWorkspaceWindow.defaultBible(
                id = if (index == 0) "main_bible" else "bible_${index + 1}",
                moduleAbbreviation = position?.moduleAbbreviation?.takeIf { abbreviation -> abbreviation.isNotBlank() }
                    ?: mainBibleModuleAbbreviation,
                position = position ?: SavedBiblePosition.GENESIS_START.copy(
                    moduleAbbreviation = mainBibleModuleAbbreviation.takeIf { abbreviation -> abbreviation.isNotBlank() },
                ),
            )
        }

        // Built before the preferences because every LegacyBookSetIndexMapper.fromLegacyIndex call
        // below receives this list together with its own index and custom selection string.
        val customBookSets = legacyCustomBookSets(root)
        // Module sets, hidden modules and quick-selection preferences each read their own keys and
        // do not depend on one another. They are only combined into ModulesProfileContent further
        // down.
        val moduleSets = legacyModuleSets(root)
        val moduleSelectionPreferences = legacyModuleSelectionPreferences(root)
        val hiddenModules = legacyHiddenModules(root)
        // The sets map must exist before the active id is chosen, because the id is accepted only
        // if it is one of these keys, including any changes made by
        // withTextOnlySetIfNoAlternatives.
        val versesSharingSettingsSets = legacyVersesSharingSettingsSets(
            root = root,
            fallbackMainBibleModuleAbbreviation = mainBibleModuleAbbreviation,
        )
        // Reuses the keys of the just-built map, so the chosen id always names a set that exists.
        // The same id later serves as both copyingSetId and sharingSetId.
        val activeVersesSharingSettingsSetId = legacyActiveVersesSharingSetId(
            root = root,
            availableSetIds = versesSharingSettingsSets.sets.keys,
        )
        // A blank name collapses to null, so the search preferences never carry an empty set name.
        // Every module set name read in this method follows the same takeIf isNotBlank pattern.
        val legacyBibleModuleSetNameForSearch = root.string("bibleModuleSetNameForSearch")
            ?.takeIf { name -> name.isNotBlank() }
        // Missing search text becomes an empty string, never null.
        val legacySearchText = root.string("lastSearchText").orEmpty()
        // Starts from ProfilePrefs.DEFAULT and replaces each section with values read from root.
        // Booleans follow conventions that decide what a missing key means. "== true" defaults to
        // false. "?: true" and "?: false" name the default outright. "== false" is true only for
        // an explicit false. A field fed root.boolean directly, such as the copyingOnClick fields,
        // stays null when its key is missing.
        val preferences = ProfilePrefs.DEFAULT.copy(
            localizationLanguage = root.string("interfaceLanguage")?.trim()?.takeIf { language -> language.isNotBlank() },
            bookSets = BookSetProfileContent(
                customBookSets = customBookSets,
                moduleDefinedBooksOrder = root.boolean("isModuleDefinedBooksOrder") ?: true,
                booksOrderFallback = if (root.boolean("isRussianNewTestamentBooksOrder") == true) {
                    // EASTERN needs an explicit true. False, null or a missing key all give
                    // STANDARD.
                    BibleBooksOrderFallback.EASTERN
                } else {
                    BibleBooksOrderFallback.STANDARD
                },
            ),
            workspace = WorkspaceProfileContent.DEFAULT.copy(
                primaryBibleModuleAbbreviation = mainBibleModuleAbbreviation,
                controlPanel = ControlPanelPreferences(
                    placement = if (root.boolean("isWindowControlsAtTheBottom") == true) {
                        // Bottom placement needs an explicit true. autoHide below also defaults to
                        // false when its key is missing.
                        ControlPanelPlacement.BOTTOM
                    } else {
                        ControlPanelPlacement.TOP
                    },
                    autoHide = root.boolean("isAutoHidingHeaderButtons") == true,
                ),
            ),
            appearance = AppearanceProfileContent.DEFAULT.copy(
                activeStyleName = root.string("currentThemeName")
                    ?.takeIf { value -> value.isNotBlank() }
                    ?.let(AppearanceStyleNames::normalizeStyleName)
                    ?: "Material 1",
                persisted = true,
            ),
            modules = ModulesProfileContent.DEFAULT.copy(
                moduleSets = moduleSets,
                hiddenModules = hiddenModules,
                moduleSelectionPreferences = moduleSelectionPreferences,
            ),
            note = NoteProfileContent.DEFAULT,
            bible = BibleProfileContent.DEFAULT.copy(
                position = BiblePositionPreferences.DEFAULT,
                interaction = BibleInteractionPreferences.DEFAULT.copy(
                    bibleTextScrollBy = when {
                        // The always flag is checked first, so when both legacy scroll flags are
                        // true the result is SINGLE_VERSE. SCREEN is used only when neither flag
                        // is true.
                        root.boolean("isScrollingByVerseAlways") == true ->
                            BibleTextScrollBy.SINGLE_VERSE

                        root.boolean("isScrollingByVerseWhenMultipleBibleWindows") == true ->
                            BibleTextScrollBy.SINGLE_VERSE_WHEN_SEVERAL_WINDOWS

                        else -> BibleTextScrollBy.SCREEN
                    },
                    smoothScrollDurationMs = (root.int("smoothScrollDurationMs") ?: 200).coerceIn(0, 2_000),
                    screenQuartersTapActions = ScreenQuartersTapActions(
                        leftTop = ScreenQuarterTapActionDto.fromLegacyTouchAction(root.int("leftTopQuarterTouchAction")),
                        rightTop = ScreenQuarterTapActionDto.fromLegacyTouchAction(root.int("rightTopQuarterTouchAction")),
                        leftBottom = ScreenQuarterTapActionDto.fromLegacyTouchAction(root.int("leftBottomQuarterTouchAction")),
                        rightBottom = ScreenQuarterTapActionDto.fromLegacyTouchAction(root.int("rightBottomQuarterTouchAction")),
                    ),
                    bibleWindowTapAction = BibleWindowTapAction.fromLegacyTouchAction(root.int("screenTouchAction")),
                    scrollByTapOffWhenStrongNumbersShown = root.boolean("isScrollByTapOffWhenStrongNumbersShown") ?: true,
                    bibleWordActions = BibleWordActionSettings(
                        hyperlink = BibleWordAction.safeValueOf(root.string("bibleWordActionHyperlink"))
                            .takeIf { action -> action != BibleWordAction.NO_ACTION }
                            ?: if (root.string("bibleWordActionHyperlink").isNullOrBlank()) {
                                // This branch runs only when the parsed hyperlink action is
                                // NO_ACTION. A missing or blank string then gives
                                // DICTIONARIES_THEN_STRONG_LEXICONS. A non-blank string keeps its
                                // own parse result, so a stored value that parses to NO_ACTION
                                // stays NO_ACTION. Any other parsed value is used as is. The four
                                // swipe actions below follow the same pattern, using NONE and
                                // their own defaults.
                                BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS
                            } else {
                                // For a non-blank string, this repeats the first safeValueOf call
                                // on the same text and so yields the same value.
                                BibleWordAction.safeValueOf(root.string("bibleWordActionHyperlink"))
                            },
                        hyperlinkExtraTap = BibleWordAction.safeValueOf(root.string("bibleWordActionHyperlinkExtraTap")),
                        horizontalRub = BibleWordAction.safeValueOf(root.string("bibleWordActionHorizontalRub")),
                        circling = BibleWordAction.safeValueOf(root.string("bibleWordActionCircling")),
                        repeatedWordTapHavingSpecialAction = root.boolean("isRepeatedWordTapHavingSpecialAction") ?: true,
                    ),
                    sameSettingsInAllBibleWindows = root.boolean("isSameSettingsInAllBibleWindows") ?: true,
                    takingIntoAccountModuleInNavigationHistory = root.boolean("isTakingIntoAccountModuleInNavigationHistory") ?: true,
                    suggestingVerseSelection = root.boolean("isSuggestingVerseSelection") ?: true,
                    usingNationalDigits = root.boolean("isUsingNationalDigits") ?: false,
                    recognizeGestures = root.boolean("isUsingGestures") ?: true,
                    pinchChangesContentScale = root.boolean("isPinchToZoom") ?: true,
                    swipe1LeftAction = HorizontalSwipeAction.safeValueOf(root.string("swipe1LeftAction"))
                        .takeIf { action -> action != HorizontalSwipeAction.NONE }
                        ?: if (root.string("swipe1LeftAction").isNullOrBlank()) HorizontalSwipeAction.NEXT_CHAPTER else HorizontalSwipeAction.safeValueOf(root.string("swipe1LeftAction")),
                    swipe1RightAction = HorizontalSwipeAction.safeValueOf(root.string("swipe1RightAction"))
                        .takeIf { action -> action != HorizontalSwipeAction.NONE }
                        ?: if (root.string("swipe1RightAction").isNullOrBlank()) HorizontalSwipeAction.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER else HorizontalSwipeAction.safeValueOf(root.string("swipe1RightAction")),
                    swipe2LeftAction = HorizontalSwipeAction.safeValueOf(root.string("swipe2LeftAction"))
                        .takeIf { action -> action != HorizontalSwipeAction.NONE }
                        ?: if (root.string("swipe2LeftAction").isNullOrBlank()) HorizontalSwipeAction.NEXT_BOOK else HorizontalSwipeAction.safeValueOf(root.string("swipe2LeftAction")),
                    swipe2RightAction = HorizontalSwipeAction.safeValueOf(root.string("swipe2RightAction"))
                        .takeIf { action -> action != HorizontalSwipeAction.NONE }
                        ?: if (root.string("swipe2RightAction").isNullOrBlank()) HorizontalSwipeAction.PREVIOUS_BOOK else HorizontalSwipeAction.safeValueOf(root.string("swipe2RightAction")),
                    singleChapterMode = SingleChapterModeSettings(
                        enabled = root.boolean("singleChapterNever") == false,
                        mode = if (root.boolean("singleChapterAlways") == true) {
                            // singleChapterAlways decides only the mode. Whether the feature is on
                            // comes from singleChapterNever, which enables it only when that key
                            // is stored as an explicit false. A missing key therefore leaves
                            // single-chapter mode disabled, whatever mode is chosen here.
                            SingleChapterMode.SINGLE_CHAPTER_ALWAYS
                        } else {
                            // Anything other than an explicit true, including a missing key,
                            // selects SELECTED_BOOKS. Its books come from the book set built next,
                            // which uses index 0 and the shown selection string when those keys
                            // are missing.
                            SingleChapterMode.SELECTED_BOOKS
                        },
                        bookSet = LegacyBookSetIndexMapper.fromLegacyIndex(
                            index = root.int("singleChapterBookSetIndex") ?: 0,
                            individualBooksSelection = root.string("singleChapterBookSetCustomSelection") ?: "230,240",
                            customBookSets = customBookSets,
                        ),
                    ),
                ),
                selectionMode = BibleSelectionModePreferences(
                    selectIndividualWords = root.boolean("isSelectingIndividualWords") == true,
                    cancelIndividualWordsSelectionModeAfterUsage = root.boolean("isCancellingIndividualWordsSelectionModeAfterUsage") == true,
                ),
                sharing = BibleVersesSharingContent.DEFAULT.copy(
                    copyingSetId = activeVersesSharingSettingsSetId,
                    sharingSetId = activeVersesSharingSettingsSetId,
                    settingsSets = versesSharingSettingsSets,
                ),
                comparison = BibleComparisonPreferences(
                    excludedModuleAbbreviations = root.stringArray(
                        "translationsAbbreviationsExcludedFromComparison",
                    ),
                    selectionFromModuleSet = root.boolean("isBibleModuleSelectionFromModuleSetForComparision") == true,
                    moduleSetName = root.string("bibleModuleSetNameForComparison")?.takeIf { name -> name.isNotBlank() },
                    showingModuleDescriptions = root.boolean("isShowingDetailedModuleInfoForTextsInDifferentModules") ?: true,
                    copyingOnClick = root.boolean("isCopyingOnClickInVersesInDifferentBibleModules"),
                ),
                search = BibleSearchPreferences.DEFAULT.copy(
                    lastSearchText = legacySearchText,
                    searchHistory = root.stringArray("searchHistory"),
                    copyingOnClick = root.boolean("isCopyingOnClickInSearchResults"),
                    searchBookSet = LegacyBookSetIndexMapper.fromLegacyIndex(
                        index = root.int("searchBookSetIndex") ?: 2,
                        individualBooksSelection = root.string("searchBookSetCustomSelection") ?: "",
                        customBookSets = customBookSets,
                    ),
                    moduleSetName = legacyBibleModuleSetNameForSearch,
                    moduleSelectionMode = if (root.boolean("isSearchingInModuleSets") == true) {
                        // SET needs an explicit true on isSearchingInModuleSets. Otherwise the
                        // mode is CURRENT, while moduleSetName above is stored either way. Among
                        // the search settings that follow, matchAccents is true only when
                        // isSearchingIgnoringAccents is stored as an explicit false, so a missing
                        // key gives false.
                        ModuleSelectionForSearchMode.SET
                    } else {
                        ModuleSelectionForSearchMode.CURRENT
                    },
                    searchSettings = BibleSearchSettings.DEFAULT.copy(
                        maxNumVersesBetweenSoughtWords = root.int("maxNumVersesBetweenSoughtWords") ?: 0,
                        wholeWordsSearch = root.boolean("isWholeWordsSearch") ?: false,
                        wordsInArbitraryOrder = root.boolean("isSearchingWordsInArbitraryOrder") ?: true,
                        matchAccents = root.boolean("isSearchingIgnoringAccents") == false,
                        caseSensitiveSearch = root.boolean("isCaseSensitiveSearch") ?: false,
                        distinguishingQuoteAndDashTypes = root.boolean("isSearchingDistinguishingQuoteAndDashTypes") ?: false,
                        inWordsOfJesus = root.boolean("isSearchingInWordsOfJesus") ?: false,
                        inInsertedWords = root.boolean("isSearchingInInsertedWords") ?: false,
                        wordHighlights = root.boolean("isSearchingWordHighlights") ?: false,
                        showResultsWithJesusAndInsertedMarkup = root.boolean("isShowingSearchResultsWithJesusAndInsertedWordsMarked") ?: true,
                        showResultsWithStrongNumbers = root.boolean("isShowingSearchResultsWithStrongNumbers") ?: false,
                        singleOccurrenceOfEveryHitVerse = root.boolean("isSearchingResultsWithSingeOccurrenceOfEveryHitVerse") ?: false,
                        showStrongNumbersInAllWords = root.boolean("isShowingSearchResultsWithStrongNumbersInAllWords") ?: false,
                    ),
                    searchingAllWordHighlightColors = root.boolean("isSearchingAllWordHighlightColors") ?: true,
                    searchingAllWordUnderlineColors = root.boolean("isSearchingAllWordUnderlineColors") ?: true,
                    searchingAllWordUnderlineTypes = root.boolean("isSearchingAllWordUnderlineTypes") ?: true,
                    searchingUnderlineColorAndStyleTogether = root.boolean("isSearchingUnderlineColorAndStyleTogether") ?: false,
                    searchWordHighlightColorIndexes = root.intList("searchWordHighlightColorIndexes").toSet(),
                    searchWordUnderlineColorIndexes = root.intList("searchWordUnderlineColorIndexes").toSet(),
                    searchWordUnderlineTypeIndexes = root.intList("searchWordUnderlineTypeIndexes").toSet(),
                ),
                balloon = BalloonUsagePreferences.DEFAULT.copy(
                    openingInBalloonFootnote = root.boolean("isOpeningInBalloonFootnote") ?: true,
                    openingInBalloonCommentary = root.boolean("isOpeningInBalloonCommentary") ?: true,
                    openingInBalloonDictionaryTopic = root.boolean("isOpeningInBalloonDictionaryTopic") ?: false,
                    openingInBalloonStrongTopic = root.boolean("isOpeningInBalloonStrongTopic") ?: false,
                ),
                strongShowing = StrongNumberShowingSettings.DEFAULT.copy(
                    showNumberItself = root.boolean("isShowingStrongNumberItself") ?: true,
                    showMorphology = root.boolean("isShowingStrongNumberMorphology") ?: false,
                    showLexeme = root.boolean("isShowingStrongNumberLexeme") ?: false,
                    showTransliteration = root.boolean("isShowingStrongNumberTransliteration") ?: false,
                    showPronunciation = root.boolean("isShowingStrongNumberPronunciation") ?: false,
                    showShortDefinition = root.boolean("isShowingStrongNumberShortDefinition") ?: false,
                    showCognates = root.boolean("isShowingCognateStrongNumbers") ?: true,
                    showSynonyms = root.boolean("isShowingSynonymousStrongNumbers") ?: true,
                ),
                randomVerse = RandomVersePreferences.DEFAULT.copy(
                    bookSet = LegacyBookSetIndexMapper.fromLegacyIndex(
                        index = root.int("randomVerseBookSetIndex") ?: 2,
                        individualBooksSelection = root.string("randomVerseBookSetCustomSelection") ?: "",
                        customBookSets = customBookSets,
                    ),
                    inSingleChapter = root.boolean("randomVerseInSingleChapter") == true,
                    singleChapterBookNumber = root.objectOrNull("randomVerseSingleChapter")
                        ?.int("bookNumber")
                        ?: 230,
                    singleChapterChapterNumber = root.objectOrNull("randomVerseSingleChapter")
                        ?.int("chapterNumber")
                        ?: 118,
                    singleChapterRussianNumbering = root.boolean("randomVerseSingleChapterRussianNumbering") ?: true,
                    firstVerseOfRandomChapter = root.boolean("isGoingToFirstVerseInRandomChapter") ?: true,
                    fromSentenceBeginning = root.boolean("isRandomSentence") == true,
                ).normalized(),
            ),
            commentary = CommentaryProfileContent.DEFAULT.copy(
                forVerse = CommentaryForVersePreferences.DEFAULT.copy(
                    excludedModuleAbbreviations = root.stringArray(
                        "commentariesAbbreviationsExcludedFromComparison",
                    ),
                ),
                search = CommentarySearchPreferences.DEFAULT.copy(
                    ignoreAccents = root.boolean("commentariesSearchIgnoreAccents") == true,
                    moduleSelectionMode = if (root.boolean("commentariesSearchModuleSelectionIsFromModuleSet") == true) {
                        // Same mapping as Bible search: SET only for an explicit true flag,
                        // CURRENT for false or a missing key. The set name is stored regardless of
                        // the mode.
                        ModuleSelectionForSearchMode.SET
                    } else {
                        ModuleSelectionForSearchMode.CURRENT
                    },
                    moduleSetName = root.string("commentariesSearchModuleSetName")?.takeIf { name -> name.isNotBlank() },
                    excludedAbbreviations = root.stringArray("commentariesAbbreviationsExcludedFromSearch"),
                    copyingOnClick = root.boolean("commentariesSearchIsCopyingOnClick"),
                ),
                copyingOnClickInCommentaryForVerse = root.boolean("isCopyingOnClickInCommentariesForVerse"),
            ),
            dictionary = DictionaryProfileContent.DEFAULT.copy(
                currentDictionaryAbbreviation = root.string("lastDictionaryAbbreviation").orEmpty(),
                currentLexiconAbbreviation = root.string("lastStrongLexiconAbbreviation").orEmpty(),
                copyingTappedWordToClipboard = root.boolean("isCopyingTappedWordToClipboard") == true,
                search = DictionarySearchPreferences.DEFAULT.copy(
                    searchHistory = root.stringArray("dictionarySearchHistory"),
                    ignoreAccents = root.boolean("dictionarySearchIgnoreAccents") == true,
                    topicsOnly = root.boolean("dictionarySearchInTopicsOnly") == true,
                    fromBeginning = root.boolean("dictionarySearchFromBeginnig") == true,
                    showArticles = root.boolean("dictionarySearchShowArtices") ?: true,
                    moduleSelectionMode = if (root.boolean("dictionarySearchModuleSelectionIsFromModuleSet") == true) {
                        // Dictionary search uses the same rule. Among the neighbouring flags,
                        // showArticles alone defaults to true, and every other dictionary search
                        // flag defaults to false.
                        ModuleSelectionForSearchMode.SET
                    } else {
                        ModuleSelectionForSearchMode.CURRENT
                    },
                    moduleSetName = root.string("dictionarySearchModuleSetName")?.takeIf { name -> name.isNotBlank() },
                    copyingOnClick = root.boolean("dictionarySearchIsCopyingOnClick"),
                ),
                strongUsage = StrongNumberUsagePreferences.DEFAULT.copy(
                    bookSet = LegacyBookSetIndexMapper.fromLegacyIndex(
                        index = root.int("strongNumberSearchBookSetIndex") ?: 2,
                        individualBooksSelection = root.string("strongNumberSearchBookSetCustomSelection") ?: "",
                        customBookSets = customBookSets,
                    ),
                    bibleModuleAbbreviation = root.string("strongNumberUsageTranslationForSearch").orEmpty(),
                    bibleModuleInBibleWindow = root.string("strongNumberUsageTranslationInBibleWindow").orEmpty(),
                    copyingOnClick = root.boolean("isCopyingOnClickInStrongNumberUsage"),
                    showingSummary = root.boolean("isShowingStrongNumberUsageSummary") ?: true,
                    showingSingleWords = root.boolean("isShowingSingleWordsInStrongNumberUsage") == true,
                    usingMorphology = root.boolean("isUsingMorphologyInStrongNumberUsage") == true,
                    sortingSummaryAlphabetically = root.boolean("isSortingStrongNumberUsageSummaryAlphabetically") == true,
                    sortingSummaryByMorphologyFirst = root.boolean("isSortingStrongNumberUsageSummaryByMorphologyFirst") == true,
                    summaryInColumn = root.boolean("isStrongNumberUsageSummaryInColumn") == true,
                    copyWithStrongNumbers = root.boolean("isStrongNumberUsageCopyWithStrongNumbers") == true,
                    lastSummaryItem = root.string("lastStrongNumberSummaryItem")
                        ?.takeIf { value -> value.isNotBlank() },
                    byAnd = root.boolean("isStrongNumberUsageByAnd") ?: true,
                    lastStrongNumberWithMorphology = root.string("lastStrongNumberWithMorphology").orEmpty(),
                    lastStrongNumberLexicon = root.string("lastStrongNumberLexicon").orEmpty(),
                ),
            ),
            crossReference = CrossReferenceProfileContent.DEFAULT.copy(
                copyingOnClickForVerse = root.boolean("isCopyingOnClickInCrossReferencesForVerse"),
            ),
            annotation = AnnotationProfileContent.DEFAULT.copy(
                activeCollectionId = AnnotationProfileContent.collectionIdFromClassic(root.string("activeBookmarksFileName")),
            ),
            readingPlan = ReadingPlanProfileContent.DEFAULT.copy(
                selectedAbbreviations = root.stringArray("selectedReadingPlanAbbreviations"),
                lastBrowsedAbbreviation = root.string("readingPlanAbbreviation")
                    ?.takeIf { value -> value.isNotBlank() },
                trackingReadingPlans = root.boolean("isTrackingReadingPlans") == true,
                showingAdvancingAndLagging = root.boolean("isShowingReadingPlansAdvancingAndLagging") ?: true,
                autoSelectNextReadingPlanItem = root.boolean("isAutoSelectNextReadingPlanItem") == true,
                currentItem = legacyReadingPlanItem(root),
            ),
            readingPlace = legacyReadingPlaces(
                root = root,
                customBookSets = customBookSets,
            ),
            bookAbbreviation = BookAbbreviationProfileContent.normalized(
                root.stringArray("activeDesiredAbbreviationSetNames"),
            ),
        )

        // The window count is at least 1, so this list is never empty and the active window is
        // always the first one, main_bible.
        val workspace = ProfileWorkspace(
            windows = workspaceWindows,
            activeWindowId = workspaceWindows.firstOrNull()?.id.orEmpty(),
        )
        // Both timestamps take the same now value. The workspace holds only the Bible windows
        // built above, with their positions and modules.
        val profile = Profile(
            createdAt = now,
            updatedAt = now,
            prefs = preferences,
            workspace = workspace,
        )
        // Built after the profile because it takes the profile itself as input. legacyArrangements
        // supplies the two layouts in the same landscape-then-portrait order as the
        // DEFAULT_LANDSCAPE to DEFAULT_PORTRAIT pair.
        val deviceWorkspace = defaultDeviceWorkspace(
            profilePath = targetProfilePath,
            profile = profile,
            now = now,
            arrangements = legacyArrangements(root),
        )
        // Collects device-level display settings. fontsScalePercentage is read twice. Its value,
        // defaulting to 100, is normalized into contentScalePercentage. legacyLocalAppExtensions
        // also stores the raw number as text, but only when the key exists. Screen-off minutes
        // default to 5, and the system-default flag defaults to AutomaticScreenOff.DEFAULT's
        // value, before normalized() runs.
        val deviceAppState = DeviceAppState(
            updatedAt = now,
            activeProfilePath = targetProfilePath,
            appearanceMode = when {
                // Following the system wins over the explicit night flag, so both true gives
                // SYSTEM. DAY is used only when neither flag is true.
                root.boolean("isNightModeAsInSystem") == true -> AppearanceMode.SYSTEM
                root.boolean("isNightMode") == true -> AppearanceMode.NIGHT
                else -> AppearanceMode.DAY
            },
            screenOrientationLock = when {
                // Portrait is tested first, so when both locks are true the result is PORTRAIT.
                // With neither lock true, orientation is left to the system.
                root.boolean("isPortraitOrientationLocked") == true -> ScreenOrientationLock.PORTRAIT
                root.boolean("isLandscapeOrientationLocked") == true -> ScreenOrientationLock.LANDSCAPE
                else -> ScreenOrientationLock.SYSTEM
            },
            automaticScreenOff = AutomaticScreenOff(
                useSystemDefault = root.boolean("isDefaultScreenOffTime")
                    ?: AutomaticScreenOff.DEFAULT.useSystemDefault,
                minutes = root.int("screenOffMinutes") ?: 5,
            ).normalized(),
            contentScalePercentage = WorkspaceContentScale.normalizedPercentage(
                root.int("fontsScalePercentage") ?: 100,
            ),
            extensions = legacyLocalAppExtensions(root),
        )
        // Diagnostics here come only from legacyDiagnostics, so a successful import reports either
        // nothing or a single WARNING.
        return LegacyProfileImportResult(
            profile = profile,
            deviceWorkspace = deviceWorkspace,
            deviceAppState = deviceAppState,
            diagnostics = legacyDiagnostics(root),
        )
    }

    /**
     * Maps two legacy flags to a (landscape, portrait) pair. A missing
     * isArrangingWindowsSideBySide keeps both defaults, and false stacks windows in both
     * orientations. True places windows side by side in landscape; portrait is stacked unless the
     * landscape-only flag is explicitly false. Example: side-by-side true with landscape-only
     * missing gives sideBySide to stacked.
     */
    private fun legacyArrangements(root: JsonObject): Pair<WorkspaceArrangement, WorkspaceArrangement> {
        // Both custom arrangements share this one rule object with wrapping turned off. The
        // defaults used for a missing flag bring their own rules.
        val singleLineFlowRules = WorkspaceFlowRules(
            wrapEnabled = false,
        )
        // The side-by-side and stacked arrangements differ only in their layout mode.
        val sideBySide = WorkspaceArrangement(
            mode = WorkspaceLayoutMode.SIDE_BY_SIDE,
            rules = singleLineFlowRules,
        )
        val stacked = WorkspaceArrangement(
            mode = WorkspaceLayoutMode.STACKED,
            rules = singleLineFlowRules,
        )
        // No else branch is needed because null, false and true cover every value of Boolean?.
        return when (root.boolean("isArrangingWindowsSideBySide")) {
            null -> WorkspaceArrangement.DEFAULT_LANDSCAPE to WorkspaceArrangement.DEFAULT_PORTRAIT
            false -> stacked to stacked
            // Only an explicit false extends side by side to portrait as well. True or a missing
            // key keeps portrait stacked.
            true -> if (root.boolean("isArrangingWindowsSideBySideInLandscapeOnly") == false) {
                sideBySide to sideBySide
            } else {
                sideBySide to stacked
            }
        }
    }

    /**
     * Keeps the raw legacy scale numbers as text under keys prefixed with legacy. Each entry is
     * added only when its key holds an integer, so the map can be empty.
     */
    private fun legacyLocalAppExtensions(root: JsonObject): Map<String, String> = buildMap {
        root.int("fontsScalePercentage")?.let { value -> put("legacy.fonts_scale_percentage", value.toString()) }
        root.int("interfaceFontsScalePercentage")?.let { value ->
            put("legacy.interface_fonts_scale_percentage", value.toString())
        }
    }

    /**
     * Lists every top-level key outside MAPPED_LEGACY_KEYS, sorted, in one WARNING. Keys inside
     * nested objects are not examined. The count covers all unmapped keys, but at most 20 names
     * are printed, followed by ", ..." when there are more. For example, 25 unmapped keys give the
     * count 25, the first 20 names alphabetically and the ellipsis. No unmapped keys gives an
     * empty list.
     */
    private fun legacyDiagnostics(root: JsonObject): List<SettingsDiagnostic> {
        val unmapped = root.keys
            .filterNot { key -> key in MAPPED_LEGACY_KEYS }
            .sorted()
        if (unmapped.isEmpty()) return emptyList()
        return listOf(
            SettingsDiagnostic(
                severity = SettingsDiagnosticSeverity.WARNING,
                message = "Legacy profile import left ${unmapped.size} top-level setting(s) unmapped: ${unmapped.take(20).joinToString(", ")}${if (unmapped.size > 20) ", ..." else ""}",
            ),
        )
    }

    /**
     * Turns one lastBiblePositionsInWindows entry into a position. It returns null when the entry
     * is not an object or lacks an integer bookNumber or chapterNumber. A blank or missing
     * translation falls back to the given abbreviation, verseNumber may stay null, and verseScroll
     * defaults to 0.
     */
    private fun JsonElement.asBiblePosition(fallbackModuleAbbreviation: String): SavedBiblePosition? {
        val value = this as? JsonObject ?: return null
        val bookNumber = value.int("bookNumber") ?: return null
        val chapterNumber = value.int("chapterNumber") ?: return null
        return SavedBiblePosition(
            moduleAbbreviation = value.string("translation")?.takeIf { it.isNotBlank() } ?: fallbackModuleAbbreviation,
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = value.int("verseNumber"),
            verseScroll = value.int("verseScroll") ?: 0,
        )
    }

    /**
     * Gives null both when the key is missing and when its value is anything other than an object,
     * so callers can chain the result with ?.
     */
    private fun JsonObject.objectOrNull(key: String): JsonObject? = this[key] as? JsonObject

    /**
     * The primitive readers share one pattern: a missing key or JSON null gives null, and so does
     * content that does not parse as the requested type. A value that is an object or array makes
     * jsonPrimitive throw. contentOrNull returns the text of numbers and booleans too, so a stored
     * 5 reads as "5".
     */
    private fun JsonObject.string(key: String): String? =
        this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull

    /**
     * Content that is not a whole number within Int range, such as 2.5 or "abc", reads as null,
     * and the caller's default is used instead.
     */
    private fun JsonObject.int(key: String): Int? =
        this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.intOrNull

    /**
     * Content that is not a boolean reads as null. The == true, == false and ?: conventions at
     * each call site then decide the resulting value.
     */
    private fun JsonObject.boolean(key: String): Boolean? =
        this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.booleanOrNull

    /**
     * Follows the same null rules as the readers above, for decimal numbers.
     */
    private fun JsonObject.double(key: String): Double? =
        this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.doubleOrNull

    /**
     * A missing key or JSON null yields an empty array, so callers can iterate without null
     * checks. A value that is not an array makes jsonArray throw.
     */
    private fun JsonObject.array(key: String): JsonArray =
        this[key]?.takeIf { it !is JsonNull }?.jsonArray ?: JsonArray(emptyList())

    /**
     * Elements whose content is not an integer are dropped, so [1, "x", 3] gives [1, 3]. Order and
     * duplicates are kept, and callers that need a set convert afterwards.
     */
    private fun JsonObject.intList(key: String): List<Int> = array(key).mapNotNull { element -> element.jsonPrimitive.intOrNull }

    /**
     * Each primitive element is kept as its text, so numbers become strings. JSON null elements
     * are dropped because contentOrNull returns null for them.
     */
    private fun JsonObject.stringArray(key: String): List<String> = array(key).mapNotNull { element -> element.jsonPrimitive.contentOrNull }

    /**
     * Returns the saved reading-plan item, or null when it is absent, not an object, has a blank
     * plan abbreviation, or lacks any of bookNumber, startChapterNumber and endChapterNumber.
     * Verse numbers, day and item default to 0, and both flags default to false.
     */
    private fun legacyReadingPlanItem(root: JsonObject): ReadingPlanItem? {
        val value = root["readingPlanItem"] as? JsonObject ?: return null
        val planAbbreviation = value.string("readingPlanAbbreviation")?.takeIf { it.isNotBlank() } ?: return null
        val startBookNumber = value.int("bookNumber") ?: return null
        val startChapterNumber = value.int("startChapterNumber") ?: return null
        val endChapterNumber = value.int("endChapterNumber") ?: return null
        // The zero checks come after the null checks, so a stored 0 in book, start chapter or end
        // chapter ends the import of the item just as a missing key does.
        if (startBookNumber == 0 || startChapterNumber == 0 || endChapterNumber == 0) return null
        return ReadingPlanItem(
            readingPlanAbbreviation = planAbbreviation,
            day = value.int("dayNumber") ?: 0,
            evening = value.boolean("isEvening") == true,
            item = value.int("itemNumber") ?: 0,
            bookNumber = startBookNumber,
            startChapter = startChapterNumber,
            startVerse = value.int("startVerseNumber") ?: 0,
            endChapter = endChapterNumber,
            endVerse = value.int("endVerseNumber") ?: 0,
            russianNumbering = value.boolean("russianNumbering") == true,
        )
    }

    /**
     * Builds the reading-place section. The legacy value may be the array itself or an object that
     * wraps it under readingPlaces. Any other shape is treated as having no items.
     */
    private fun legacyReadingPlaces(
        root: JsonObject,
        customBookSets: List<CustomBookSet>,
    ): ReadingPlaceProfileContent {
        // Legacy colors are stored as integers and mapped onto this palette by
        // ReadingPlaceColorMapping.nearestIndex. A missing color is passed in as 0.
        val colorPalette = FenvoVanOriginalHighlightPalette.annotationCategoryColors
        val readingPlacesJson = root["readingPlaces"]
        val rawItems = when (readingPlacesJson) {
            is JsonArray -> readingPlacesJson
            is JsonObject -> readingPlacesJson["readingPlaces"] as? JsonArray ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        // Ids use the raw array index, so skipped non-object entries leave gaps. For example,
        // [place, 5, place] yields imported-0 and imported-2.
        val items = rawItems.mapIndexedNotNull { index, element ->
            val item = element as? JsonObject ?: return@mapIndexedNotNull null
            val name = item.string("name").orEmpty()
            // Missing numeric fields default to 0, and the positivity check below treats a 0 as
            // meaning there is no reference.
            val bookNumber = item.int("bookNumber") ?: 0
            val chapterNumber = item.int("chapterNumber") ?: 0
            val verseNumber = item.int("verseNumber") ?: 0
            val legacyColor = item.int("color") ?: 0
            val legacyRussianNumbering = item.boolean("isRussianNumbering")
            // A reference is kept only when book, chapter and verse are all positive. Otherwise
            // the place is still imported, with its name, color and book set, but with a null
            // reference. For example, book 1, chapter 5, verse 0 gives no reference.
            val hasReference = bookNumber > 0 && chapterNumber > 0 && verseNumber > 0
            ReadingPlace(
                id = "imported-$index",
                name = name,
                colorIndex = ReadingPlaceColorMapping.nearestIndex(legacyColor, colorPalette),
                bookSet = LegacyBookSetIndexMapper.fromLegacyIndex(
                    index = item.int("bookSetIndex") ?: 2,
                    individualBooksSelection = item.string("bookSetCustomSelection") ?: "",
                    customBookSets = customBookSets,
                ),
                reference = if (hasReference) BibleReferenceNative(
                    bookNumber = bookNumber,
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    versificationId = ReadingPlace.versificationIdFromLegacyRussianNumbering(legacyRussianNumbering),
                ) else null,
                updatedAt = item.string("dateUpdated")?.takeIf { it.isNotBlank() },
            )
        }
        // Only 1 selects NAME. A 0, a missing key or any other number sorts by update time.
        val sortingType = when (root.int("readingPlacesSortingType") ?: 0) {
            1 -> ReadingPlaceSortingType.NAME
            else -> ReadingPlaceSortingType.UPDATED_AT
        }
        val filter = root.string("readingPlacesFilter").orEmpty()
        // Null here means the key was missing, so the DEFAULT places are kept and only sorting and
        // filter change. A key that is present but has no usable items takes the second branch and
        // yields an empty places list.
        if (readingPlacesJson == null) {
            return ReadingPlaceProfileContent.DEFAULT.copy(
                sortingType = sortingType,
                filter = filter,
            )
        }
        return ReadingPlaceProfileContent(
            places = items,
            sortingType = sortingType,
            filter = filter,
        )
    }

    /**
     * Reads four per-kind arrays in the fixed order BIBLE, COMMENTARY, DICTIONARY, DEVOTION and
     * concatenates the results. Only entries of type SELECTED_MODULES with a non-blank name are
     * kept. Module abbreviations are trimmed and empty ones dropped, and an empty abbreviation
     * list still produces a set.
     */
    private fun legacyModuleSets(root: JsonObject): List<ModuleSet> = listOf(
        ModuleKind.BIBLE to "bibleModuleSets",
        ModuleKind.COMMENTARY to "commentariesModuleSets",
        ModuleKind.DICTIONARY to "dictionaryModuleSets",
        ModuleKind.DEVOTION to "devotionsModuleSets",
    ).flatMap { (kind, jsonKey) ->
        root.array(jsonKey).mapNotNull { element ->
            val value = element as? JsonObject ?: return@mapNotNull null
            // type may be stored as a number or as a name. A number is converted to a name through
            // LegacyModuleSetType.fromOrdinal. If that gives null, the raw text of type is used
            // instead; for a number that text is its digits, which never equals SELECTED_MODULES,
            // so the entry is skipped.
            val legacyType = value.int("type")?.let { ordinal -> LegacyModuleSetType.fromOrdinal(ordinal) }?.name
                ?: value.string("type")
            if (legacyType != "SELECTED_MODULES") return@mapNotNull null
            val name = value.string("name")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            ModuleSet(
                kind = kind,
                name = name,
                moduleAbbreviations = value.stringArray("moduleAbbreviations")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() },
            )
        }
    }

    /**
     * Entries that are not objects, or that have a blank name, are skipped. Ids come from the raw
     * array index, so a skipped entry leaves a gap. bookSelection is passed to
     * parseLegacyIndividualBookNumbers unchanged, or as an empty string when missing.
     */
    private fun legacyCustomBookSets(root: JsonObject): List<CustomBookSet> =
        root.array("customBookSets").mapIndexedNotNull { index, element ->
            val value = element as? JsonObject ?: return@mapIndexedNotNull null
            val name = value.string("name")?.takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
            CustomBookSet(
                id = "imported-custom-book-set-$index",
                name = name,
                bookNumbers = LegacyBookSetIndexMapper.parseLegacyIndividualBookNumbers(
                    value.string("bookSelection").orEmpty(),
                ),
            )
        }

    /**
     * Produces at most one entry per kind, in the order BIBLE, COMMENTARY, DICTIONARY, DEVOTION. A
     * kind is omitted when its from-set flag is not true and its set name is blank or missing.
     */
    private fun legacyModuleSelectionPreferences(root: JsonObject): List<ModuleSelectionPreferences> = buildList {
        addIfPresent(
            kind = ModuleKind.BIBLE,
            fromSet = root.boolean("isBibleModuleSelectionFromModuleSetForQuickSelection") == true,
            setName = root.string("bibleModuleSetNameForQuickSelection"),
        )
        addIfPresent(
            kind = ModuleKind.COMMENTARY,
            fromSet = root.boolean("commentariesModuleQuickSelectionIsFromModuleSet") == true,
            setName = root.string("commentariesModuleQuickSelectionModuleSetName"),
        )
        addIfPresent(
            kind = ModuleKind.DICTIONARY,
            fromSet = root.boolean("dictionaryModulesSelectionIsFromModuleSet") == true,
            setName = root.string("dictionaryModuleSetName"),
        )
        addIfPresent(
            kind = ModuleKind.DEVOTION,
            fromSet = root.boolean("devotionsModuleQuickSelectionIsFromModuleSet") == true,
            setName = root.string("devotionsModuleQuickSelectionModuleSetName"),
        )
    }

    private companion object {
        // Top-level legacy keys handled by the import; any other key is reported in the diagnostics.
        val MAPPED_LEGACY_KEYS: Set<String> = setOf(
            "activeBookmarksFileName",
            "activeDesiredAbbreviationSetNames",
            "bibleModuleSetNameForComparison",
            "bibleModuleSetNameForQuickSelection",
            "bibleModuleSetNameForSearch",
            "bibleModuleSets",
            "bibleWindowsCount",
            "bibleWordActionCircling",
            "bibleWordActionHorizontalRub",
            "bibleWordActionHyperlink",
            "bibleWordActionHyperlinkExtraTap",
            "commentariesAbbreviationsExcludedFromComparison",
            "commentariesAbbreviationsExcludedFromSearch",
            "commentariesAbbreviationsExcludedFromSelection",
            "commentariesModuleQuickSelectionIsFromModuleSet",
            "commentariesModuleQuickSelectionModuleSetName",
            "commentariesModuleSets",
            "commentariesSearchIgnoreAccents",
            "commentariesSearchIsCopyingOnClick",
            "commentariesSearchModuleSelectionIsFromModuleSet",
            "commentariesSearchModuleSetName",
            "copyVersesReferenceType",
            "currentThemeName",
            "currentWordEnhancementsForTtsSetName",
            "customBookSets",
            "devotionsAbbreviationsExcludedFromSelection",
            "devotionsModuleQuickSelectionIsFromModuleSet",
            "devotionsModuleQuickSelectionModuleSetName",
            "devotionsModuleSets",
            "dictionaryModuleSetName",
            "dictionaryModuleSets",
            "dictionaryModulesSelectionIsFromModuleSet",
            "dictionarySearchFromBeginnig",
            "dictionarySearchHistory",
            "dictionarySearchIgnoreAccents",
            "dictionarySearchInTopicsOnly",
            "dictionarySearchIsCopyingOnClick",
            "dictionarySearchModuleSelectionIsFromModuleSet",
            "dictionarySearchModuleSetName",
            "dictionarySearchShowArtices",
            "enclosingQuotes",
            "fontsScalePercentage",
            "interfaceFontsScalePercentage",
            "interfaceLanguage",
            "isAddingEmptyLineAfterHeadings",
            "isAllowingLeadingAndTrailingEllipsis",
            "isArrangingWindowsSideBySide",
            "isArrangingWindowsSideBySideInLandscapeOnly",
            "isAutoCopyingVerses",
            "isAutoHidingHeaderButtons",
            "isAutoSelectNextReadingPlanItem",
            "isBibleModuleSelectionFromModuleSetForComparision",
            "isBibleModuleSelectionFromModuleSetForQuickSelection",
            "isCancellingIndividualWordsSelectionModeAfterUsage",
            "isCaseSensitiveSearch",
            "isCopyingAncillaryInformation",
            "isCopyingEveryVerseWithNewLine",
            "isCopyingOnClickInCommentariesForVerse",
            "isCopyingOnClickInCrossReferencesForVerse",
            "isCopyingOnClickInSearchResults",
            "isCopyingOnClickInStrongNumberUsage",
            "isCopyingOnClickInVersesInDifferentBibleModules",
            "isCopyingTappedWordToClipboard",
            "isCopyingWithVerseNumbers",
            "isEnclosingCitedTextIntoQuotes",
            "isGoingToFirstVerseInRandomChapter",
            "isDefaultScreenOffTime",
            "isNightMode",
            "isNightModeAsInSystem",
            "isOpeningInBalloonCommentary",
            "isOpeningInBalloonDictionaryTopic",
            "isOpeningInBalloonFootnote",
            "isOpeningInBalloonStrongTopic",
            "isPortraitOrientationLocked",
            "isLandscapeOrientationLocked",
            "isPreservingListItemsSelectionOrder",
            "isRandomSentence",
            "isReferenceOnSeparateLine",
            "isReferenceWithBookAbbreviation",
            "isReferenceWithModuleAbbreviation",
            "isReferenceWithModuleAbbreviationAtTheBeginning",
            "isReferenceWithModuleAbbreviationInParentheses",
            "isRepeatedWordTapHavingSpecialAction",
            "isReplacingAlternativeNonAsciiCharsWhenCopying",
            "isModuleDefinedBooksOrder",
            "isRussianNewTestamentBooksOrder",
            "isSameSettingsInAllBibleWindows",
            "isScrollByTapOffWhenStrongNumbersShown",
            "isScrollingByVerseAlways",
            "isScrollingByVerseWhenMultipleBibleWindows",
            "isSearchingAllWordHighlightColors",
            "isSearchingAllWordUnderlineColors",
            "isSearchingAllWordUnderlineTypes",
            "isSearchingDistinguishingQuoteAndDashTypes",
            "isSearchingIgnoringAccents",
            "isSearchingInInsertedWords",
            "isSearchingInModuleSets",
            "isSearchingInWordsOfJesus",
            "isSearchingResultsWithSingeOccurrenceOfEveryHitVerse",
            "isSearchingUnderlineColorAndStyleTogether",
            "isSearchingWordHighlights",
            "isSearchingWordsInArbitraryOrder",
            "isSelectingIndividualWords",
            "isShowingDetailedModuleInfoForTextsInDifferentModules",
            "isShowingReadingPlansAdvancingAndLagging",
            "isShowingSearchResultsWithJesusAndInsertedWordsMarked",
            "isShowingSearchResultsWithStrongNumbers",
            "isShowingSearchResultsWithStrongNumbersInAllWords",
            "isShowingSingleWordsInStrongNumberUsage",
            "isShowingStrongNumberItself",
            "isShowingStrongNumberLexeme",
            "isShowingStrongNumberMorphology",
            "isShowingStrongNumberPronunciation",
            "isShowingStrongNumberShortDefinition",
            "isShowingStrongNumberTransliteration",
            "isShowingCognateStrongNumbers",
            "isShowingSynonymousStrongNumbers",
            "isShowingStrongNumberUsageSummary",
            "isSimplifyingReferenceAtTheBeginning",
            "isSortingStrongNumberUsageSummaryAlphabetically",
            "isSortingStrongNumberUsageSummaryByMorphologyFirst",
            "isStrongNumberUsageByAnd",
            "isStrongNumberUsageCopyWithStrongNumbers",
            "isStrongNumberUsageSummaryInColumn",
            "isSuggestingVerseSelection",
            "isTakingIntoAccountModuleInNavigationHistory",
            "isTrackingReadingPlans",
            "isPinchToZoom",
            "isUsingGestures",
            "isUsingMorphologyInStrongNumberUsage",
            "isUsingNationalDigits",
            "isWholeWordsSearch",
            "isWindowControlsAtTheBottom",
            "lastBiblePositionsInWindows",
            "lastDictionaryAbbreviation",
            "lastSearchText",
            "lastStrongLexiconAbbreviation",
            "lastStrongNumberLexicon",
            "lastStrongNumberSummaryItem",
            "lastStrongNumberWithMorphology",
            "leftBottomQuarterTouchAction",
            "leftTopQuarterTouchAction",
            "mainBibleModuleAbbreviation",
            "maxNumVersesBetweenSoughtWords",
            "notesName",
            "numberingMode",
            "randomVerseBookSetCustomSelection",
            "randomVerseBookSetIndex",
            "randomVerseInSingleChapter",
            "randomVerseSingleChapter",
            "randomVerseSingleChapterRussianNumbering",
            "readingPlanAbbreviation",
            "readingPlanItem",
            "readingPlaces",
            "readingPlacesFilter",
            "readingPlacesSortingType",
            "rightBottomQuarterTouchAction",
            "rightTopQuarterTouchAction",
            "screenOffMinutes",
            "screenTouchAction",
            "searchBookSetCustomSelection",
            "searchBookSetIndex",
            "searchHistory",
            "searchWordHighlightColorIndexes",
            "searchWordUnderlineColorIndexes",
            "searchWordUnderlineTypeIndexes",
            "selectedReadingPlanAbbreviations",
            "singleChapterAlways",
            "singleChapterBookSetCustomSelection",
            "singleChapterBookSetIndex",
            "singleChapterNever",
            "smoothScrollDurationMs",
            "strongDictionariesAbbreviationsExcludedFromSelection",
            "strongNumberSearchBookSetCustomSelection",
            "strongNumberSearchBookSetIndex",
            "strongNumberUsageTranslationForSearch",
            "strongNumberUsageTranslationInBibleWindow",
            "swipe1LeftAction",
            "swipe1RightAction",
            "swipe2LeftAction",
            "swipe2RightAction",
            "translationsAbbreviationsExcludedFromComparison",
            "translationsAbbreviationsExcludedFromSelection",
            "verseNumbersSubscriptIfFalseSuperscriptIfTrue",
            "versesSharingSettingsSetIndex",
            "versesSharingSettingsSets",
            "wordDictionariesAbbreviationsExcludedFromSelection",
        )
    }

    /**
     * Builds one HiddenModules entry per kind that has any exclusions. For dictionaries, the
     * word-dictionary list and the strong-dictionary list are merged in that order, trimmed and
     * deduplicated, so ["A", " B"] and ["B"] become ["A", "B"].
     */
    private fun legacyHiddenModules(root: JsonObject): List<HiddenModules> {
        val strongDictionariesAbbreviationsExcludedFromSelection = root.stringArray("strongDictionariesAbbreviationsExcludedFromSelection")
        val wordDictionariesAbbreviationsExcludedFromSelection = root.stringArray("wordDictionariesAbbreviationsExcludedFromSelection")

        val dictionaryAbbreviations = (wordDictionariesAbbreviationsExcludedFromSelection + strongDictionariesAbbreviationsExcludedFromSelection)
            .map { abbreviation -> abbreviation.trim() }
            .filter { abbreviation -> abbreviation.isNotEmpty() }
            .distinct()

        return buildList {
            // Entries follow the fixed kind order. Bible, commentary and devotion lists go
            // straight to addHidden, which trims them but does not deduplicate them.
            addHidden(kind = ModuleKind.BIBLE, root.stringArray("translationsAbbreviationsExcludedFromSelection"))
            addHidden(kind = ModuleKind.COMMENTARY, root.stringArray("commentariesAbbreviationsExcludedFromSelection"))
            addHidden(kind = ModuleKind.DICTIONARY, dictionaryAbbreviations)
            addHidden(kind = ModuleKind.DEVOTION, root.stringArray("devotionsAbbreviationsExcludedFromSelection"))
        }
    }

    /**
     * Trims the abbreviations, drops empty ones and adds nothing when none remain, so the list
     * never holds an entry with no abbreviations.
     */
    private fun MutableList<HiddenModules>.addHidden(kind: ModuleKind, abbreviations: List<String>) {
        val cleaned = abbreviations.map { it.trim() }.filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) return
        add(HiddenModules(kind = kind, moduleAbbreviations = cleaned))
    }

    /**
     * Stores the root-level sharing settings under the id main. Each object in
     * versesSharingSettingsSets is stored under the id setIdFromLegacyIndex gives for its raw
     * index, and skipping a non-object entry does not shift later indexes. The finished sets pass
     * through withTextOnlySetIfNoAlternatives before being returned.
     */
    private fun legacyVersesSharingSettingsSets(
        root: JsonObject,
        fallbackMainBibleModuleAbbreviation: String,
    ): VersesSharingSettingsSets {
        val mainSettings = legacyVersesSharingSettings(
            source = root,
            isRootSettings = true,
            fallbackMainBibleModuleAbbreviation = fallbackMainBibleModuleAbbreviation,
            fallbackSetName = "",
        )
        val alternativeSets = root.array("versesSharingSettingsSets")
            .mapIndexedNotNull { index, element ->
                val value = element as? JsonObject ?: return@mapIndexedNotNull null
                VersesSharingSettingsSets.setIdFromLegacyIndex(index) to legacyVersesSharingSettings(
                    source = value,
                    isRootSettings = false,
                    fallbackMainBibleModuleAbbreviation = fallbackMainBibleModuleAbbreviation,
                    fallbackSetName = "",
                )
            }
        return VersesSharingSettingsSets(
            sets = buildMap {
                // main is inserted first, so it is the first key in the map. putAll then adds the
                // alternatives in array order.
                this["main"] = mainSettings
                putAll(alternativeSets)
            },
        ).withTextOnlySetIfNoAlternatives()
    }

    /**
     * Picks the id of the set that versesSharingSettingsSetIndex points to. A missing index is
     * read as -1. When the resulting id is not among the built sets, the answer falls back to
     * main.
     */
    private fun legacyActiveVersesSharingSetId(
        root: JsonObject,
        availableSetIds: Set<String>,
    ): String {
        val legacyIndex = root.int("versesSharingSettingsSetIndex") ?: -1
        val activeId = VersesSharingSettingsSets.setIdFromLegacyIndex(legacyIndex)
        return activeId.takeIf { candidate -> candidate in availableSetIds } ?: "main"
    }

    /**
     * Reads one sharing configuration from either the root object or an alternative set.
     * copyVersesReferenceType defaults to 1. Ellipsis, quotes, abbreviation-at-beginning and
     * verse-per-line default to true. Most other flags default to false, and
     * verseNumbersSubscriptIfFalseSuperscriptIfTrue stays null when missing. Only
     * referenceWithModuleAbbreviation depends on isRootSettings: when its key is missing, the root
     * set copies an explicit-true isReferenceWithBookAbbreviation, while an alternative set gets
     * false.
     */
    private fun legacyVersesSharingSettings(
        source: JsonObject,
        isRootSettings: Boolean,
        fallbackMainBibleModuleAbbreviation: String,
        fallbackSetName: String,
    ): VersesSharingSettings = VersesSharingSettings(
        setName = source.string("versesSharingSettingsSetName")?.takeIf { name -> name.isNotBlank() } ?: fallbackSetName,
        allowLeadingAndTrailingEllipsis = source.boolean("isAllowingLeadingAndTrailingEllipsis") ?: true,
        copyVersesReferenceType = source.int("copyVersesReferenceType") ?: 1,
        referenceWithModuleAbbreviation = source.boolean("isReferenceWithModuleAbbreviation")
            ?: (isRootSettings && source.boolean("isReferenceWithBookAbbreviation") == true),
        referenceWithModuleAbbreviationAtTheBeginning = source.boolean("isReferenceWithModuleAbbreviationAtTheBeginning") ?: true,
        referenceWithModuleAbbreviationInParentheses = source.boolean("isReferenceWithModuleAbbreviationInParentheses") == true,
        mainBibleModuleAbbreviation = source.string("mainBibleModuleAbbreviation")?.takeIf { abbreviation -> abbreviation.isNotBlank() }
            ?: fallbackMainBibleModuleAbbreviation,
        referenceOnSeparateLine = source.boolean("isReferenceOnSeparateLine") == true,
        copyingAncillaryInformation = source.boolean("isCopyingAncillaryInformation") == true,
        addingEmptyLineAfterHeadings = source.boolean("isAddingEmptyLineAfterHeadings") == true,
        enclosingCitedTextIntoQuotes = source.boolean("isEnclosingCitedTextIntoQuotes") ?: true,
        enclosingQuotes = EnclosingQuotes.safeValueOf(source.string("enclosingQuotes")),
        copyingWithVerseNumbers = source.boolean("isCopyingWithVerseNumbers") == true,
        simplifyingReferenceAtTheBeginning = source.boolean("isSimplifyingReferenceAtTheBeginning") == true,
        copyingEveryVerseWithNewLine = source.boolean("isCopyingEveryVerseWithNewLine") ?: true,
        verseNumbersSubscriptIfFalseSuperscriptIfTrue = source.boolean("verseNumbersSubscriptIfFalseSuperscriptIfTrue"),
        replacingAlternativeNonAsciiCharsWhenCopying = source.boolean("isReplacingAlternativeNonAsciiCharsWhenCopying") == true,
        autoCopyVerses = source.boolean("isAutoCopyingVerses") == true,
        cancelIndividualWordsSelectionModeAfterUsage = source.boolean("isCancellingIndividualWordsSelectionModeAfterUsage") == true,
        preservingListItemsSelectionOrder = source.boolean("isPreservingListItemsSelectionOrder") == true,
    )

    /**
     * Adds a quick-selection entry only when the flag is true or a non-blank set name exists. A
     * true flag with no name gives SET with a null name. A false flag with the name NT gives LIST
     * and keeps NT as the selected set name.
     */
    private fun MutableList<ModuleSelectionPreferences>.addIfPresent(
        kind: ModuleKind,
        fromSet: Boolean,
        setName: String?,
    ) {
        val normalizedName = setName?.takeIf { name -> name.isNotBlank() }
        if (!fromSet && normalizedName == null) return
        add(
            ModuleSelectionPreferences(
                kind = kind,
                mode = if (fromSet) ModuleSelectionTab.SET else ModuleSelectionTab.LIST,
                selectedSetName = normalizedName,
            ),
        )
    }
}
