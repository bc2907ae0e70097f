package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bible.actionmode.BibleActionModeFingerSubmodesDto
import ua.fenvovan.mp.domain.profile.bible.BibleInteractionPreferences

/**
 * The SerialName strings are the keys that are read and written, so renaming a Kotlin property
 * leaves the stored format alone. Changing a SerialName, however, means data stored under the old
 * key no longer fills this property. The no-argument constructor yields a complete default set.
 * referenceTargetBibleWindowId is the only nullable property, and its default is null.
 */
@Serializable
data class BibleInteractionPreferencesDto(
    @SerialName("bible_text_scroll_by")
    val bibleTextScrollBy: BibleTextScrollByDto = BibleTextScrollByDto.SCREEN,
    @SerialName("smooth_scroll_duration_ms")
    val smoothScrollDurationMs: Int = 200,
    @SerialName("screen_quarters_tap_actions")
    val screenQuartersTapActions: ScreenQuartersTapActionsDto = ScreenQuartersTapActionsDto(),
    @SerialName("bible_window_tap_action")
    val bibleWindowTapAction: BibleWindowTapActionDto = BibleWindowTapActionDto.HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL,
    @SerialName("scroll_by_tap_off_when_strong_numbers_shown")
    val scrollByTapOffWhenStrongNumbersShown: Boolean = true,
    @SerialName("bible_word_actions")
    val bibleWordActions: BibleWordActionSettingsDto = BibleWordActionSettingsDto(),
    @SerialName("bible_shown_features")
    val bibleShownFeatures: BibleShownFeaturesDto = BibleShownFeaturesDto(),
    @SerialName("reference_target_bible_window_id")
    val referenceTargetBibleWindowId: String? = null,
    @SerialName("bible_action_mode_finger_submodes")
    val bibleActionModeFingerSubmodes: BibleActionModeFingerSubmodesDto =
        BibleActionModeFingerSubmodesDto(),
    @SerialName("same_settings_in_all_bible_windows")
    val sameSettingsInAllBibleWindows: Boolean = true,
    @SerialName("taking_into_account_module_in_navigation_history")
    val takingIntoAccountModuleInNavigationHistory: Boolean = true,
    @SerialName("show_last_strong_usage_in_navigation_history")
    val showLastStrongUsageInNavigationHistory: Boolean = true,
    @SerialName("show_last_cross_references_in_navigation_history")
    val showLastCrossReferencesInNavigationHistory: Boolean = true,
    @SerialName("suggesting_verse_selection")
    val suggestingVerseSelection: Boolean = true,
    @SerialName("support_search_in_module_selection_dropdowns")
    val supportSearchInModuleSelectionDropdowns: Boolean = false,
    @SerialName("using_national_digits")
    val usingNationalDigits: Boolean = false,
    @SerialName("recognize_gestures")
    val recognizeGestures: Boolean = true,
    @SerialName("pinch_changes_content_scale")
    val pinchChangesContentScale: Boolean = true,
    @SerialName("swipe_1_left_action")
    val swipe1LeftAction: HorizontalSwipeActionDto = HorizontalSwipeActionDto.NEXT_CHAPTER,
    @SerialName("swipe_1_right_action")
    val swipe1RightAction: HorizontalSwipeActionDto =
        HorizontalSwipeActionDto.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER,
    @SerialName("swipe_2_left_action")
    val swipe2LeftAction: HorizontalSwipeActionDto = HorizontalSwipeActionDto.NEXT_BOOK,
    @SerialName("swipe_2_right_action")
    val swipe2RightAction: HorizontalSwipeActionDto = HorizontalSwipeActionDto.PREVIOUS_BOOK,
    @SerialName("single_chapter_mode")
    val singleChapterMode: SingleChapterModeSettingsDto = SingleChapterModeSettingsDto(),
    @SerialName("lookup_tapped_ancillary_window_words")
    val lookupTappedAncillaryWindowWords: Boolean = true,
    @SerialName("long_touch_starts_selection")
    val longTouchStartsSelection: Boolean = true,
    @SerialName("module_shown_features")
    val moduleShownFeatures: Map<String, ModuleBibleShownFeaturesDto> = emptyMap(),
) {
    fun toDomain(): BibleInteractionPreferences {
        // moduleShownFeatures keeps every key and converts only the values into a new map, so an
        // empty stored map gives an empty domain map.
        return BibleInteractionPreferences(
            bibleTextScrollBy = bibleTextScrollBy.toDomain(),
            smoothScrollDurationMs = smoothScrollDurationMs.coerceIn(0, 2000),
            screenQuartersTapActions = screenQuartersTapActions.toDomain(),
            bibleWindowTapAction = bibleWindowTapAction.toDomain(),
            scrollByTapOffWhenStrongNumbersShown = scrollByTapOffWhenStrongNumbersShown,
            bibleWordActions = bibleWordActions.toDomain(),
            bibleShownFeatures = bibleShownFeatures.toDomain(),
            referenceTargetBibleWindowId = referenceTargetBibleWindowId,
            bibleActionModeFingerSubmodes = bibleActionModeFingerSubmodes.toDomain(),
            sameSettingsInAllBibleWindows = sameSettingsInAllBibleWindows,
            takingIntoAccountModuleInNavigationHistory = takingIntoAccountModuleInNavigationHistory,
            showLastStrongUsageInNavigationHistory = showLastStrongUsageInNavigationHistory,
            showLastCrossReferencesInNavigationHistory = showLastCrossReferencesInNavigationHistory,
            suggestingVerseSelection = suggestingVerseSelection,
            supportSearchInModuleSelectionDropdowns = supportSearchInModuleSelectionDropdowns,
            usingNationalDigits = usingNationalDigits,
            recognizeGestures = recognizeGestures,
            pinchChangesContentScale = pinchChangesContentScale,
            swipe1LeftAction = swipe1LeftAction.toDomain(),
            swipe1RightAction = swipe1RightAction.toDomain(),
            swipe2LeftAction = swipe2LeftAction.toDomain(),
            swipe2RightAction = swipe2RightAction.toDomain(),
            singleChapterMode = singleChapterMode.toDomain(),
            lookupTappedAncillaryWindowWords = lookupTappedAncillaryWindowWords,
            longTouchStartsSelection = longTouchStartsSelection,
            moduleShownFeatures = moduleShownFeatures.mapValues { it.value.toDomain() },
        )
    }

    // Holds the reverse conversion, from a domain object into this DTO, ready for encoding.
    companion object {
        fun from(domain: BibleInteractionPreferences): BibleInteractionPreferencesDto {
            // The duration is clamped again on write, so the stored value stays within 0..2000
            // whatever the domain object holds. For example, a domain value of 2500 is written as
            // 2000.
            return BibleInteractionPreferencesDto(
                bibleTextScrollBy = BibleTextScrollByDto.from(domain.bibleTextScrollBy),
                smoothScrollDurationMs = domain.smoothScrollDurationMs.coerceIn(0, 2000),
                screenQuartersTapActions = ScreenQuartersTapActionsDto.from(domain.screenQuartersTapActions),
                bibleWindowTapAction = BibleWindowTapActionDto.from(domain.bibleWindowTapAction),
                scrollByTapOffWhenStrongNumbersShown = domain.scrollByTapOffWhenStrongNumbersShown,
                bibleWordActions = BibleWordActionSettingsDto.from(domain.bibleWordActions),
                bibleShownFeatures = BibleShownFeaturesDto.from(domain.bibleShownFeatures),
                referenceTargetBibleWindowId = domain.referenceTargetBibleWindowId,
                bibleActionModeFingerSubmodes = BibleActionModeFingerSubmodesDto.from(domain.bibleActionModeFingerSubmodes),
                sameSettingsInAllBibleWindows = domain.sameSettingsInAllBibleWindows,
                takingIntoAccountModuleInNavigationHistory = domain.takingIntoAccountModuleInNavigationHistory,
                showLastStrongUsageInNavigationHistory = domain.showLastStrongUsageInNavigationHistory,
                showLastCrossReferencesInNavigationHistory = domain.showLastCrossReferencesInNavigationHistory,
                suggestingVerseSelection = domain.suggestingVerseSelection,
                supportSearchInModuleSelectionDropdowns = domain.supportSearchInModuleSelectionDropdowns,
                usingNationalDigits = domain.usingNationalDigits,
                recognizeGestures = domain.recognizeGestures,
                pinchChangesContentScale = domain.pinchChangesContentScale,
                swipe1LeftAction = HorizontalSwipeActionDto.from(domain.swipe1LeftAction),
                swipe1RightAction = HorizontalSwipeActionDto.from(domain.swipe1RightAction),
                swipe2LeftAction = HorizontalSwipeActionDto.from(domain.swipe2LeftAction),
                swipe2RightAction = HorizontalSwipeActionDto.from(domain.swipe2RightAction),
                singleChapterMode = SingleChapterModeSettingsDto.from(domain.singleChapterMode),
                lookupTappedAncillaryWindowWords = domain.lookupTappedAncillaryWindowWords,
                longTouchStartsSelection = domain.longTouchStartsSelection,
                moduleShownFeatures = domain.moduleShownFeatures.mapValues {
                    // Each module entry is converted on its own and keeps its key, so storage and
                    // domain maps are keyed identically and hold the same number of entries.
                    ModuleBibleShownFeaturesDto.from(it.value)
                },
            )
        }
    }
}
