/*
 * Holds one immutable snapshot of how the user interacts with Bible text: scrolling, taps, swipes,
 * gestures, word actions, navigation-history options and which features are shown. Per-module
 * shown features sit beside the general ones, and a module's entry counts only while it is
 * engaged. Changes are made by building copies, never by mutation.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes

data class BibleInteractionPreferences(
    val bibleTextScrollBy: BibleTextScrollBy,
    val smoothScrollDurationMs: Int,
    val screenQuartersTapActions: ScreenQuartersTapActions,
    val bibleWindowTapAction: BibleWindowTapAction,
    val scrollByTapOffWhenStrongNumbersShown: Boolean,
    val bibleWordActions: BibleWordActionSettings,
    val bibleShownFeatures: BibleShownFeatures,
    val referenceTargetBibleWindowId: String?,
    val bibleActionModeFingerSubmodes: BibleActionModeFingerSubmodes,
    val sameSettingsInAllBibleWindows: Boolean,
    val takingIntoAccountModuleInNavigationHistory: Boolean,
    val showLastStrongUsageInNavigationHistory: Boolean,
    val showLastCrossReferencesInNavigationHistory: Boolean,
    val suggestingVerseSelection: Boolean,
    val supportSearchInModuleSelectionDropdowns: Boolean,
    val usingNationalDigits: Boolean,
    val recognizeGestures: Boolean,
    val pinchChangesContentScale: Boolean,
    val swipe1LeftAction: HorizontalSwipeAction,
    val swipe1RightAction: HorizontalSwipeAction,
    val swipe2LeftAction: HorizontalSwipeAction,
    val swipe2RightAction: HorizontalSwipeAction,
    val singleChapterMode: SingleChapterModeSettings,
    val lookupTappedAncillaryWindowWords: Boolean = true,
    val longTouchStartsSelection: Boolean = true,
    val moduleShownFeatures: Map<String, ModuleBibleShownFeatures> = emptyMap()
) {
    /**
     * Yields null when the abbreviation is null, when the map has no entry for it, or when that
     * entry is not engaged.
     */
    fun engagedModuleShownFeatures(moduleAbbreviation: String?): BibleShownFeatures? {
        return moduleAbbreviation?.let(moduleShownFeatures::get)?.takeIf { it.engaged }?.shownFeatures
    }

    /**
     * A null moduleFeatures removes the module's entry, and a non-null one adds it or replaces an
     * existing entry under the same key.
     */
    fun withModuleShownFeatures(
        moduleAbbreviation: String,
        moduleFeatures: ModuleBibleShownFeatures?
    ): BibleInteractionPreferences {
        return copy(
            moduleShownFeatures = if (moduleFeatures == null) {
                moduleShownFeatures - moduleAbbreviation
            } else {
                moduleShownFeatures + (moduleAbbreviation to moduleFeatures)
            }
        )
    }

    companion object {
        /**
         * A getter rather than a stored value, so each access reads ProfilePrefsDefaults again
         * instead of keeping the value from first use.
         */
        val DEFAULT: BibleInteractionPreferences
            get() = ProfilePrefsDefaults.common.bible.interaction
    }
}
