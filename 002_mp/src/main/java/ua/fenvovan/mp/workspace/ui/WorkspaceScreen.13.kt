package ua.fenvovan.mp.workspace.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingProgress
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesRequest
import ua.fenvovan.mp.feature.shortcut.WorkspaceFrequentActionHandler
import ua.fenvovan.mp.feature.style.AppearanceStyleState

/**
 * No bounce keeps the drawer from overshooting past its closed edge. A stiffness of 15200f is
 * above Spring.StiffnessHigh (10000f), so this close settles faster than any preset spring.
 */
private val MainMenuCloseAnimationSpec: SpringSpec<Float> = spring(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 15200f,
)

/**
 * Helpers here take the State holder, not its value, so a long-lived lambda that calls them gets
 * the value current at call time rather than the one captured when the lambda was built. A read
 * during composition also subscribes that scope to later changes.
 */
private fun latestFrequentActionHandler(
    handler: State<WorkspaceFrequentActionHandler>,
): WorkspaceFrequentActionHandler = handler.value

private fun latestActionShortcuts(
    shortcuts: State<Map<FrequentAction, List<String>>>,
): Map<FrequentAction, List<String>> = shortcuts.value

private fun latestTtsSpeaking(ttsSpeaking: State<Boolean>): Boolean = ttsSpeaking.value

private fun activeBibleLanguage(language: MutableState<String?>): String? = language.value

/**
 * Setters write through the shared holder, so every reader of the same state sees the new value on
 * its next read or recomposition.
 */
private fun setActiveBibleLanguage(language: MutableState<String?>, value: String?) {
    language.value = value
}

private fun indexingProgress(indexingProgress: State<DictionaryLookupIndexingProgress?>): DictionaryLookupIndexingProgress? = indexingProgress.value

private fun cloudSyncErrorVisible(visible: State<Boolean>): Boolean = visible.value

private fun appearanceStyleFeatureState(state: State<AppearanceStyleState>): AppearanceStyleState = state.value

private fun bibleContentScalePreviewPercentage(state: MutableState<Int?>): Int? = state.value

private fun setBibleContentScalePreviewPercentage(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun studyContentScalePreviewPercentage(state: MutableState<Int?>): Int? = state.value

private fun setStudyContentScalePreviewPercentage(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun notesContentScalePreviewPercentage(state: MutableState<Int?>): Int? = state.value

private fun setNotesContentScalePreviewPercentage(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun contentScaleSourceWindowId(state: MutableState<String?>): String? = state.value

private fun setContentScaleSourceWindowId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun contentScaleReleaseHold(state: MutableState<Int?>): Int? = state.value

private fun setContentScaleReleaseHold(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

/**
 * Suspends until the drawer reaches Closed. If another animation or a gesture interrupts it,
 * animateTo ends with a CancellationException, and later code in the same coroutine is skipped
 * unless that exception is caught.
 */
internal suspend fun closeMainMenu(drawerState: DrawerState) {
    drawerState.animateTo(DrawerValue.Closed, animationSpec = MainMenuCloseAnimationSpec)
}

private fun drawerMenuArranging(state: MutableState<Boolean>): Boolean = state.value

private fun setDrawerMenuArranging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showExitConfirmation(state: MutableState<Boolean>): Boolean = state.value

private fun setShowExitConfirmation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun clearCacheOnExit(state: MutableState<Boolean>): Boolean = state.value

private fun setClearCacheOnExit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun favoriteDictionaryTopics(state: State<FavoriteItemsState<String>>): FavoriteItemsState<String> = state.value

private fun favoriteCommentaries(
    state: State<FavoriteItemsState<FavoriteCommentaryKey>>,
): FavoriteItemsState<FavoriteCommentaryKey> = state.value

/**
 * Internal, unlike most helpers in this file, so other files in the module can read and replace
 * the reload id.
 */
internal fun annotationsContentReloadRequestId(state: MutableState<Long>): Long = state.value

internal fun setAnnotationsContentReloadRequestId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun memorizeToastMessage(toastMessage: MutableState<String?>): String? = toastMessage.value

internal fun setMemorizeToastMessage(toastMessage: MutableState<String?>, value: String?) {
    toastMessage.value = value
}

private fun tipOnLongTouchToastMessage(toastMessage: MutableState<String?>): String? = toastMessage.value

private fun setTipOnLongTouchToastMessage(toastMessage: MutableState<String?>, value: String?) {
    toastMessage.value = value
}

private fun moveResizeWindowId(windowId: MutableState<String?>): String? = windowId.value

private fun setMoveResizeWindowId(windowId: MutableState<String?>, value: String?) {
    windowId.value = value
}

/**
 * Reads intValue, the unboxed accessor of MutableIntState, so no Int box is created per read.
 */
private fun moveResizeActivityNonce(nonce: MutableIntState): Int = nonce.intValue

/**
 * Stores the given value as is; any increment has to be done by the caller.
 */
private fun setMoveResizeActivityNonce(nonce: MutableIntState, value: Int) {
    nonce.intValue = value
}

private fun wordLookupMenuOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal so the word lookup menu can be opened or closed from other files in the module.
 */
internal fun setWordLookupMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun wordLookupMenuWindowId(windowId: MutableState<String?>): String? = windowId.value

private fun setWordLookupMenuWindowId(windowId: MutableState<String?>, value: String?) {
    windowId.value = value
}

private fun wordLookupMenuAnchorButtonId(anchorButtonId: MutableState<String?>): String? = anchorButtonId.value

private fun setWordLookupMenuAnchorButtonId(anchorButtonId: MutableState<String?>, value: String?) {
    anchorButtonId.value = value
}

private fun pendingCommentaryFindQuery(query: MutableState<Pair<String, String>?>): Pair<String, String>? = query.value

private fun setPendingCommentaryFindQuery(query: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    query.value = value
}

private fun pendingNotesSearchFocus(focus: MutableState<Pair<String, Int>?>): Pair<String, Int>? = focus.value

private fun setPendingNotesSearchFocus(focus: MutableState<Pair<String, Int>?>, value: Pair<String, Int>?) {
    focus.value = value
}

private fun pendingNotesEnterEditMode(request: MutableState<Pair<String, String>?>): Pair<String, String>? = request.value

private fun setPendingNotesEnterEditMode(request: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    request.value = value
}

private fun userDefinedCrossReferencesRequest(
    requestState: MutableState<UserDefinedCrossReferencesRequest?>,
): UserDefinedCrossReferencesRequest? = requestState.value

private fun setUserDefinedCrossReferencesRequest(
    requestState: MutableState<UserDefinedCrossReferencesRequest?>,
    request: UserDefinedCrossReferencesRequest?,
) {
    requestState.value = request
}

private fun crossReferencesContentReloadRequestId(
    requestId: MutableState<Long>,
): Long = requestId.value

private fun setCrossReferencesContentReloadRequestId(
    requestId: MutableState<Long>,
    value: Long,
) {
    requestId.value = value
}

private fun studyBalloonReturnCanGoBack(canGoBack: MutableState<Boolean>): Boolean = canGoBack.value

private fun setStudyBalloonReturnCanGoBack(canGoBack: MutableState<Boolean>, value: Boolean) {
    canGoBack.value = value
}

private fun studyBalloonReturnWindowId(windowId: MutableState<String?>): String? = windowId.value
