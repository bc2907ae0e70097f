/*
 * Defines the closed set of events that the workspace settings screen can emit. There is one Open
 * event that seeds the screen with the profile preferences and related data, then events for
 * navigation and search, then a long run of change events that each carry only the new value of
 * one setting or setting group. Because the interface is sealed, every subtype is declared here,
 * so a `when` over it with no else branch must list each one and stops compiling when an event is
 * added without a matching branch. Events without a payload are data objects, and the rest are
 * data classes, so events with equal payloads compare equal.
 */
package ua.fenvovan.mp.workspace.settings

import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionButtonAction
import ua.fenvovan.mp.domain.shortcut.FrequentAction

sealed interface WorkspaceSettingsUiEvent {
    /**
     * Only profilePrefs is required, and every other field has a default. A caller that passes
     * just the preferences gets an empty shortcut map, a null active window id,
     * AutomaticScreenOff.DEFAULT, an empty language list and "en" as the effective system language
     * code. actionShortcuts maps each FrequentAction to a list of strings, and the shortcut add
     * and remove events below identify a single binding by a FrequentAction plus one String chord.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val actionShortcuts: Map<FrequentAction, List<String>> = emptyMap(),
        val activeBibleWindowId: String? = null,
        val automaticScreenOff: AutomaticScreenOff = AutomaticScreenOff.DEFAULT,
        val availableUiLanguages: List<AppUiLanguageOption> = emptyList(),
        val effectiveSystemUiLanguageCode: String = "en",
    ) : WorkspaceSettingsUiEvent

    data object Close : WorkspaceSettingsUiEvent

    data class GroupOpened(val groupId: SettingsGroupId) : WorkspaceSettingsUiEvent

    data object IndexRequested : WorkspaceSettingsUiEvent

    /**
     * The query is passed as typed, with no trimming here, so an empty string reaches the receiver
     * like any other value.
     */
    data class SearchQueryChanged(val query: String) : WorkspaceSettingsUiEvent

    data class PointerActivated(val pointerId: String) : WorkspaceSettingsUiEvent

    data object OpenVersesSharingSettings : WorkspaceSettingsUiEvent

    data class ShowMenuTabChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ConfirmAppExitChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ShowWindowResizeGripsChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ShowMaximizedBibleNormalizationButtonChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class CancelIndividualWordsSelectionModeAfterUsageChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class RemarkEditingStartModeChanged(val mode: BibleRemarkEditingStartMode) : WorkspaceSettingsUiEvent

    data class CapitalizeSentencesChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class RecognizeModuleAbbreviationsInReferencesChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class AutoHyperlinkBibleReferencesAsYouTypeChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class VersificationModeChanged(val mode: VersificationMode) : WorkspaceSettingsUiEvent

    /**
     * versificationId is nullable, so null is a separate value that the receiver must handle, not
     * the same as any id string.
     */
    data class VersificationIdChanged(val versificationId: String?) : WorkspaceSettingsUiEvent

    data class ShowModuleVersificationWhereDiffersChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ModuleDefinedBooksOrderChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class BooksOrderFallbackChanged(val fallback: BibleBooksOrderFallback) : WorkspaceSettingsUiEvent

    data class TakingIntoAccountModuleInNavigationHistoryChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ReadingPlacesConnectedToBibleModulesChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ShowLastStrongUsageInNavigationHistoryChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ShowLastCrossReferencesInNavigationHistoryChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class SuggestingVerseSelectionChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class BiblePositionButtonActionChanged(val action: BiblePositionButtonAction) : WorkspaceSettingsUiEvent

    data class SupportSearchInModuleSelectionDropdownsChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class UsingNationalDigitsChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    /**
     * languageCode is nullable, like versificationId above, so receivers must treat null as its
     * own case.
     */
    data class LocalizationLanguageSelected(val languageCode: String?) : WorkspaceSettingsUiEvent

    /**
     * This event carries no language code, so confirming depends on the receiver having kept the
     * code from an earlier LocalizationLanguageSelected. DismissLocalizationLanguageChange below
     * also carries nothing.
     */
    data object ConfirmLocalizationLanguageChange : WorkspaceSettingsUiEvent

    data object DismissLocalizationLanguageChange : WorkspaceSettingsUiEvent

    data object DismissRequested : WorkspaceSettingsUiEvent

    data class RecognizeGesturesChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class LongTouchStartsSelectionChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class PinchChangesContentScaleChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    /**
     * The four swipe events share HorizontalSwipeAction and differ only by type, so the direction
     * and the 1 or 2 are encoded by which subtype is sent, not by a field.
     */
    data class Swipe1LeftActionChanged(val action: HorizontalSwipeAction) : WorkspaceSettingsUiEvent

    data class Swipe1RightActionChanged(val action: HorizontalSwipeAction) : WorkspaceSettingsUiEvent

    data class Swipe2LeftActionChanged(val action: HorizontalSwipeAction) : WorkspaceSettingsUiEvent

    data class Swipe2RightActionChanged(val action: HorizontalSwipeAction) : WorkspaceSettingsUiEvent

    data class OpeningInBalloonFootnoteChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class OpeningInBalloonCommentaryChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class OpeningInBalloonDictionaryTopicChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class OpeningInBalloonStrongTopicChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class BalloonLimitedToWindowChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ShowControlButtonsUnderBalloonChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class CopyingTappedWordToClipboardChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class AutoMarkingSelectedDictionaryAsPreferredChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ShowingCognateStrongNumbersChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class ShowingSynonymousStrongNumbersChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class LookupTappedAncillaryWindowWordsChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class BibleWindowTapActionChanged(val action: BibleWindowTapAction) : WorkspaceSettingsUiEvent

    /**
     * This event replaces the whole BibleWordActionSettings value at once, while each of the four
     * events after it carries a single BibleWordAction, with the gesture implied by the subtype.
     */
    data class BibleWordActionsChanged(val settings: BibleWordActionSettings) : WorkspaceSettingsUiEvent

    data class BibleWordActionHyperlinkChanged(val action: BibleWordAction) : WorkspaceSettingsUiEvent

    data class BibleWordActionHyperlinkExtraTapChanged(val action: BibleWordAction) : WorkspaceSettingsUiEvent

    data class BibleWordActionHorizontalRubChanged(val action: BibleWordAction) : WorkspaceSettingsUiEvent

    data class BibleWordActionCirclingChanged(val action: BibleWordAction) : WorkspaceSettingsUiEvent

    data class RepeatedWordTapHavingSpecialActionChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    /**
     * durationMs is a plain Int with no range check here, so zero, negative or very large values
     * reach the receiver unchanged.
     */
    data class SmoothScrollDurationMsChanged(val durationMs: Int) : WorkspaceSettingsUiEvent

    data class ScreenQuartersTapActionsChanged(val actions: ScreenQuartersTapActions) : WorkspaceSettingsUiEvent

    /**
     * Unlike ScreenQuartersTapActionsChanged, which carries the complete ScreenQuartersTapActions
     * value, this event names one ScreenQuarter and its new action, so the receiver must merge it
     * into the existing set.
     */
    data class ScreenQuarterTapActionChanged(
        val quarter: ScreenQuarter,
        val action: ScreenQuarterTapAction,
    ) : WorkspaceSettingsUiEvent

    /**
     * Adding and removing both use the action and chord pair, so a removal only matches a binding
     * whose chord string is equal to the one sent.
     */
    data class FrequentActionShortcutAdded(
        val action: FrequentAction,
        val chord: String,
    ) : WorkspaceSettingsUiEvent

    data class FrequentActionShortcutRemoved(
        val action: FrequentAction,
        val chord: String,
    ) : WorkspaceSettingsUiEvent

    /**
     * This event has no payload, so the event itself does not say what the reset bindings become.
     */
    data object FrequentActionShortcutsReset : WorkspaceSettingsUiEvent

    data class AutomaticScreenOffUseSystemDefaultChanged(val useSystemDefault: Boolean) : WorkspaceSettingsUiEvent

    /**
     * minutes is an unchecked Int, and it is sent independently of
     * AutomaticScreenOffUseSystemDefaultChanged, so the receiver decides how the two combine.
     */
    data class AutomaticScreenOffMinutesChanged(val minutes: Int) : WorkspaceSettingsUiEvent

    /**
     * The rate and both pitch events carry raw Floats, and nothing here bounds them or rejects
     * NaN.
     */
    data class TtsRateChanged(val rate: Float) : WorkspaceSettingsUiEvent

    data class TtsBiblePitchChanged(val pitch: Float) : WorkspaceSettingsUiEvent

    data class TtsAncillaryPitchChanged(val pitch: Float) : WorkspaceSettingsUiEvent

    /**
     * seconds is an unchecked Int, and the chapter and minute counts below are unchecked Ints as
     * well.
     */
    data class TtsPauseBetweenUnitsSecondsChanged(val seconds: Int) : WorkspaceSettingsUiEvent

    data class TtsPhrasesAcrossVersesChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class TtsCommentaryLinksChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class TtsAutoOffNumChaptersChanged(val chapters: Int) : WorkspaceSettingsUiEvent

    data class TtsAutoOffNumChaptersAlwaysChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class TtsAutoOffInMinutesChanged(val enabled: Boolean) : WorkspaceSettingsUiEvent

    data class TtsAutoOffMinutesChanged(val minutes: Int) : WorkspaceSettingsUiEvent

    /**
     * This event has no payload. TtsEngineSelected and TtsVoiceSelected then carry the chosen ids
     * as plain strings, without checking that the ids appear in any list.
     */
    data object TtsEngineVoiceListsRequested : WorkspaceSettingsUiEvent

    data class TtsEngineSelected(val engineId: String) : WorkspaceSettingsUiEvent

    data class TtsVoiceSelected(val voiceId: String) : WorkspaceSettingsUiEvent
}
