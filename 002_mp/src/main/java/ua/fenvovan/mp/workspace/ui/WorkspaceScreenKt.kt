package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsEndWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsStartWidth
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_bible_add_window
import ua.fenvovan.mp.shared.generated.resources.workspace_empty_no_windows
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BalloonUsage
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.balloon.StudyBalloonReturnEntry
import ua.fenvovan.mp.feature.bible.window.BibleWindowOverflowMenuLayoutReport
import ua.fenvovan.mp.feature.bible.window.BibleWordDictionaryTopicActivation
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.shortcut.WorkspaceHorizontalSwipeHandler
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.hasShownCommentaryWindow
import ua.fenvovan.mp.workspace.model.isBibleWindowMaximized
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.window.PendingOpenCommentaryArticleBalloon
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesUiEvent
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.note.AddSelectionToNoteRequest
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseRequest
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry
import androidx.compose.runtime.key
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntRect
import ua.fenvovan.mp.common.ui.control.FullScreenNormalizationButton
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.feature.bible.balloon.BalloonLayer
import ua.fenvovan.mp.feature.bible.window.BibleWindowMenuPresentation
import ua.fenvovan.mp.feature.bible.window.WorkspaceBibleWindowOverflowMenuOverlay
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesHost
import ua.fenvovan.mp.feature.shortcut.WorkspaceFrequentActionHandler
import ua.fenvovan.mp.feature.shortcut.WorkspaceKeyFocus
import ua.fenvovan.mp.feature.shortcut.workspaceFrequentActionKeySink
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.CompositionLocalProvider
import ua.fenvovan.mp.common.ui.overlay.InTreePopupRegistry
import ua.fenvovan.mp.common.ui.overlay.LocalInTreePopupRegistry
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.balloon.LocalBalloonLayer
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.shortcut.LocalBibleScrollShortcutRegistry
import ua.fenvovan.mp.feature.shortcut.LocalWorkspaceKeyFocus
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.LocalSupportSearchInModuleSelectionDropdowns
import ua.fenvovan.mp.common.ui.dialog.LocalTaskDialogOverlayStack
import ua.fenvovan.mp.common.ui.dialog.TaskDialogOverlayStack
import ua.fenvovan.mp.common.ui.overlay.LocalUiOverlayTracker
import ua.fenvovan.mp.common.ui.overlay.UiOverlayTracker
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.bible.session.LocalBibleSession
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.LocalBibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.dictionary.selection.DictionaryModuleSelectionViewModel

/**
 * Must be called from a BoxScope because each strip positions itself with align. The zIndex taken
 * from UiDimensions lifts the strips above the other children of the same Box, so window content
 * scrolled under a system bar or cutout is painted over rather than shown through. All three
 * strips take their sizes from window insets, so on a device with no status bar inset and no side
 * cutout each strip has zero size and draws nothing.
 */
@Composable
private fun BoxScope.WorkspaceSystemAreaChrome() {
    // Black overlays over the status bar area and the side display cutout areas.
    val overlayColor = Color.Black

    // The top strip spans the full width, and its height is exactly the status bar inset. If that
    // inset is zero, for example in an immersive mode, the strip collapses to zero height.
    Box(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars)
            .zIndex(UiDimensions.systemAreaOverlayZIndex)
            .background(overlayColor),
    )

    // The start-side strip fills the height, but vertical padding equal to the status bar top plus
    // the navigation bar bottom keeps it from overlapping the top strip and the navigation bar
    // area. Its width is the start-side display cutout inset, which is zero when the cutout is not
    // on that edge.
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .windowInsetsPadding(
                WindowInsets.statusBars.only(WindowInsetsSides.Top)
                    .union(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
            )
            .windowInsetsStartWidth(WindowInsets.displayCutout)
            .zIndex(UiDimensions.systemAreaOverlayZIndex)
            .background(overlayColor),
    )

    // This strip mirrors the start-side one on the end edge, with the same vertical padding and
    // its width taken from the end-side display cutout inset.
    Box(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .windowInsetsPadding(
                WindowInsets.statusBars.only(WindowInsetsSides.Top)
                    .union(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
            )
            .windowInsetsEndWidth(WindowInsets.displayCutout)
            .zIndex(UiDimensions.systemAreaOverlayZIndex)
            .background(overlayColor),
    )
}

/**
 * Records which button anchors the Bible text-to-speech long-press menu and which window that menu
 * belongs to. The two holders are always written in the same call, so a reader that sees a window
 * id also sees the matching anchor id from the same press.
 */
internal fun openBibleTtsLongPressMenu(
    anchorButtonId: String,
    window: WorkspaceWindow,
    bibleTtsLongPressAnchorButtonId: MutableState<String?>,
    bibleTtsLongPressMenuWindowId: MutableState<String?>,
) {
    // The anchor is written first and the window id second. Both are plain state writes in one
    // call, so the next recomposition reads them as a pair.
    bibleTtsLongPressAnchorButtonId.value = anchorButtonId
    bibleTtsLongPressMenuWindowId.value = window.id
}

/**
 * A non-null percentage means a pinch preview is in progress. In that case the window becomes the
 * content scale source and any held committed value is dropped, so the live preview is what shows.
 * A null percentage only clears the preview value and leaves the source and the hold as they were.
 * As a result, a hold written by onBibleContentScaleCommitted survives the end of the preview.
 */
private fun onBibleContentScalePreview(
    window: WorkspaceWindow,
    contentScaleSourceWindowIdDelegate: MutableState<String?>,
    contentScaleReleaseHoldDelegate: MutableState<Int?>,
    bibleContentScalePreviewPercentageDelegate: MutableState<Int?>,
    percentage: Int?,
) {
    // Worked example: preview 120 from window w1 sets source to w1, hold to null and preview to
    // 120. A following preview of null sets preview to null, while source stays w1 and the hold
    // stays null.
    if (percentage != null) {
        contentScaleSourceWindowIdDelegate.value = window.id
        contentScaleReleaseHoldDelegate.value = null
    }
    bibleContentScalePreviewPercentageDelegate.value = percentage
}

/**
 * The source window and the hold are set before the commit event is sent, so whatever reads them
 * sees this window and the committed value while the event is being handled. The event itself
 * carries the raw percentage.
 */
private fun onBibleContentScaleCommitted(
    window: WorkspaceWindow,
    onEvent: (WorkspaceUiEvent) -> Unit,
    contentScaleSourceWindowIdDelegate: MutableState<String?>,
    contentScaleReleaseHoldDelegate: MutableState<Int?>,
    percentage: Int,
) {
    contentScaleSourceWindowIdDelegate.value = window.id
    // Only the hold stores the value normalized by WorkspaceContentScale.normalizedPercentage. The
    // event on the next line is given the percentage exactly as it arrived from the gesture.
    contentScaleReleaseHoldDelegate.value = WorkspaceContentScale.normalizedPercentage(percentage)
    onEvent(WorkspaceUiEvent.WorkspaceBibleContentScaleCommitted(window.id, percentage))
}

/**
 * The study-side preview only stores the value. Unlike the Bible variant, it tracks no source
 * window and no hold, so a null simply ends the study preview.
 */
private fun onStudyContentScalePreview(
    studyContentScalePreviewPercentageDelegate: MutableState<Int?>,
    percentage: Int?,
) {
    studyContentScalePreviewPercentageDelegate.value = percentage
}

/**
 * Forwards the committed study percentage and nothing else. The study preview holder is not
 * cleared here, so a preview value stays in place until a preview call writes null.
 */
private fun onStudyContentScaleCommitted(onEvent: (WorkspaceUiEvent) -> Unit, percentage: Int) {
    onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
}

/**
 * Chooses one of four configured swipe actions from the profile's Bible interaction settings. A
 * count of exactly one finger uses the swipe1 pair, and every other count, including 0 or 3, uses
 * the swipe2 pair. For example, fingerCount 3 with LEFT picks swipe2LeftAction. The handler
 * receives the window id along with the chosen action and carries out the action itself.
 */
private fun onHorizontalSwipe(
    profilePrefs: ProfilePrefs,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    window: WorkspaceWindow,
    fingerCount: Int,
    direction: HorizontalSwipeDirection,
) {
    val interaction = profilePrefs.bible.interaction
    // The test is an equality test, so any fingerCount other than 1 falls to the else branch
    // below.
    val action = if (fingerCount == 1) {
        when (direction) {
            HorizontalSwipeDirection.LEFT -> interaction.swipe1LeftAction
            HorizontalSwipeDirection.RIGHT -> interaction.swipe1RightAction
        }
    } else {
        when (direction) {
            HorizontalSwipeDirection.LEFT -> interaction.swipe2LeftAction
            HorizontalSwipeDirection.RIGHT -> interaction.swipe2RightAction
        }
    }
    horizontalSwipeHandler.handle(window.id, action)
}

/**
 * Toggles one shown feature, identified by featureId, for this window only.
 */
internal fun onFeatureToggled(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    featureId: String,
) {
    onEvent(WorkspaceUiEvent.BibleWindowShownFeatureToggled(window.id, featureId))
}

/**
 * The content is cast to Bible, so passing any other content kind throws ClassCastException.
 * bibleWindowFeatureSettings can return null for a feature; in that case nothing is pushed and the
 * overflow menu stays open. Otherwise the settings overlay is pushed first and the menu is
 * collapsed afterwards.
 */
internal fun onFeatureSettingsRequested(
    window: WorkspaceWindow,
    content: WorkspaceWindowContent,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    onEvent: (WorkspaceUiEvent) -> Unit,
    featureId: String,
) {
    WorkspaceOverlay.bibleWindowFeatureSettings(
        featureId = featureId,
        windowId = window.id,
        moduleAbbreviation = (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
    )?.let { overlay ->
        pushOverlay(overlay)
        // The menu is collapsed only after the overlay has been pushed, so the menu closes exactly
        // when the settings overlay takes its place and not when there is nothing to show.
        onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(window.id, false))
    }
}

internal fun onIgnoredToggle(it: Boolean) {
}

/**
 * The includingModules flag is passed through unchanged. This window is named as the source whose
 * features are copied to the other Bible windows.
 */
internal fun onCopyFeaturesToOthers(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    includingModules: Boolean,
) {
    onEvent(WorkspaceUiEvent.CopyBibleWindowFeaturesToOthers(window.id, includingModules))
}

/**
 * Unlike the other feature events, this one is keyed by the Bible module abbreviation rather than
 * by the window id. The cast throws when the content is not Bible content.
 */
internal fun onShownFeaturesEngaged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    content: WorkspaceWindowContent,
    engaged: Boolean,
) {
    onEvent(WorkspaceUiEvent.ModuleBibleShownFeaturesEngaged((content as WorkspaceWindowContent.Bible).moduleAbbreviation, engaged))
}

/**
 * Handles three cases. Collapsing closes both the button overflow and the overflow menu of this
 * window. Expanding while the features button is shown opens only the button overflow. Expanding
 * without that button opens the overflow menu directly. After a collapse, a layout report that
 * belongs to this window is discarded, and a report belonging to another window is left alone.
 */
internal fun onButtonOverflowExpandedChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    featuresButtonShown: Boolean,
    overflowMenuLayoutReportDelegate: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    expanded: Boolean,
) {
    if (!expanded) {
        onEvent(WorkspaceUiEvent.BibleWindowButtonOverflowExpanded(window.id, false))
        onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(window.id, false))
    } else if (featuresButtonShown) {
        onEvent(WorkspaceUiEvent.BibleWindowButtonOverflowExpanded(window.id, true))
    } else {
        onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(window.id, true))
    }
    // This is checked a second time after the events are sent. Because only a report whose
    // windowId equals this window is cleared, collapsing one window cannot remove another window's
    // overflow overlay.
    if (!expanded) {
        val report = overflowMenuLayoutReportDelegate.value
        if (report?.windowId == window.id) {
            overflowMenuLayoutReportDelegate.value = null
        }
    }
}

/**
 * Forwards the new expanded value in either direction, and on collapse drops this window's stored
 * layout report under the same ownership rule as the button overflow.
 */
internal fun onOverflowMenuExpandedChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    overflowMenuLayoutReportDelegate: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    expanded: Boolean,
) {
    onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(window.id, expanded))
    if (!expanded) {
        val report = overflowMenuLayoutReportDelegate.value
        if (report?.windowId == window.id) {
            overflowMenuLayoutReportDelegate.value = null
        }
    }
}

/**
 * The shared report holder is owned by whichever window last reported. A null report withdraws the
 * report and clears the holder only when the current report is this window's own. A non-null
 * report is accepted only when its windowId matches this window, so a report arriving through
 * another window's callback is ignored.
 */
private fun onOverflowMenuLayoutReported(
    window: WorkspaceWindow,
    overflowMenuLayoutReportDelegate: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    report: BibleWindowOverflowMenuLayoutReport?,
) {
    if (report == null) {
        val current = overflowMenuLayoutReportDelegate.value
        if (current?.windowId == window.id) {
            overflowMenuLayoutReportDelegate.value = null
        }
    } else if (report.windowId == window.id) {
        overflowMenuLayoutReportDelegate.value = report
    }
}

/**
 * Forwards a reference recognized in a remark, together with the id of the window it was activated
 * in.
 */
private fun onRemarkReferenceActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: RecognizedReference,
) {
    onEvent(WorkspaceUiEvent.RemarkReferenceActivated(window.id, reference))
}

/**
 * clearStudyBalloonReturnHistory is given the history and both of its holders before the
 * navigation event is sent, so the jump to the footnote's reference starts with the study balloon
 * return chain reset.
 */
private fun onFootnoteBibleHyperlinkActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    reference: BibleReference,
) {
    clearStudyBalloonReturnHistory(studyBalloonReturnHistory, 
        studyBalloonReturnCanGoBackDelegate,
        studyBalloonReturnWindowIdDelegate,
    )
    onEvent(WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(window.id, reference))
}

/**
 * The history is cleared first, and then BalloonUsage.shouldOpenCommentaryInBalloon decides the
 * route. It is given three inputs: the profile's opening-in-balloon setting, whether any
 * commentary window is shown, and whether a Bible window is maximized. When the result is true, a
 * commentary balloon is shown using the study content scale and this window as its source.
 * Otherwise the article is opened through CommentaryOpenArticle. A null module abbreviation is
 * replaced by an empty string on both routes.
 */
private fun onStudyCommentaryRequested(
    profilePrefs: ProfilePrefs,
    windows: List<WorkspaceWindow>,
    maximizedWindowId: String?,
    content: WorkspaceWindowContent,
    onEvent: (WorkspaceUiEvent) -> Unit,
    state: WorkspaceScreenState,
    window: WorkspaceWindow,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    moduleAbbreviation: String?,
    reference: BibleReference,
) {
    clearStudyBalloonReturnHistory(studyBalloonReturnHistory, 
        studyBalloonReturnCanGoBackDelegate,
        studyBalloonReturnWindowIdDelegate,
    )
    if (
        BalloonUsage.shouldOpenCommentaryInBalloon(
            profilePrefs.bible.balloon.openingInBalloonCommentary,
            windows.hasShownCommentaryWindow(),
            windows.isBibleWindowMaximized(maximizedWindowId),
        )
    ) {
        // The Bible cast happens only on the balloon route, so non-Bible content reaches the else
        // branch without error but would throw here.
        val bibleModule = (content as WorkspaceWindowContent.Bible).moduleAbbreviation
        onEvent(
            WorkspaceUiEvent.ShowCommentaryArticleBalloon(
                CommentaryArticleBalloonRequest(
                    moduleAbbreviation ?: "",
                    bibleModule,
                    reference,
                    state.studyContentScalePercentage,
                    window.id,
                ),
            ),
        )
    } else {
        onEvent(WorkspaceUiEvent.CommentaryOpenArticle(moduleAbbreviation ?: "", reference))
    }
}

/**
 * Clears the study balloon return chain and then opens the topic. The OpenDictionaryTopic event
 * here names no preferred window and no anchor word.
 */
private fun onDictionaryTopicRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    topic: String,
) {
    clearStudyBalloonReturnHistory(studyBalloonReturnHistory, 
        studyBalloonReturnCanGoBackDelegate,
        studyBalloonReturnWindowIdDelegate,
    )
    onEvent(WorkspaceUiEvent.OpenDictionaryTopic(topic))
}

// Remembers the study balloons opened from the source window so they can be restored on return.
private fun onStudyBalloonSourceChanged(
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    state: WorkspaceScreenState,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    onEvent: (WorkspaceUiEvent) -> Unit,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    sourceWindowId: String,
) {
    // Only balloons whose sourceWindowId equals this window are saved, so a balloon opened from
    // another window is neither pushed nor cleared. The commentary request comes from the
    // parameter, while the dictionary request is read from state.
    val commentary = commentaryArticleBalloonRequest?.takeIf {
        it.sourceWindowId == sourceWindowId
    }
    val dictionary = state.dictionaryArticleBalloonRequest?.takeIf {
        it.sourceWindowId == sourceWindowId
    }
    // When neither balloon belongs to this window, the history is dropped, but only if this window
    // owns it, through onStudyBalloonSourceCleared.
    if (commentary == null && dictionary == null) {
        onStudyBalloonSourceCleared(
            studyBalloonReturnWindowIdDelegate,
            studyBalloonReturnHistory,
            studyBalloonReturnCanGoBackDelegate,
            sourceWindowId,
        )
        return
    }
    // One entry stores both requests together, so a later restore brings back the commentary and
    // dictionary balloons as they were paired. The can-go-back flag then becomes true and this
    // window becomes the owner of the history.
    studyBalloonReturnHistory.push(
        StudyBalloonReturnEntry(
            commentary = commentary,
            dictionary = dictionary,
        ),
    )
    studyBalloonReturnCanGoBackDelegate.value = true
    studyBalloonReturnWindowIdDelegate.value = sourceWindowId
    // Only the balloons that were actually saved are cleared. For example, with a commentary
    // balloon from this window and a dictionary balloon from another window, only
    // ClearCommentaryArticleBalloon is sent.
    if (commentary != null) {
        onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    }
    if (dictionary != null) {
        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
    }
}

/**
 * Acts only when this window owns the return history. A clear coming from any other window leaves
 * the history, its flag and its owner untouched.
 */
private fun onStudyBalloonSourceCleared(
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    sourceWindowId: String,
) {
    if (studyBalloonReturnWindowIdDelegate.value == sourceWindowId) {
        clearStudyBalloonReturnHistory(studyBalloonReturnHistory, 
            studyBalloonReturnCanGoBackDelegate,
            studyBalloonReturnWindowIdDelegate,
        )
    }
}

/**
 * Returns early unless this window owns the history, and also when pop finds no entry. After a
 * pop, the flag mirrors canGoBack, and the owner is reset to null once nothing is left. Example:
 * with entries E1 and E2 owned by w1, the first restore pops E2 and the owner stays w1. The second
 * restore pops E1, the flag becomes false and the owner becomes null, so further restores return
 * early.
 */
private fun onStudyBalloonRestore(
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    onEvent: (WorkspaceUiEvent) -> Unit,
    dependencies: WorkspaceScreenDependencies,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    sourceWindowId: String,
) {
    if (studyBalloonReturnWindowIdDelegate.value != sourceWindowId) {
        return
    }
    val previous = studyBalloonReturnHistory.pop() ?: return
    studyBalloonReturnCanGoBackDelegate.value = studyBalloonReturnHistory.canGoBack
    if (!studyBalloonReturnCanGoBackDelegate.value) {
        studyBalloonReturnWindowIdDelegate.value = null
    }
    // Each balloon kind is either restored or cleared according to the popped entry. An entry that
    // holds only a dictionary request therefore also clears any commentary balloon shown at that
    // moment.
    val commentary = previous.commentary
    if (commentary != null) {
        onEvent(WorkspaceUiEvent.RestoreCommentaryArticleBalloon(commentary))
    } else {
        onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    }
    if (previous.dictionary != null) {
        onEvent(WorkspaceUiEvent.RestoreDictionaryArticleBalloon(previous.dictionary))
    } else {
        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
    }
    // The source window's view model is looked up by id and its footnote viewer is closed after
    // the balloon events have been sent.
    dependencies.bibleWindow.viewModelForWindow(sourceWindowId).footnotes.closeFootnoteViewerForNavigation()
}

/**
 * Picks one of three routes. morphologyOnly comes first, whatever the module. Otherwise a null or
 * blank module abbreviation leads to OpenDictionaryTopic with this window preferred and the word
 * anchors attached. Any other abbreviation leads to a search result opened in that module.
 * Example: morphologyOnly false with a module of a single space is blank, so OpenDictionaryTopic
 * is sent.
 */
internal fun onBibleWordDictionaryTopicActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    activation: BibleWordDictionaryTopicActivation,
) {
    if (activation.morphologyOnly) {
        onEvent(
            WorkspaceUiEvent.ShowMorphologyBalloon(
                activation.moduleAbbreviation ?: "",
                activation.topic,
                window.id,
                activation.wordKey,
                activation.scrollWordLocation,
            ),
        )
    } else if (activation.moduleAbbreviation.isNullOrBlank()) {
        onEvent(
            WorkspaceUiEvent.OpenDictionaryTopic(
                activation.topic,
                preferredWindowId = window.id,
                anchorWordKey = activation.wordKey,
                anchorScrollWordLocation = activation.scrollWordLocation,
                wordTopic = activation.wordTopic,
                strongTopic = activation.strongTopic,
            ),
        )
    } else {
        // isNullOrBlank carries a Kotlin contract that its false result implies a non-null
        // receiver. That contract lets moduleAbbreviation be passed here as a non-null String.
        onEvent(
            WorkspaceUiEvent.DictionaryOpenSearchResult(
                activation.moduleAbbreviation,
                activation.topic,
                window.id,
                activation.wordKey,
                activation.scrollWordLocation,
                wordTopic = activation.wordTopic,
                strongTopic = activation.strongTopic,
            ),
        )
    }
}

/**
 * Copies the five request fields into the event one to one. The target window comes from the
 * request itself and not from any window the call was made in.
 */
internal fun appendSelectionToNoteRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    request: AddSelectionToNoteRequest,
) {
    onEvent(
        WorkspaceUiEvent.AppendSelectionToNote(
            plainText = request.plainText,
            htmlText = request.htmlText,
            targetWindowId = request.targetWindowId,
            insertAtCaret = request.insertAtCaret,
            addAfterEmptyLine = request.addAfterEmptyLine,
        ),
    )
}

/**
 * Focus is sent before the overlay is pushed, so the commentary-for-verse overlay opens with the
 * requesting window already active.
 */
internal fun commentaryForVerseRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    request: CommentaryForVerseRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.CommentaryForVerse(request = request))
}

/**
 * Same order as the commentary-for-verse case: this window is focused first, and then the topic
 * candidates overlay is pushed with the request.
 */
internal fun dictionaryTopicCandidatesRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    request: DictionaryTopicCandidatesRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.DictionaryTopicCandidates(request = request))
}

/**
 * The window is focused and then the article is opened. hyperlink and tappedFootnoteMarker may be
 * null and are passed on exactly as received.
 */
internal fun commentaryOpenArticleRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    moduleAbbreviation: String,
    reference: BibleReference,
    hyperlink: CommentaryHyperlinkData?,
    tappedFootnoteMarker: String?,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    onEvent(
        WorkspaceUiEvent.CommentaryOpenArticle(
            moduleAbbreviation = moduleAbbreviation,
            reference = reference,
            hyperlink = hyperlink,
            tappedFootnoteMarker = tappedFootnoteMarker,
        ),
    )
}

/**
 * The steps run in this order: focus the window, clear the return history, close the window's
 * footnote viewer, clear the dictionary balloon, then show the commentary balloon. Because the
 * dictionary balloon is cleared first, the new commentary balloon is not shown next to an older
 * dictionary balloon. The anchors and hyperlink come from the pending request, and the scale comes
 * from the study content scale.
 */
internal fun commentaryArticleBalloonRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
    state: WorkspaceScreenState,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBack: MutableState<Boolean>,
    studyBalloonReturnWindowId: MutableState<String?>,
    pending: PendingOpenCommentaryArticleBalloon,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    clearStudyBalloonReturnHistory(
        studyBalloonReturnHistory,
        studyBalloonReturnCanGoBack,
        studyBalloonReturnWindowId,
    )
    dependencies.bibleWindow.viewModelForWindow(window.id).footnotes.closeFootnoteViewerForNavigation()
    onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
    // The content must be Bible content; any other kind throws here, after the earlier events have
    // already been sent.
    val bibleModule = (content as WorkspaceWindowContent.Bible).moduleAbbreviation
    onEvent(
        WorkspaceUiEvent.ShowCommentaryArticleBalloon(
            request = CommentaryArticleBalloonRequest(
                moduleAbbreviation = pending.moduleAbbreviation,
                bibleModuleAbbreviation = bibleModule,
                reference = pending.reference,
                contentScalePercentage = state.studyContentScalePercentage,
                sourceWindowId = window.id,
                anchorWordKey = pending.wordKey,
                anchorScrollWordLocation = pending.scrollWordLocation,
                hyperlink = pending.hyperlink,
            ),
        ),
    )
}

/**
 * Setting the holder to a non-null request makes WorkspaceScreenContent draw
 * UserDefinedCrossReferencesHost, anchored to the window named in request.windowId. Setting it
 * back to null removes the host.
 */
internal fun userDefinedCrossReferencesRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    userDefinedCrossReferencesRequest: MutableState<UserDefinedCrossReferencesRequest?>,
    request: UserDefinedCrossReferencesRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    userDefinedCrossReferencesRequest.value = request
}

/**
 * The new position goes straight to the cross-reference view model as SetPosition, not through the
 * workspace onEvent.
 */
internal fun userDefinedCrossReferencesPositionRequested(
    userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
    reference: BibleReference,
) {
    userDefinedCrossReferencesViewModel.onEvent(
        UserDefinedCrossReferencesUiEvent.SetPosition(reference),
    )
}

internal fun readingPlanItemAutoCompleted(
    onEvent: (WorkspaceUiEvent) -> Unit,
    item: ReadingPlanItem,
) {
    onEvent(WorkspaceUiEvent.ReadingPlanItemAutoCompleted(item = item))
}

/**
 * Both the plan abbreviation and itemId() must match before the stored current item is used. If
 * either differs, or no item is stored, the item passed in is used as it is.
 */
internal fun readingPlanAutoSelectNextRequested(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    item: ReadingPlanItem,
) {
    // Prefer the stored current item when it denotes the same plan item.
    val resolved =
        profilePrefs.readingPlan.currentItem
            ?.takeIf { current ->
                current.readingPlanAbbreviation == item.readingPlanAbbreviation &&
                    current.itemId() == item.itemId()
            } ?: item
    // The requesting window's id travels with the resolved item.
    onEvent(
        WorkspaceUiEvent.ReadingPlanAutoSelectNextRequested(
            item = resolved,
            windowId = window.id,
        ),
    )
}

/**
 * Only the readingPlace section of a copy is replaced. Every other profile field comes from the
 * profilePrefs passed in.
 */
internal fun readingPlaceContentChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    content: ReadingPlaceProfileContent,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(readingPlace = content),
        ),
    )
}

/**
 * Keeps one request id per window id; a later id overwrites the earlier one. SnapshotStateMap
 * makes each write visible to composables that read the entry.
 */
private fun recordAnnotationRequestId(
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    window: WorkspaceWindow,
    requestId: Long,
) {
    annotationsLaidOutByWindow[window.id] = requestId
}

/**
 * The press offset is not used. Any press inside the window focuses it.
 */
private fun windowFocusOnPress(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    offset: Offset,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
}

private fun windowDragged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    hostSize: MutableState<IntSize>,
    change: PointerInputChange,
    dragAmount: Offset,
) {
    // Only mostly horizontal drags move the window.
    if (kotlin.math.abs(dragAmount.x) >= kotlin.math.abs(dragAmount.y)) {
        // Examples: a drag of (5, -3) moves the window, (2, -6) is ignored, and a tie such as (4,
        // 4) moves it. The vertical component is still sent along with the horizontal one, and the
        // host size is read at the moment of the drag.
        onEvent(
            WorkspaceUiEvent.WindowMoved(
                windowId = window.id,
                dragAmount = Offset(dragAmount.x, dragAmount.y),
                hostSize = hostSize.value,
            ),
        )
    }
}

/**
 * Sets the workspace-wide flag for synchronizing Bible windows. It is not tied to a single window.
 */
private fun synchronizeBibleWindowsChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    synchronize: Boolean,
) {
    onEvent(WorkspaceUiEvent.SynchronizeBibleWindowsChanged(synchronize = synchronize))
}

/**
 * Sets synchronization for one window only, identified by its id.
 */
private fun bibleWindowSynchronizationChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    synchronize: Boolean,
) {
    onEvent(
        WorkspaceUiEvent.BibleWindowSynchronizationChanged(
            windowId = window.id,
            synchronize = synchronize,
        ),
    )
}

/**
 * True makes this window the target for Bible references. False sends a null window id, which
 * clears the target whichever window held it.
 */
private fun bibleReferenceTargetWindowChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    target: Boolean,
) {
    onEvent(
        WorkspaceUiEvent.BibleReferenceTargetWindowChanged(
            windowId = window.id.takeIf { target },
        ),
    )
}

/**
 * The placement is changed through nested copies of profile, workspace and control panel, so every
 * other preference is kept at the value in the profilePrefs passed in.
 */
private fun controlPanelPlacementChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    placement: ControlPanelPlacement,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                workspace =
                    profilePrefs.workspace.copy(
                        controlPanel =
                            profilePrefs.workspace.controlPanel.copy(placement = placement),
                    ),
            ),
        ),
    )
}

/**
 * Same nested-copy pattern as the placement change, replacing only the autoHide flag.
 */
private fun controlPanelAutoHideChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    autoHide: Boolean,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                workspace =
                    profilePrefs.workspace.copy(
                        controlPanel =
                            profilePrefs.workspace.controlPanel.copy(autoHide = autoHide),
                    ),
            ),
        ),
    )
}

/**
 * A topic counts as a favorite only as a pair of module abbreviation and topic, so the same topic
 * in another module can have a different result.
 */
private fun isFavoriteBalloonRequest(
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    balloonRequest: DictionaryArticleBalloonRequest
): Boolean {
    return favoriteDictionaryTopics.value.isFavorite(
        balloonRequest.moduleAbbreviation,
        balloonRequest.topic
    )
}

private fun forwardOverlay(pushOverlay: (WorkspaceOverlay) -> Unit, overlay: WorkspaceOverlay) {
    pushOverlay(overlay)
}

/**
 * A blank topic, meaning empty or whitespace only, launches nothing. Otherwise the toggle runs in
 * a coroutine on the given scope and ends if that scope is cancelled.
 */
private fun launchBalloonRequestIfTopic(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest
) {
    if (balloonRequest.topic.isBlank()) {
        return
    }
    scope.launch {
        toggleBalloonDictionaryTopic(dependencies, balloonRequest)
    }
}

private fun setStudyContentScalePreview(state: MutableState<Int?>, percentage: Int?) {
    state.value = percentage
}

private fun commitStudyContentScale(
    onEvent: (WorkspaceUiEvent) -> Unit,
    percentage: Int
) {
    onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
}

/**
 * Pushes the Strong number usage overlay for the topic given.
 */
private fun showStrongNumberUsage(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    topic: String
) {
    pushOverlay(WorkspaceOverlay.StrongNumberUsage(topic))
}

// Back and forward buttons open the navigation history popup; the favorite button opens favorite dictionary topics.
private fun handleNavigationButtonClick(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    buttonId: String
) {
    // Button ids other than these three do nothing. Back and forward both open the navigation
    // history popup, with the pressed button's id passed last as the popup anchor. The favorite
    // button focuses the window and pushes the favorite dictionary topics overlay instead.
    when (buttonId) {
        "navigate_back",
        "navigate_forward" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            onEvent(
                WorkspaceUiEvent.OpenNavigationHistory(
                    window.id,
                    navigationHistoryClearItemText,
                    "",
                    navigationHistoryLastStrongUsageItemText,
                    navigationHistoryLastCrossReferencesItemText,
                    buttonId
                )
            )
        }
        "favorite" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            pushOverlay(WorkspaceOverlay.FavoriteItems(FavoriteKind.DICTIONARY_TOPICS))
        }
    }
}

/**
 * updateButtonBounds produces the new map, which is then assigned back to the state holder, so
 * observers of the holder see the change.
 */
private fun recordControlButtonBounds(
    window: WorkspaceWindow,
    controlButtonBoundsByWindowId: MutableState<Map<String, Map<String, Rect>>>,
    buttonId: String,
    bounds: Rect
) {
    controlButtonBoundsByWindowId.value = controlButtonBoundsByWindowId.value.updateButtonBounds(
            window.id,
            buttonId,
            bounds
        )
}

/**
 * Forwards the selected history index, together with this window's id.
 */
private fun onNavigationHistoryItemSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    index: Int
) {
    onEvent(
        WorkspaceUiEvent.NavigationHistoryPopupItemSelected(
            window.id,
            index
        )
    )
}

/**
 * The dismiss and click lambdas are remembered with onEvent and window as keys, so their identity
 * changes only when those inputs change.
 */
@Composable
private fun WorkspaceNavigationHistoryPopup(
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow
) {
    val onDismissRequest = remember(onEvent) {
        { onEvent(WorkspaceUiEvent.CloseNavigationHistory) }
    }
    val onItemClick = remember(onEvent, window) {
        { index: Int -> onNavigationHistoryItemSelected(onEvent, window, index) }
    }
    WorkspaceNavigationHistoryMenu(
        items = navigationHistoryPopupItems,
        highlightIndex = navigationHistoryPopupHighlightIndex,
        onDismissRequest = onDismissRequest,
        onItemClick = onItemClick
    )
}

// Offset of the top-left corner of the bounds, rounded to whole pixels.
private fun Rect.toOffset(density: Density): IntOffset = IntOffset(
    x = left.roundToInt(),
    y = top.roundToInt()
)

// Lays out one dictionary window with its toolbar callbacks and the navigation history popup.
@Composable
internal fun DictionaryWindowAdapter(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    content: WorkspaceWindowContent.Dictionary,
    profilePrefs: ProfilePrefs,
    scope: CoroutineScope,
    onOverlayRequested: (WorkspaceOverlay) -> Unit,
    maximizedWindowId: String?,
    state: WorkspaceScreenState,
    onEvent: (WorkspaceUiEvent) -> Unit,
    dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
    shownWindowNumberById: Map<String, Int>,
    lastShownWindowNumber: Int,
    firstShownDictionaryWindowId: String?,
    isLexiconFace: Boolean,
    lexiconModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    freeformWindowMove: FreeformWindowMoveCallbacks,
    freeformMoveResize: FreeformMoveResizeChrome,
    dictionaryWindowNavigationHistoryQuickListClearItemText: String,
    dictionaryWindowNavigationHistoryQuickListLastStrongUsageItemText: String,
    dictionaryWindowNavigationHistoryQuickListLastCrossReferencesItemText: String,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    density: Density,
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    studyContentScalePreviewPercentage: MutableState<Int?>,
    activeBibleLanguage: MutableState<String>,
    controlButtonBoundsByWindowId: MutableState<Map<String, Map<String, Rect>>>,
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
) {
    // The popup further below is offset from this Box's top-left corner by the recorded button
    // bounds, so those bounds must be in this Box's coordinates.
    Box(modifier = Modifier.fillMaxSize()) {
        // favoriteDictionaryTopics.value is read during composition, so a change to the favorites
        // recomposes this adapter and updates the favorite mark.
        val isFavorite =
            favoriteDictionaryTopics.value.isFavorite(content.moduleAbbreviation, content.topic)
        // The refresh lambda starts toggleContentDictionaryTopic on scope. The trailing Unit makes
        // the lambda return Unit rather than the launched Job.
        val onTopicsRefresh = remember(dependencies, content, scope) {
            {
                scope.launch {
                    toggleContentDictionaryTopic(dependencies, content)
                }
                Unit
            }
        }
        // The favorite dictionary topics overlay is pushed without focusing the window first.
        val onFavoritesClick = remember(onOverlayRequested) {
            {
                onOverlayRequested(WorkspaceOverlay.FavoriteItems(FavoriteKind.DICTIONARY_TOPICS))
            }
        }
        // Opens module selection for this window, limited to the DICTIONARY kind.
        val onSelectModule = remember(onOverlayRequested, window) {
            {
                onOverlayRequested(WorkspaceOverlay.ModuleSelection(window.id, ModuleKind.DICTIONARY))
            }
        }
        // Writes the shared study preview holder. Its value is what is passed to the host below as
        // the preview percentage.
        val onStudyContentScalePreview = remember {
            { previewPercentage: Int? ->
                studyContentScalePreviewPercentage.value = previewPercentage
            }
        }
        // The commit is forwarded as the workspace-wide study scale; this window's id is not part
        // of the event.
        val onStudyContentScaleChange = remember(onEvent) {
            { percentage: Int ->
                onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
            }
        }
        // The window is focused before the dictionary module management overlay opens, with the
        // direction set to MODULES.
        val onManageModules = remember(onEvent, window, onOverlayRequested) {
            {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onOverlayRequested(
                    WorkspaceOverlay.ModuleManagement(ModuleKind.DICTIONARY, ModuleManagementDirection.MODULES)
                )
            }
        }
        val onModuleInfo = remember(onOverlayRequested) {
            { moduleAbbreviation: String ->
                onOverlayRequested(WorkspaceOverlay.StrongNumberUsage(moduleAbbreviation))
            }
        }
        // The window is focused before the dictionary window's control button settings overlay is
        // pushed.
        val onControlButtonsSettings = remember(onEvent, window, onOverlayRequested) {
            {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onOverlayRequested(WorkspaceOverlay.DictionaryWindowControlButtons)
            }
        }
        // The texts are part of the keys, so a change of texts creates a new lambda that carries
        // the new ones. anchorButtonId comes from the button that was pressed and is later used to
        // look up that button's recorded bounds.
        val onNavigationHistoryRequested = remember(
            onEvent,
            window,
            onOverlayRequested,
            dictionaryWindowNavigationHistoryQuickListClearItemText,
            dictionaryWindowNavigationHistoryQuickListLastStrongUsageItemText,
            dictionaryWindowNavigationHistoryQuickListLastCrossReferencesItemText,
        ) {
            { anchorButtonId: String ->
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onEvent(
                    WorkspaceUiEvent.OpenNavigationHistory(
                        windowId = window.id,
                        clearItemText = dictionaryWindowNavigationHistoryQuickListClearItemText,
                        copyItemText = "",
                        lastStrongUsageItemText = dictionaryWindowNavigationHistoryQuickListLastStrongUsageItemText,
                        lastCrossReferencesItemText = dictionaryWindowNavigationHistoryQuickListLastCrossReferencesItemText,
                        anchorButtonId = anchorButtonId,
                    )
                )
            }
        }
        // Remembers where each control button of this window is, so the history popup can be anchored to it.
        val onControlButtonBoundsChanged = remember(window) {
            { buttonId: String, bounds: Rect ->
                val boundsByButtonId = controlButtonBoundsByWindowId.value[window.id].orEmpty()
                // The map is written only when the bounds actually differ. Example: a layout pass
                // that reports the same Rect for "navigate_back" as before leaves the holder
                // untouched, so no new map is assigned.
                if (boundsByButtonId[buttonId] != bounds) {
                    // The new outer map keeps the other windows' entries and this window's other
                    // buttons, and replaces only this button's bounds.
                    controlButtonBoundsByWindowId.value =
                        controlButtonBoundsByWindowId.value + (window.id to (boundsByButtonId + (buttonId to bounds)))
                }
            }
        }

        // The arguments are positional, so their order must follow the host's parameter list. The
        // maximized flag, the first-dictionary flag and the choice between lexicon and dictionary
        // quick selection are all computed right here.
        workspaceDictionaryWindowHost(
            dependencies,
            window,
            content,
            profilePrefs,
            isFavorite,
            onTopicsRefresh,
            onFavoritesClick,
            onSelectModule,
            window.id == maximizedWindowId,
            profilePrefs.workspace.controlPanel.placement,
            state.studyContentScalePercentage,
            studyContentScalePreviewPercentage.value,
            profilePrefs.bible.interaction.pinchChangesContentScale,
            onStudyContentScalePreview,
            onStudyContentScaleChange,
            dictionaryWindowControlButtonArrangement,
            shownWindowNumberById,
            lastShownWindowNumber,
            firstShownDictionaryWindowId == window.id,
            activeBibleLanguage.value,
            if (isLexiconFace) lexiconModuleQuickSelectionInput else dictionaryModuleQuickSelectionInput,
            freeformWindowMove,
            freeformMoveResize,
            onEvent,
            onManageModules,
            onModuleInfo,
            onControlButtonsSettings,
            onNavigationHistoryRequested,
            onControlButtonBoundsChanged,
        )

        // Only the window named by navigationHistoryPopupWindowId draws the popup; every other
        // window skips this block.
        if (navigationHistoryPopupWindowId == window.id) {
            val anchorId = navigationHistoryPopupAnchorButtonId
            // The anchor bounds are null when no anchor id is given, and also when no bounds have
            // been recorded for that id in this window.
            val anchorBoundsInBox =
                when {
                    anchorId == null -> null
                    else ->
                        controlButtonBoundsByWindowId.value[window.id]?.get(anchorId)
                }
            // The same popup content is placed in one of the two boxes below. Dismissing it and
            // picking an item both go straight through onEvent.
            val popupContent: @Composable () -> Unit = {
                WorkspaceNavigationHistoryMenu(
                    items = navigationHistoryPopupItems,
                    highlightIndex = navigationHistoryPopupHighlightIndex,
                    onDismissRequest = { onEvent(WorkspaceUiEvent.CloseNavigationHistory) },
                    onItemClick = { index -> onEvent(WorkspaceUiEvent.NavigationHistoryPopupItemSelected(window.id, index)) },
                )
            }
            // Without known anchor bounds the popup is placed at the top start corner.
            if (anchorBoundsInBox == null) {
                // The fallback box is aligned to the top start corner of the window box.
                Box(modifier = Modifier.align(Alignment.TopStart)) {
                    popupContent()
                }
            } else {
                // The offset lambda is remembered per bounds value, and it rounds left and top to
                // whole pixels. Example: left 12.6 and top 40.4 give IntOffset(13, 40).
                val popupOffset =
                    remember<Density.() -> IntOffset>(anchorBoundsInBox) {
                        {
                            IntOffset(anchorBoundsInBox.left.roundToInt(), anchorBoundsInBox.top.roundToInt())
                        }
                    }
                // The box has the anchor's size, converted from pixels to dp with the given
                // density. Example: a 96 px wide button at density 2 gives a 48 dp wide box.
                Box(
                    modifier =
                        Modifier
                            .offset(popupOffset)
                            .size(
                                width = with(density) { anchorBoundsInBox.width.toDp() },
                                height = with(density) { anchorBoundsInBox.height.toDp() },
                            ),
                ) {
                    popupContent()
                }
            }
        }
    }
}

/**
 * The target window is taken from the user-defined cross-reference request, not from the active
 * window.
 */
private fun biblePositionSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    udRequest: UserDefinedCrossReferencesRequest,
    reference: BibleReference,
) {
    onEvent(
        WorkspaceUiEvent.BiblePositionSelected(
            windowId = udRequest.windowId,
            reference = reference,
        ),
    )
}

/**
 * The target window is the window the overflow menu report was measured for.
 */
private fun overflowBiblePositionSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    overflowMenuReport: BibleWindowOverflowMenuLayoutReport,
    reference: BibleReference,
) {
    onEvent(
        WorkspaceUiEvent.BiblePositionSelected(
            windowId = overflowMenuReport.windowId,
            reference = reference,
        ),
    )
}

/**
 * The submode is sent straight to that window's Bible view model, not through the workspace
 * onEvent.
 */
private fun startActionModeInSubmode(
    dependencies: WorkspaceScreenDependencies,
    overflowMenuReport: BibleWindowOverflowMenuLayoutReport,
    submode: BibleActionModeSubmode,
) {
    dependencies.bibleWindow.viewModelForWindow(overflowMenuReport.windowId).onEvent(
        BibleWindowUiEvent.StartActionModeInSubmode(submode),
    )
}

private fun onProfilePrefsChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    content: ProfilePrefs,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            content = content,
        ),
    )
}

/**
 * The user-defined cross-reference request is set to null before the overlay is pushed.
 * WorkspaceScreenContent draws that host only while the request is non-null, so the two do not
 * stay open together.
 */
private fun crossReferencesForVerseSelected(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    userDefinedCrossReferencesRequestDelegate: MutableState<UserDefinedCrossReferencesRequest?>,
    request: CrossReferencesForVerseRequest,
) {
    setUserDefinedCrossReferencesRequest(userDefinedCrossReferencesRequestDelegate, null)
    pushOverlay(
        WorkspaceOverlay.CrossReferencesForVerse(
            request = request,
        ),
    )
}

/**
 * The window named in the report is always focused first. Then the button is routed in this order:
 * "features" opens the overflow menu and returns. A button mapped to a main menu item runs through
 * menuActions. "word_lookup_action" opens the word lookup menu. Anything else goes to
 * performBibleWindowControlButtonAction along with a set of callbacks, each bound to the reported
 * window.
 */
private fun overflowMenuButtonClicked(
    onEvent: (WorkspaceUiEvent) -> Unit,
    overflowMenuReport: BibleWindowOverflowMenuLayoutReport,
    scope: CoroutineScope,
    overflowMenuContent: WorkspaceWindowContent.Bible,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowIdDelegate: MutableState<String?>,
    wordLookupMenuAnchorButtonIdDelegate: MutableState<String?>,
    wordLookupMenuOpenDelegate: MutableState<Boolean>,
    dependencies: WorkspaceScreenDependencies,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    buttonId: String,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(overflowMenuReport.windowId))
    // Sends an expand event for the overflow menu rather than acting on the button itself, and
    // skips every branch below.
    if (buttonId == "features") {
        onEvent(
            WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(
                windowId = overflowMenuReport.windowId,
                expanded = true,
            ),
        )
        return
    }
    // The mapping is checked before the other button ids, so any id that maps to a main menu item
    // is handled as a main menu action.
    val mainMenuItemId = mainMenuItemIdFromOverflowButtonId(buttonId)
    when {
        mainMenuItemId != null -> {
            // The definitions are looked up by id on each click. An id with no definition does
            // nothing, not even an error.
            val definition = platformWorkspaceMenuGroups().itemsById()[mainMenuItemId]
            definition?.let { item ->
                menuActions.perform(item, menuCurrentBibleReference)
            }
        }

        buttonId == "word_lookup_action" -> {
            // The window and anchor ids are written synchronously, while the open flag is written
            // inside a coroutine launched on scope, so the flag is set after both ids.
            setWordLookupMenuWindowId(wordLookupMenuWindowIdDelegate, overflowMenuReport.windowId)
            // The same anchor id is used when navigation history is opened from this overlay, and
            // it marks the overflow toggle rather than a button inside the window.
            setWordLookupMenuAnchorButtonId(wordLookupMenuAnchorButtonIdDelegate, "__overflow_toggle__")
            scope.launch { setWordLookupMenuOpen(wordLookupMenuOpenDelegate, true) }
        }

        else ->
            performBibleWindowControlButtonAction(
                buttonId = buttonId,
                content = overflowMenuContent,
                onFindInTextToggled = {
                    toggleBibleWindowFindPanel(
                        bibleWindowDependencies = dependencies.bibleWindow,
                        windowId = overflowMenuReport.windowId,
                    )
                },
                onOpenBibleSearch = {
                    val bibleVm = dependencies.bibleWindow.viewModelForWindow(overflowMenuReport.windowId)
                    val findState = bibleVm.state.value.findInBook
                    // An open find panel hands its query over to the search and is closed
                    val prefill = if (findState.open) findState.query.trim() else ""
                    if (findState.open) {
                        // The prefill has already been trimmed, so a find query of "  love "
                        // becomes "love". The find panel is closed through the window's view model
                        // before the search overlay is pushed.
                        bibleVm.onEvent(BibleWindowUiEvent.FindPanelToggled(false))
                    }
                    pushOverlay(
                        WorkspaceOverlay.BibleSearch(
                            initialQuery = prefill,
                        ),
                    )
                },
                onSelectPosition = { overflowBiblePositionSelected(onEvent, overflowMenuReport, it) },
                onMaximizeWindow = {
                    onEvent(WorkspaceUiEvent.WindowMaximize(overflowMenuReport.windowId))
                },
                onNavigateHistoryBack = {
                    onEvent(WorkspaceUiEvent.NavigateHistoryBack(overflowMenuReport.windowId))
                },
                onNavigateHistoryForward = {
                    onEvent(WorkspaceUiEvent.NavigateHistoryForward(overflowMenuReport.windowId))
                },
                onOpenNavigationHistory = {
                    onEvent(
                        WorkspaceUiEvent.OpenNavigationHistory(
                            overflowMenuReport.windowId,
                            navigationHistoryClearItemText,
                            navigationHistoryCopyItemText,
                            navigationHistoryLastStrongUsageItemText,
                            navigationHistoryLastCrossReferencesItemText,
                            "__overflow_toggle__",
                        ),
                    )
                },
                onShowCurrentSubheading = {
                    dependencies.bibleWindow.viewModelForWindow(overflowMenuReport.windowId).onEvent(
                        BibleWindowUiEvent.ShowCurrentSubheading,
                    )
                },
                onShowModuleIntroduction = {
                    onEvent(WorkspaceUiEvent.WindowFocus(overflowMenuReport.windowId))
                    pushOverlay(
                        WorkspaceOverlay.BibleModuleIntroduction(
                            windowId = overflowMenuReport.windowId,
                            bookNumber = 0,
                        ),
                    )
                },
                onStartBibleTts = {
                    dependencies.bibleWindow.viewModelForWindow(overflowMenuReport.windowId).onEvent(
                        BibleWindowUiEvent.StartBibleTtsFromPosition,
                    )
                },
                onGoToRandomVerse = {
                    onEvent(WorkspaceUiEvent.GoToRandomVerse(overflowMenuReport.windowId))
                },
                onPreviousVerse = {
                    scrollShortcutRegistry.active?.previousVerse()
                },
                onNextVerse = {
                    scrollShortcutRegistry.active?.nextVerse()
                },
                onSelectNextBibleModule = {
                    WindowModuleQuickSelection.nextModuleAbbreviation(
                        bibleModuleQuickSelectionInput,
                        overflowMenuContent.moduleAbbreviation,
                    )?.let { moduleAbbreviation ->
                        onEvent(
                            WorkspaceUiEvent.BibleModuleSelected(
                                windowId = overflowMenuReport.windowId,
                                moduleAbbreviation = moduleAbbreviation,
                            ),
                        )
                    }
                },
                onToggleFavoriteBibleModule = {
                    onEvent(
                        WorkspaceUiEvent.FavoriteBibleModuleToggled(
                            windowId = overflowMenuReport.windowId,
                        ),
                    )
                },
                onStartActionModeInSubmode = {
                    startActionModeInSubmode(
                        dependencies = dependencies,
                        overflowMenuReport = overflowMenuReport,
                        submode = it,
                    )
                },
                presentBookNumbersSorted = presentBookNumbersSorted,
                maxChapterNumberForBook = maxChapterNumberForBook,
            )
    }
}

/**
 * Unlike the click path, this function does not focus the window up front; each branch does so
 * itself, and ids that match no branch do nothing at all. The order of the when branches matters:
 * "night_mode" gets its own menu only when supportsSystemDarkMode() is true, and otherwise falls
 * to the generic main menu branch and its performLong.
 */
private fun overflowMenuButtonLongClicked(
    overflowMenuReport: BibleWindowOverflowMenuLayoutReport,
    onEvent: (WorkspaceUiEvent) -> Unit,
    scope: CoroutineScope,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    overflowMenuContent: WorkspaceWindowContent.Bible,
    nightModeFollowMenuAnchorButtonIdDelegate: MutableState<String?>,
    nightModeFollowMenuWindowIdDelegate: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonIdDelegate: MutableState<String?>,
    profileDeviceSettingsMenuWindowIdDelegate: MutableState<String?>,
    profileDeviceSettingsMenuExpandedDelegate: MutableState<Boolean>,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference?,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    bibleTtsLongPressAnchorButtonIdDelegate: MutableState<String?>,
    bibleTtsLongPressMenuWindowIdDelegate: MutableState<String?>,
    buttonId: String,
) {
    val windowId = overflowMenuReport.windowId
    val mainMenuItemId = mainMenuItemIdFromOverflowButtonId(buttonId)
    when {
        // When system dark mode is not supported, this condition is false and "night_mode" is
        // handled by the generic main menu branch further down.
        mainMenuItemId == "night_mode" &&
            supportsSystemDarkMode() -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            scope.launch {
                openNightModeFollowMenu(
                    windowId,
                    nightModeFollowMenuAnchorButtonIdDelegate,
                    nightModeFollowMenuWindowIdDelegate,
                )
            }
        }

        // "profiles" opens the profile and device settings menu inside a coroutine instead of
        // running the main menu item's long action.
        mainMenuItemId == "profiles" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            scope.launch {
                openProfileDeviceSettingsMenu(
                    windowId,
                    profileDeviceSettingsMenuAnchorButtonIdDelegate,
                    profileDeviceSettingsMenuWindowIdDelegate,
                    profileDeviceSettingsMenuExpandedDelegate,
                )
            }
        }

        // The window is focused only when a definition is found for the id, so an unknown main
        // menu id leaves the focus as it was.
        mainMenuItemId != null -> {
            val definition = platformWorkspaceMenuGroups().itemsById()[mainMenuItemId]
            definition?.let { item ->
                onEvent(WorkspaceUiEvent.WindowFocus(windowId))
                menuActions.performLong(item, menuCurrentBibleReference)
            }
        }

        // A long press on back or forward opens the full navigation history through a coroutine,
        // with the copy item text included.
        buttonId == "navigate_back" ||
            buttonId == "navigate_forward" ->
            {
                onEvent(WorkspaceUiEvent.WindowFocus(windowId))
                scope.launch {
                    openNavigationHistory(
                        onEvent = onEvent,
                        overflowWindowId = windowId,
                        navigationHistoryClearItemText = navigationHistoryClearItemText,
                        navigationHistoryCopyItemText = navigationHistoryCopyItemText,
                        navigationHistoryLastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
                        navigationHistoryLastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
                    )
                }
            }

        // The long press toggles the favorite module assignment, while the click path sends
        // FavoriteBibleModuleToggled.
        buttonId == "favorite_bible_module" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            onEvent(
                WorkspaceUiEvent.FavoriteBibleModuleAssignmentToggled(
                    windowId = windowId,
                ),
            )
        }

        // The random verse options are opened in a coroutine for the reported window.
        buttonId == "random_verse" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            scope.launch {
                openRandomVerseOptions(
                    onEvent = onEvent,
                    overflowWindowId = windowId,
                )
            }
        }

        // The introduction opens at the book of the overflow window's current Bible reference.
        buttonId == "module_introduction" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            pushOverlay(
                WorkspaceOverlay.BibleModuleIntroduction(
                    windowId = windowId,
                    bookNumber = overflowMenuContent.currentBibleReference().bookNumber,
                ),
            )
        }

        // Opens the text-to-speech long-press menu in a coroutine, keyed by the reported window's
        // id.
        buttonId == "text_to_speech" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(windowId))
            scope.launch {
                openBibleTtsLongPressMenu(
                    windowId,
                    bibleTtsLongPressAnchorButtonIdDelegate,
                    bibleTtsLongPressMenuWindowIdDelegate,
                )
            }
        }
    }
}

private fun windowFocusRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(windowId))
}

/**
 * The resize event carries the separator's pixel delta and the size of the layer it was measured
 * in.
 */
private fun windowResized(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
    dragAmount: Offset,
    resizeHostSize: IntSize,
) {
    onEvent(WorkspaceUiEvent.WindowResized(windowId, dragAmount, resizeHostSize))
}

/**
 * x is fixed at 0, and y is the top of the tab in pixels, computed beforehand.
 */
private fun menuTabOffset(
    menuTabTopPx: Int,
    density: Density,
): IntOffset {
    val x = 0
    val y = menuTabTopPx
    return IntOffset(x, y)
}

/**
 * Turns a vertical drag of the tab into a new position fraction between 0 and 1, and reports it as
 * MainMenuTabYFractionChanged.
 */
private fun menuTabDragged(
    menuTabHeightPx: Float,
    onEvent: (WorkspaceUiEvent) -> Unit,
    menuTabYFraction: Float,
    hostSizeDelegate: MutableState<IntSize>,
    dragDelta: Float,
) {
    // The host size is read at the moment of the drag, so a resize of the host changes the
    // pixels-per-fraction for the next drag.
    val hostSize = hostSizeDelegate.value
    // The tab position is kept as a fraction of the height the tab can travel within
    val movableHeight = (hostSize.height - menuTabHeightPx).coerceAtLeast(1f)
    // Example: host height 1000 and tab height 100 give a movable height of 900; fraction 0.5 with
    // a drag of +90 gives 0.6. The floor of 1 keeps the division valid when the host is shorter
    // than the tab, and coerceIn keeps the result between 0 and 1.
    val newFraction = (menuTabYFraction + dragDelta / movableHeight).coerceIn(0f, 1f)
    onEvent(WorkspaceUiEvent.MainMenuTabYFractionChanged(newFraction))
}

/**
 * Draws the workspace host, then the windows in order with the maximized window last, the
 * cross-reference host at zIndex 11000, the overflow menu overlay, the tile separators, the
 * balloon layer at 10000.5, the menu tab at 10001 and the normalization button at 10002. A
 * maximized window is drawn at 10000. All shared menu and popup state arrives as MutableState
 * holders, so writes made by the window bodies show up here on the next recomposition.
 */
@Composable
private fun WorkspaceScreenContent(
    actionShortcuts: Map<ua.fenvovan.mp.domain.shortcut.FrequentAction, List<String>>,
    ttsSpeaking: Boolean,
    frequentActionHandler: WorkspaceFrequentActionHandler,
    workspaceKeyFocus: WorkspaceKeyFocus,
    isBibleMaximized: Boolean,
    density: Density,
    imeLeftPx: Int,
    imeTopPx: Int,
    imeRightPx: Int,
    imeBottomPx: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    hostSize: androidx.compose.runtime.MutableState<IntSize>,
    windows: List<WorkspaceWindow>,
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    wordLookupMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    wordLookupMenuOpen: androidx.compose.runtime.MutableState<Boolean>,
    dependencies: ua.fenvovan.mp.di.WorkspaceScreenDependencies,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry,
    bibleModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
    drawerState: androidx.compose.material3.DrawerState,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    inTreePopupRegistry: ua.fenvovan.mp.common.ui.overlay.InTreePopupRegistry,
    balloonLayer: BalloonLayer,
    menuTabTopPx: Int,
    menuTabHeightPx: Float,
    menuTabYFraction: Float,
    maximizedWindowId: String?,
    toggleMoveResizeMode: (String?) -> Unit,
    bumpMoveResizeActivity: () -> Unit,
    overlays: List<WorkspaceOverlayEntry>,
    statusChips: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    moveResizeWindowId: androidx.compose.runtime.MutableState<String?>,
    activeWindowId: String?,
    statusChipsWindowId: String?,
    bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement,
    favoriteMainMenuButtons: List<ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor>,
    favoriteMainMenuButtonIds: List<String>,
    loadBibleModuleLanguage: suspend (String, Int?) -> String?,
    appearanceStyle: ua.fenvovan.mp.domain.style.AppearanceStyle,
    showStartupSplash: Boolean,
    favoriteDictionaryTopics: androidx.compose.runtime.State<ua.fenvovan.mp.domain.favorite.FavoriteItemsState<String>>,
    loadWindowModuleAppearanceStyle: suspend (String, String, Int?) -> ua.fenvovan.mp.domain.style.AppearanceStyle?,
    deviceAppState: ua.fenvovan.mp.domain.profile.DeviceAppState?,
    appearanceMode: ua.fenvovan.mp.domain.profile.AppearanceMode,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    activeWindowIsBible: Boolean,
    copyingSet: String?,
    sharingSet: String?,
    dictionaryModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    lexiconModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    contentScalePreviewPercentage: Int?,
    editableNoteWindowCandidates: List<WorkspaceWindow>,
    commentaryArticleBalloonRequest: ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest?,
    commentaryOverDictionaryBalloon: Boolean,
    crossReferencesInBibleTextFilter: ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter,
    bibleActionModeButtonArrangements: ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<ua.fenvovan.mp.feature.bible.balloon.StudyBalloonReturnEntry>,
    favoriteCommentaries: androidx.compose.runtime.State<ua.fenvovan.mp.domain.favorite.FavoriteItemsState<ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey>>,
    handleOpenAnnotationsForVerse: (BibleReference) -> Unit,
    handleAnnotationBibleCreate: (BibleReference) -> Unit,
    handleMemorizeBibleCreate: (BibleReference) -> Unit,
    userDefinedCrossReferencesViewModel: ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel,
    shownWindowIndexById: Map<String, Int>,
    annotationsLaidOutByWindow: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Long>,
    annotationsContentReloadRequestId: androidx.compose.runtime.MutableState<Long>,
    userDefinedCrossReferencesRequest: androidx.compose.runtime.MutableState<UserDefinedCrossReferencesRequest?>,
    crossReferencesContentReloadRequestId: androidx.compose.runtime.MutableState<Long>,
    studyContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    studyBalloonReturnCanGoBack: androidx.compose.runtime.MutableState<Boolean>,
    studyBalloonReturnWindowId: androidx.compose.runtime.MutableState<String?>,
    inlineControlButtonIdsByWindowId: androidx.compose.runtime.MutableState<Map<String, List<String>>>,
    nightModeFollowMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    nightModeFollowMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
    bibleTtsLongPressAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    bibleTtsLongPressMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    controlButtonBoundsByWindowId: androidx.compose.runtime.MutableState<Map<String, Map<String, androidx.compose.ui.geometry.Rect>>>,
    contentScaleSourceWindowId: androidx.compose.runtime.MutableState<String?>,
    contentScaleReleaseHold: androidx.compose.runtime.MutableState<Boolean>,
    bibleContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    overflowMenuLayoutReport: androidx.compose.runtime.MutableState<BibleWindowOverflowMenuLayoutReport?>,
    bibleSessionState: androidx.compose.runtime.State<ua.fenvovan.mp.feature.bible.session.BibleSessionState>,
    lastShownWindowIndex: Int,
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (String) -> String?,
    currentBibleWindow: WorkspaceWindow?,
    commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
    commentaryModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    pendingCommentaryFindQuery: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
    firstShownDictionaryWindowId: String?,
    activeBibleLanguage: androidx.compose.runtime.MutableState<String>,
    notesContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    pendingNotesSearchFocus: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
    pendingNotesEnterEditMode: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    notesEditingEnabledByWindowId: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
) {
    // Keys pressed anywhere in the program window reach the frequent actions through the global
    // chord handler.
    val latestActionShortcuts = androidx.compose.runtime.rememberUpdatedState(actionShortcuts)
    // rememberUpdatedState lets the key binding, which is made only once per workspaceKeyFocus,
    // always read the latest shortcuts, speaking flag and handler without being rebuilt when they
    // change.
    val latestTtsSpeaking = androidx.compose.runtime.rememberUpdatedState(ttsSpeaking)
    val latestFrequentActionHandler = androidx.compose.runtime.rememberUpdatedState(frequentActionHandler)
    // The effect restarts only when the focus object changes. bindHardwareKeyChords is its last
    // expression, so whatever it returns is the effect's dispose result.
    androidx.compose.runtime.DisposableEffect(workspaceKeyFocus) {
        bindHardwareKeyChords(workspaceKeyFocus, latestActionShortcuts, latestTtsSpeaking, latestFrequentActionHandler)
    }
    // Modifier order matters here. The key sink wraps everything, the inset padding comes next,
    // and onSizeChanged runs after the padding, so the measured host size is the space left inside
    // the insets. onWorkspaceHostMeasured receives that size along with the IME pixel insets and
    // the hostSize holder.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .workspaceFrequentActionKeySink(
                shortcuts = actionShortcuts,
                ttsSpeaking = ttsSpeaking,
                enabled = true,
                handler = frequentActionHandler,
                keyFocus = workspaceKeyFocus,
            ).windowInsetsPadding(workspaceHostWindowInsets(isBibleMaximized))
            .onSizeChanged { onWorkspaceHostMeasured(density, imeLeftPx, imeTopPx, imeRightPx, imeBottomPx, onEvent, hostSize, it) },
    ) {
        // With no windows, the empty-workspace prompt is centered in the host. The forEach below
        // then runs over an empty list.
        if (windows.isEmpty()) {
            EmptyWorkspace(
                modifier = Modifier.align(Alignment.Center),
                onAddBibleWindow = { onEvent(WorkspaceUiEvent.AddBibleWindow) },
            )
        }
        // sortedBy on a Boolean puts false before true, and the sort is stable, so the maximized
        // window is composed last while the others keep their order. Example: [A, M, B] with M
        // maximized becomes [A, B, M].
        windows
            .sortedBy { it.id == maximizedWindowId }
            .forEach { window ->
                key(window.id) {
                    // This computes the move and resize chrome state for this window. Its isActive
                    // and move values are passed to the frame, and the result is also passed to
                    // the body.
                    val resizeAnchors = freeformMoveResizeChrome(
                        windowId = window.id,
                        freeArrangement = freeArrangement,
                        isWorkspaceMaximized = isWorkspaceMaximized,
                        moveResizeWindowId = moveResizeWindowId.value,
                        hostSize = hostSize.value,
                        onEvent = onEvent,
                        onToggleMoveResizeMode = toggleMoveResizeMode,
                        onBumpMoveResizeActivity = bumpMoveResizeActivity,
                    )
                    // The maximized copy is given zIndex 10_000f, and the balloon layer rendered
                    // later at 10_000.5f sits just above it.
                    val effectiveWindow = if (window.id == maximizedWindowId) {
                        // The maximized window is drawn over the full workspace; its saved bounds stay untouched.
                        window.copy(
                            bounds = WorkspaceWindowBounds.FULL_WORKSPACE,
                            zIndex = 10_000f,
                        )
                    } else {
                        window
                    }
                    // The bounds are first constrained to the current host size and then converted
                    // to a pixel rect for the body.
                    val pixelBounds = workspaceWindowPixelRect(
                        bounds = effectiveWindow.bounds.constrain(hostSize.value),
                        hostSize = hostSize.value,
                    )
                    // A topic candidates overlay with a blank window id belongs to the active window.
                    val topicCandidatesEntryForWindow = overlays
                        .firstOrNull { entry ->
                            val overlay = entry.overlay
                            // firstOrNull means only the first matching overlay counts. If two
                            // topic candidate overlays match the same window, the one earlier in
                            // the list is used.
                            overlay is WorkspaceOverlay.DictionaryTopicCandidates &&
                                (
                                    overlay.request.windowId == window.id ||
                                        (overlay.request.windowId.isBlank() && window.id == activeWindowId)
                                    )
                        }
                    // The safe cast yields null when no entry matched, so the body receives both
                    // the entry and its request as null.
                    val topicCandidatesRequestForWindow =
                        (topicCandidatesEntryForWindow?.overlay as? WorkspaceOverlay.DictionaryTopicCandidates)?.request
                    // Status chips are shown only in the window whose id equals
                    // statusChipsWindowId; every other window gets null.
                    WorkspaceWindowFrame(
                        window = effectiveWindow,
                        hostSize = hostSize.value,
                        leadingStatusChips = if (window.id == statusChipsWindowId) statusChips else null,
                        isFreeformChromeActive = resizeAnchors.isActive,
                        freeformMove = resizeAnchors.move,
                        onFocus = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
                        onResizeAnchorsDragged = { offset, anchors ->
                            onFreeformWindowResize(onEvent, window, bumpMoveResizeActivity, hostSize, offset, anchors)
                        },
                        onBumpMoveResizeActivity = bumpMoveResizeActivity,
                    ) {
                        // The arguments are positional. Many neighbouring parameters share a type,
                        // such as several MutableState<String?> holders, so a swapped argument
                        // would still compile; the order must match the body's parameter list
                        // exactly.
                        WorkspaceWindowBody(
                            window, bibleModuleQuickSelectionInput, dependencies, profilePrefs,
                            bibleWindowControlButtonArrangement, state, favoriteMainMenuButtons,
                            favoriteMainMenuButtonIds, loadBibleModuleLanguage, appearanceStyle, windows,
                            showStartupSplash, onEvent, pushOverlay, favoriteDictionaryTopics, scope,
                            topicCandidatesEntryForWindow, topicCandidatesRequestForWindow, pixelBounds,
                            loadWindowModuleAppearanceStyle, deviceAppState, menuActions, appearanceMode,
                            navigationHistoryPopupWindowId, navigationHistoryPopupAnchorButtonId, density,
                            activeWindowId, synchronizeBibleWindows, workspaceActive, activeWindowIsBible,
                            maximizedWindowId, copyingSet, sharingSet, dictionaryModuleQuickSelectionInput,
                            lexiconModuleQuickSelectionInput, contentScalePreviewPercentage,
                            editableNoteWindowCandidates, commentaryArticleBalloonRequest,
                            commentaryOverDictionaryBalloon, crossReferencesInBibleTextFilter,
                            bibleActionModeButtonArrangements, presentBookNumbersSorted, maxChapterNumberForBook,
                            positionSelectionTip, positionEntryTip, positionSelectionLongTouchTip,
                            positionEntryLongTouchTip, menuCurrentBibleReference, wordLookupMenuWindowId,
                            wordLookupMenuAnchorButtonId, wordLookupMenuOpen,
                            navigationHistoryClearItemText, navigationHistoryCopyItemText,
                            navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText,
                            scrollShortcutRegistry, horizontalSwipeHandler, studyBalloonReturnHistory,
                            favoriteCommentaries, handleOpenAnnotationsForVerse, handleAnnotationBibleCreate,
                            handleMemorizeBibleCreate, userDefinedCrossReferencesViewModel, freeArrangement,
                            isWorkspaceMaximized, shownWindowIndexById, resizeAnchors, annotationsLaidOutByWindow,
                            annotationsContentReloadRequestId, userDefinedCrossReferencesRequest,
                            crossReferencesContentReloadRequestId, hostSize, overlays,
                            studyContentScalePreviewPercentage, studyBalloonReturnCanGoBack,
                            studyBalloonReturnWindowId, inlineControlButtonIdsByWindowId,
                            nightModeFollowMenuAnchorButtonId, nightModeFollowMenuWindowId,
                            profileDeviceSettingsMenuAnchorButtonId, profileDeviceSettingsMenuWindowId,
                            profileDeviceSettingsMenuExpanded, bibleTtsLongPressAnchorButtonId,
                            bibleTtsLongPressMenuWindowId, controlButtonBoundsByWindowId,
                            contentScaleSourceWindowId, contentScaleReleaseHold,
                            bibleContentScalePreviewPercentage, overflowMenuLayoutReport,
                            bibleSessionState, lastShownWindowIndex, navigationHistoryPopupItems,
                            navigationHistoryPopupHighlightIndex, navigationHistoryPopupHasCopyItem,
                            formatNavigationHistoryForCopy, effectiveWindow, currentBibleWindow,
                            commentaryWindowControlButtonArrangement, commentaryModuleQuickSelectionInput,
                            pendingCommentaryFindQuery, dictionaryWindowControlButtonArrangement,
                            firstShownDictionaryWindowId, resizeAnchors.move, activeBibleLanguage,
                            notesContentScalePreviewPercentage, noteWindowControlButtonArrangement,
                            pendingNotesSearchFocus, pendingNotesEnterEditMode,
                            notesEditingEnabledByWindowId,
                        )
                    }
                }
            }
        // Converts the target window's fractional bounds to host pixels. Example: host 1000x800
        // and bounds x 0.5, y 0, width 0.5, height 1 give IntRect(500, 0, 1000, 800).
        userDefinedCrossReferencesRequest.value?.let { udRequest ->
            val targetWindow = windows.firstOrNull { it.id == udRequest.windowId }
            // When no window with the request's id exists, the rect falls back to the whole host,
            // with negative sizes raised to 0.
            val windowRect = targetWindow
                ?.bounds
                ?.constrain(hostSize.value)
                ?.let { normalizedRect ->
                    val left = (normalizedRect.xFraction * hostSize.value.width).roundToInt()
                    val top = (normalizedRect.yFraction * hostSize.value.height).roundToInt()
                    // Width and height are rounded and kept at no less than 1 pixel, so a
                    // zero-width fraction still produces a 1 px wide rect.
                    val rectWidth = (normalizedRect.widthFraction * hostSize.value.width)
                        .roundToInt()
                        .coerceAtLeast(1)
                    val rectHeight = (normalizedRect.heightFraction * hostSize.value.height)
                        .roundToInt()
                        .coerceAtLeast(1)
                    IntRect(
                        left = left,
                        top = top,
                        right = left + rectWidth,
                        bottom = top + rectHeight,
                    )
                }
                ?: IntRect(
                    left = 0,
                    top = 0,
                    right = hostSize.value.width.coerceAtLeast(0),
                    bottom = hostSize.value.height.coerceAtLeast(0),
                )
            // zIndex 11000 puts the cross-reference host above the windows, the balloon layer, the
            // menu tab and the normalization button.
            Box(modifier = Modifier.zIndex(11_000f)) {
                // Refreshing increments crossReferencesContentReloadRequestId so that readers of
                // the counter can reload. Dismissing sets the request to null, which removes this
                // host on the next composition.
                UserDefinedCrossReferencesHost(
                    dependencies = dependencies.crossReferencesForVerse,
                    hostSize = hostSize.value,
                    anchorWindowBounds = windowRect,
                    request = udRequest,
                    profilePrefs = profilePrefs,
                    onProfilePrefsChanged = { prefs ->
                        onEvent(WorkspaceUiEvent.ProfilePrefsChanged(prefs))
                    },
                    onRefreshBibleWindows = {
                        crossReferencesContentReloadRequestId.value += 1L
                    },
                    onOpenCrossReferencesForVerse = { child ->
                        pushOverlay(WorkspaceOverlay.CrossReferencesForVerse(child))
                    },
                    onGoToReference = { bibleReference ->
                        onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = udRequest.windowId, reference = bibleReference))
                    },
                    onDismiss = { userDefinedCrossReferencesRequest.value = null },
                )
            }
        }
        // The overlay is drawn from the stored report only while the menu that the report was
        // measured for is the one open now.
        overflowMenuLayoutReport.value?.let { report ->
            val reportedWindow = windows.firstOrNull { it.id == report.windowId }
            val reportedBible = reportedWindow?.content as? WorkspaceWindowContent.Bible
            val featuresButtonSelected = state.bibleWindowControlButtonArrangement.selectedItemIds.contains("features")
            // The button overflow takes precedence. Otherwise an open menu shows FEATURES_ONLY
            // when the "features" button is selected, and BUTTONS_AND_FEATURES when it is not.
            // With nothing open the value is null and the overlay is not drawn.
            val livePresentation =
                when {
                    state.isBibleWindowButtonOverflowOpen(report.windowId) -> BibleWindowMenuPresentation.BUTTONS_ONLY
                    featuresButtonSelected && state.isBibleWindowMenuOpen(report.windowId) -> BibleWindowMenuPresentation.FEATURES_ONLY
                    !featuresButtonSelected && state.isBibleWindowMenuOpen(report.windowId) ->
                        BibleWindowMenuPresentation.BUTTONS_AND_FEATURES
                    else -> null
                }
            // Only a report measured for the menu that is open right now is shown.
            if (livePresentation != null && report.presentation == livePresentation &&
                reportedWindow != null && reportedBible != null
            ) {
                // The report is copied with singleChapterEnabled read from the current
                // preferences, so the menu shows the current setting even for a report measured
                // earlier. Dismissing collapses both menus and clears the report.
                WorkspaceBibleWindowOverflowMenuOverlay(
                    hostSize = hostSize.value,
                    report = report.copy(
                        menu = report.menu.copy(
                            singleChapterEnabled =
                                profilePrefs.bible.interaction.singleChapterMode.enabled,
                        ),
                    ),
                    windowBounds = reportedWindow.bounds,
                    onDismiss = {
                        onEvent(WorkspaceUiEvent.BibleWindowButtonOverflowExpanded(report.windowId, false))
                        onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(report.windowId, false))
                        overflowMenuLayoutReport.value = null
                    },
                    onButtonClick = { item -> overflowMenuButtonClicked(onEvent, report, scope, reportedBible, presentBookNumbersSorted, maxChapterNumberForBook, menuActions, menuCurrentBibleReference, wordLookupMenuWindowId, wordLookupMenuAnchorButtonId, wordLookupMenuOpen, dependencies, pushOverlay, navigationHistoryClearItemText, navigationHistoryCopyItemText, navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText, scrollShortcutRegistry, bibleModuleQuickSelectionInput, item) },
                    onButtonLongClick = { value -> overflowMenuButtonLongClicked(report, onEvent, scope, pushOverlay, reportedBible, nightModeFollowMenuAnchorButtonId, nightModeFollowMenuWindowId, profileDeviceSettingsMenuAnchorButtonId, profileDeviceSettingsMenuWindowId, profileDeviceSettingsMenuExpanded, menuActions, menuCurrentBibleReference, navigationHistoryClearItemText, navigationHistoryCopyItemText, navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText, bibleTtsLongPressAnchorButtonId, bibleTtsLongPressMenuWindowId, value) },
                    onControlButtonsConfigure = {
                        onEvent(WorkspaceUiEvent.WindowFocus(report.windowId))
                        pushOverlay(WorkspaceOverlay.BibleWindowControlButtons)
                    },
                    onOpenStyleSelection = {
                        onEvent(WorkspaceUiEvent.WindowFocus(report.windowId))
                        onEvent(WorkspaceUiEvent.OpenBibleWindowStyleSelection(report.windowId))
                    },
                    onOpenMainMenu = {
                        scope.launch { drawerState.open() }
                    },
                    colors = windowControlStyleColors(),
                    keepOpenButtonIds = getMainMenuKeepOpenOverflowButtonIds(),
                )
            }
        }
        // Separators appear only in tiled arrangement without a maximized workspace.
        if (!freeArrangement && !isWorkspaceMaximized) {
            TileResizeSeparators(
                windows = windows,
                hostSize = hostSize.value,
                showGripIndication = profilePrefs.workspace.showWindowResizeGrips,
                onWindowFocus = { windowFocusRequested(onEvent, it) },
                onWindowResized = { windowId, pixelDelta, layerSize ->
                    windowResized(onEvent, windowId, pixelDelta, layerSize)
                },
                // The grips are disabled while any in-tree popup is open.
                gesturesEnabled = !inTreePopupRegistry.isAnyOpen,
            )
        }
        // 10_000.5 is between a maximized window at 10000 and the menu tab at 10001.
        balloonLayer.Render(modifier = Modifier.zIndex(10_000.5f))
        // The menu tab is hidden while a Bible window is maximized, or when the profile turns it
        // off.
        if (!isBibleMaximized && profilePrefs.workspace.showMenuTab) {
            MenuPullTab(
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .offset { menuTabOffset(menuTabTopPx, this) }
                        .zIndex(10_001f),
                onOpen = { scope.launch { drawerState.open() } },
                onVerticalDrag = { pointerDelta ->
                    menuTabDragged(menuTabHeightPx, onEvent, menuTabYFraction, hostSize, pointerDelta)
                },
            )
        }
        // The normalization button appears only when a Bible window is maximized and the profile
        // enables it. It is padded away from the top and end cutout insets.
        if (windows.isBibleWindowMaximized(maximizedWindowId) && profilePrefs.workspace.showMaximizedBibleNormalizationButton) {
            FullScreenNormalizationButton(
                onClick = { onEvent(WorkspaceUiEvent.WindowRestore) },
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .windowInsetsPadding(
                            WindowInsets.displayCutout.only(WindowInsetsSides.Top + WindowInsetsSides.End),
                        ).padding(UiDimensions.spaceMd)
                        .zIndex(10_002f),
            )
        }
    }
}

/**
 * Only adds composition locals around WorkspaceScreenContent. The parameters are passed on by
 * name, so a parameter cannot be mismatched by its position.
 */
@Composable
internal fun workspaceScreenProviders(
    scrollShortcutRegistry: ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry,
    workspaceKeyFocus: WorkspaceKeyFocus,
    inTreePopupRegistry: ua.fenvovan.mp.common.ui.overlay.InTreePopupRegistry,
    balloonLayer: BalloonLayer,
    profilePrefs: ProfilePrefs,
    actionShortcuts: Map<ua.fenvovan.mp.domain.shortcut.FrequentAction, List<String>>,
    ttsSpeaking: Boolean,
    frequentActionHandler: WorkspaceFrequentActionHandler,
    isBibleMaximized: Boolean,
    density: Density,
    imeLeftPx: Int,
    imeTopPx: Int,
    imeRightPx: Int,
    imeBottomPx: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    hostSize: androidx.compose.runtime.MutableState<IntSize>,
    windows: List<WorkspaceWindow>,
    state: WorkspaceScreenState,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    wordLookupMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    wordLookupMenuOpen: androidx.compose.runtime.MutableState<Boolean>,
    dependencies: ua.fenvovan.mp.di.WorkspaceScreenDependencies,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    bibleModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
    drawerState: androidx.compose.material3.DrawerState,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    menuTabTopPx: Int,
    menuTabHeightPx: Float,
    menuTabYFraction: Float,
    maximizedWindowId: String?,
    toggleMoveResizeMode: (String?) -> Unit,
    bumpMoveResizeActivity: () -> Unit,
    overlays: List<WorkspaceOverlayEntry>,
    statusChips: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    moveResizeWindowId: androidx.compose.runtime.MutableState<String?>,
    activeWindowId: String?,
    statusChipsWindowId: String?,
    bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement,
    favoriteMainMenuButtons: List<ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor>,
    favoriteMainMenuButtonIds: List<String>,
    loadBibleModuleLanguage: suspend (String, Int?) -> String?,
    appearanceStyle: ua.fenvovan.mp.domain.style.AppearanceStyle,
    showStartupSplash: Boolean,
    favoriteDictionaryTopics: androidx.compose.runtime.State<ua.fenvovan.mp.domain.favorite.FavoriteItemsState<String>>,
    loadWindowModuleAppearanceStyle: suspend (String, String, Int?) -> ua.fenvovan.mp.domain.style.AppearanceStyle?,
    deviceAppState: ua.fenvovan.mp.domain.profile.DeviceAppState?,
    appearanceMode: ua.fenvovan.mp.domain.profile.AppearanceMode,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    activeWindowIsBible: Boolean,
    copyingSet: String?,
    sharingSet: String?,
    dictionaryModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    lexiconModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    contentScalePreviewPercentage: Int?,
    editableNoteWindowCandidates: List<WorkspaceWindow>,
    commentaryArticleBalloonRequest: ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest?,
    commentaryOverDictionaryBalloon: Boolean,
    crossReferencesInBibleTextFilter: ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter,
    bibleActionModeButtonArrangements: ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<ua.fenvovan.mp.feature.bible.balloon.StudyBalloonReturnEntry>,
    favoriteCommentaries: androidx.compose.runtime.State<ua.fenvovan.mp.domain.favorite.FavoriteItemsState<ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey>>,
    handleOpenAnnotationsForVerse: (BibleReference) -> Unit,
    handleAnnotationBibleCreate: (BibleReference) -> Unit,
    handleMemorizeBibleCreate: (BibleReference) -> Unit,
    userDefinedCrossReferencesViewModel: ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel,
    shownWindowIndexById: Map<String, Int>,
    annotationsLaidOutByWindow: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Long>,
    annotationsContentReloadRequestId: androidx.compose.runtime.MutableState<Long>,
    userDefinedCrossReferencesRequest: androidx.compose.runtime.MutableState<UserDefinedCrossReferencesRequest?>,
    crossReferencesContentReloadRequestId: androidx.compose.runtime.MutableState<Long>,
    studyContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    studyBalloonReturnCanGoBack: androidx.compose.runtime.MutableState<Boolean>,
    studyBalloonReturnWindowId: androidx.compose.runtime.MutableState<String?>,
    inlineControlButtonIdsByWindowId: androidx.compose.runtime.MutableState<Map<String, List<String>>>,
    nightModeFollowMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    nightModeFollowMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
    bibleTtsLongPressAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    bibleTtsLongPressMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    controlButtonBoundsByWindowId: androidx.compose.runtime.MutableState<Map<String, Map<String, androidx.compose.ui.geometry.Rect>>>,
    contentScaleSourceWindowId: androidx.compose.runtime.MutableState<String?>,
    contentScaleReleaseHold: androidx.compose.runtime.MutableState<Boolean>,
    bibleContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    overflowMenuLayoutReport: androidx.compose.runtime.MutableState<BibleWindowOverflowMenuLayoutReport?>,
    bibleSessionState: androidx.compose.runtime.State<ua.fenvovan.mp.feature.bible.session.BibleSessionState>,
    lastShownWindowIndex: Int,
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (String) -> String?,
    currentBibleWindow: WorkspaceWindow?,
    commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
    commentaryModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    pendingCommentaryFindQuery: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
    firstShownDictionaryWindowId: String?,
    activeBibleLanguage: androidx.compose.runtime.MutableState<String>,
    notesContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    pendingNotesSearchFocus: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
    pendingNotesEnterEditMode: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    notesEditingEnabledByWindowId: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
) {
    // Provides the shortcut, key focus, popup and balloon locals to the workspace content; the
    // shared balloon layer is provided only when balloons are not limited to their window.
    CompositionLocalProvider(
        LocalBibleScrollShortcutRegistry provides scrollShortcutRegistry,
        LocalWorkspaceKeyFocus provides workspaceKeyFocus,
        LocalInTreePopupRegistry provides inTreePopupRegistry,
        LocalBalloonLayer provides if (profilePrefs.bible.balloon.limitedToWindow) null else balloonLayer,
    ) {
        // Everything composed inside this call reads the locals provided above, including a null
        // balloon layer when balloons are limited to their window.
        WorkspaceScreenContent(
            actionShortcuts = actionShortcuts,
            ttsSpeaking = ttsSpeaking,
            frequentActionHandler = frequentActionHandler,
            workspaceKeyFocus = workspaceKeyFocus,
            isBibleMaximized = isBibleMaximized,
            density = density,
            imeLeftPx = imeLeftPx,
            imeTopPx = imeTopPx,
            imeRightPx = imeRightPx,
            imeBottomPx = imeBottomPx,
            onEvent = onEvent,
            hostSize = hostSize,
            windows = windows,
            state = state,
            profilePrefs = profilePrefs,
            menuActions = menuActions,
            menuCurrentBibleReference = menuCurrentBibleReference,
            wordLookupMenuWindowId = wordLookupMenuWindowId,
            wordLookupMenuAnchorButtonId = wordLookupMenuAnchorButtonId,
            scope = scope,
            wordLookupMenuOpen = wordLookupMenuOpen,
            dependencies = dependencies,
            pushOverlay = pushOverlay,
            navigationHistoryClearItemText = navigationHistoryClearItemText,
            navigationHistoryCopyItemText = navigationHistoryCopyItemText,
            navigationHistoryLastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
            navigationHistoryLastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
            scrollShortcutRegistry = scrollShortcutRegistry,
            bibleModuleQuickSelectionInput = bibleModuleQuickSelectionInput,
            presentBookNumbersSorted = presentBookNumbersSorted,
            maxChapterNumberForBook = maxChapterNumberForBook,
            drawerState = drawerState,
            freeArrangement = freeArrangement,
            isWorkspaceMaximized = isWorkspaceMaximized,
            inTreePopupRegistry = inTreePopupRegistry,
            balloonLayer = balloonLayer,
            menuTabTopPx = menuTabTopPx,
            menuTabHeightPx = menuTabHeightPx,
            menuTabYFraction = menuTabYFraction,
            maximizedWindowId = maximizedWindowId,
            toggleMoveResizeMode = toggleMoveResizeMode,
            bumpMoveResizeActivity = bumpMoveResizeActivity,
            overlays = overlays,
            statusChips = statusChips,
            moveResizeWindowId = moveResizeWindowId,
            activeWindowId = activeWindowId,
            statusChipsWindowId = statusChipsWindowId,
            bibleWindowControlButtonArrangement = bibleWindowControlButtonArrangement,
            favoriteMainMenuButtons = favoriteMainMenuButtons,
            favoriteMainMenuButtonIds = favoriteMainMenuButtonIds,
            loadBibleModuleLanguage = loadBibleModuleLanguage,
            appearanceStyle = appearanceStyle,
            showStartupSplash = showStartupSplash,
            favoriteDictionaryTopics = favoriteDictionaryTopics,
            loadWindowModuleAppearanceStyle = loadWindowModuleAppearanceStyle,
            deviceAppState = deviceAppState,
            appearanceMode = appearanceMode,
            navigationHistoryPopupWindowId = navigationHistoryPopupWindowId,
            navigationHistoryPopupAnchorButtonId = navigationHistoryPopupAnchorButtonId,
            synchronizeBibleWindows = synchronizeBibleWindows,
            workspaceActive = workspaceActive,
            activeWindowIsBible = activeWindowIsBible,
            copyingSet = copyingSet,
            sharingSet = sharingSet,
            dictionaryModuleQuickSelectionInput = dictionaryModuleQuickSelectionInput,
            lexiconModuleQuickSelectionInput = lexiconModuleQuickSelectionInput,
            contentScalePreviewPercentage = contentScalePreviewPercentage,
            editableNoteWindowCandidates = editableNoteWindowCandidates,
            commentaryArticleBalloonRequest = commentaryArticleBalloonRequest,
            commentaryOverDictionaryBalloon = commentaryOverDictionaryBalloon,
            crossReferencesInBibleTextFilter = crossReferencesInBibleTextFilter,
            bibleActionModeButtonArrangements = bibleActionModeButtonArrangements,
            positionSelectionTip = positionSelectionTip,
            positionEntryTip = positionEntryTip,
            positionSelectionLongTouchTip = positionSelectionLongTouchTip,
            positionEntryLongTouchTip = positionEntryLongTouchTip,
            horizontalSwipeHandler = horizontalSwipeHandler,
            studyBalloonReturnHistory = studyBalloonReturnHistory,
            favoriteCommentaries = favoriteCommentaries,
            handleOpenAnnotationsForVerse = handleOpenAnnotationsForVerse,
            handleAnnotationBibleCreate = handleAnnotationBibleCreate,
            handleMemorizeBibleCreate = handleMemorizeBibleCreate,
            userDefinedCrossReferencesViewModel = userDefinedCrossReferencesViewModel,
            shownWindowIndexById = shownWindowIndexById,
            annotationsLaidOutByWindow = annotationsLaidOutByWindow,
            annotationsContentReloadRequestId = annotationsContentReloadRequestId,
            userDefinedCrossReferencesRequest = userDefinedCrossReferencesRequest,
            crossReferencesContentReloadRequestId = crossReferencesContentReloadRequestId,
            studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
            studyBalloonReturnCanGoBack = studyBalloonReturnCanGoBack,
            studyBalloonReturnWindowId = studyBalloonReturnWindowId,
            inlineControlButtonIdsByWindowId = inlineControlButtonIdsByWindowId,
            nightModeFollowMenuAnchorButtonId = nightModeFollowMenuAnchorButtonId,
            nightModeFollowMenuWindowId = nightModeFollowMenuWindowId,
            profileDeviceSettingsMenuAnchorButtonId = profileDeviceSettingsMenuAnchorButtonId,
            profileDeviceSettingsMenuWindowId = profileDeviceSettingsMenuWindowId,
            profileDeviceSettingsMenuExpanded = profileDeviceSettingsMenuExpanded,
            bibleTtsLongPressAnchorButtonId = bibleTtsLongPressAnchorButtonId,
            bibleTtsLongPressMenuWindowId = bibleTtsLongPressMenuWindowId,
            controlButtonBoundsByWindowId = controlButtonBoundsByWindowId,
            contentScaleSourceWindowId = contentScaleSourceWindowId,
            contentScaleReleaseHold = contentScaleReleaseHold,
            bibleContentScalePreviewPercentage = bibleContentScalePreviewPercentage,
            overflowMenuLayoutReport = overflowMenuLayoutReport,
            bibleSessionState = bibleSessionState,
            lastShownWindowIndex = lastShownWindowIndex,
            navigationHistoryPopupItems = navigationHistoryPopupItems,
            navigationHistoryPopupHighlightIndex = navigationHistoryPopupHighlightIndex,
            navigationHistoryPopupHasCopyItem = navigationHistoryPopupHasCopyItem,
            formatNavigationHistoryForCopy = formatNavigationHistoryForCopy,
            currentBibleWindow = currentBibleWindow,
            commentaryWindowControlButtonArrangement = commentaryWindowControlButtonArrangement,
            commentaryModuleQuickSelectionInput = commentaryModuleQuickSelectionInput,
            pendingCommentaryFindQuery = pendingCommentaryFindQuery,
            dictionaryWindowControlButtonArrangement = dictionaryWindowControlButtonArrangement,
            firstShownDictionaryWindowId = firstShownDictionaryWindowId,
            activeBibleLanguage = activeBibleLanguage,
            notesContentScalePreviewPercentage = notesContentScalePreviewPercentage,
            noteWindowControlButtonArrangement = noteWindowControlButtonArrangement,
            pendingNotesSearchFocus = pendingNotesSearchFocus,
            pendingNotesEnterEditMode = pendingNotesEnterEditMode,
            notesEditingEnabledByWindowId = notesEditingEnabledByWindowId,
        )
    }
}

/**
 * Both content scale event kinds update the same two holders in the same way. Every event,
 * including the ones these branches ignore, is then forwarded. Example: percentage 137 reaches
 * onEvent unchanged, while the hold stores WorkspaceContentScale.normalizedPercentage(137).
 */
private fun onContentScaleEvent(
    event: WorkspaceUiEvent,
    onEvent: (WorkspaceUiEvent) -> Unit,
    contentScaleSourceWindowId: MutableState<String>,
    contentScaleReleaseHold: MutableState<Int?>,
) {
    // Remembers which window changed the scale and holds the normalized percentage until a preview arrives.
    when (event) {
        is WorkspaceUiEvent.WorkspaceBibleContentScaleChanged -> {
            contentScaleSourceWindowId.value = event.windowId
            contentScaleReleaseHold.value =
                WorkspaceContentScale.normalizedPercentage(event.percentage)
        }
        is WorkspaceUiEvent.WorkspaceContentScaleChanged -> {
            contentScaleSourceWindowId.value = event.windowId
            contentScaleReleaseHold.value =
                WorkspaceContentScale.normalizedPercentage(event.percentage)
        }
        else -> Unit
    }
    // Forwarding comes after the local writes, so the source and hold are already set while the
    // event is being handled.
    onEvent(event)
}

/**
 * This overload clears the hold on a non-null preview, like the window-bound one, but it records
 * no source window.
 */
private fun onBibleContentScalePreview(
    contentScaleReleaseHold: MutableState<Int?>,
    bibleContentScalePreviewPercentage: MutableState<Int?>,
    percentage: Int?,
) {
    if (percentage != null) contentScaleReleaseHold.value = null
    bibleContentScalePreviewPercentage.value = percentage
}

/**
 * Any non-null preview clears the hold, and all three previews are overwritten on every call.
 * Example: bible 110 with study and notes null clears the hold, sets the Bible preview to 110, and
 * clears the study and notes previews.
 */
private fun onContentScalePreviews(
    contentScaleReleaseHold: MutableState<Int?>,
    bibleContentScalePreviewPercentage: MutableState<Int?>,
    studyContentScalePreviewPercentage: MutableState<Int?>,
    notesContentScalePreviewPercentage: MutableState<Int?>,
    bible: Int?,
    study: Int?,
    notes: Int?,
) {
    if (bible != null || study != null || notes != null) {
        contentScaleReleaseHold.value = null
    }
    bibleContentScalePreviewPercentage.value = bible
    studyContentScalePreviewPercentage.value = study
    notesContentScalePreviewPercentage.value = notes
}

/**
 * Stores the pending commentary find query pair as given; null clears it.
 */
private fun onPendingCommentaryFindQuery(
    pendingCommentaryFindQuery: MutableState<Pair<String, String>?>,
    query: Pair<String, String>?,
) {
    pendingCommentaryFindQuery.value = query
}

/**
 * Stores the pending notes search focus pair as given; null clears it.
 */
private fun onPendingNotesSearchFocus(
    pendingNotesSearchFocus: MutableState<Pair<String, Int>?>,
    focus: Pair<String, Int>?,
) {
    pendingNotesSearchFocus.value = focus
}

/**
 * Stores the pending notes edit-mode pair as given; null clears it.
 */
private fun onPendingNotesEnterEditMode(
    pendingNotesEnterEditMode: MutableState<Pair<String, String>?>,
    enterEditMode: Pair<String, String>?,
) {
    pendingNotesEnterEditMode.value = enterEditMode
}

/**
 * The word and its geometry are passed on unchanged from the activation to the workspace event.
 */
private fun onModuleHtmlWordActivated(
    activation: ModuleHtmlWordActivation,
    onEvent: (WorkspaceUiEvent) -> Unit,
) {
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            word = activation.word,
            left = activation.left,
            top = activation.top,
            width = activation.width,
            height = activation.height,
        ),
    )
}

private fun onClearCacheOnExitChanged(
    clearCacheOnExit: MutableState<Boolean>,
    value: Boolean,
) {
    clearCacheOnExit.value = value
}

/**
 * The clear-cache choice is read before the dialog is hidden, and the dialog is hidden before
 * exitApp is called with that choice.
 */
private fun onExitConfirmed(
    clearCacheOnExit: MutableState<Boolean>,
    showExitConfirmation: MutableState<Boolean>,
    dependencies: WorkspaceScreenDependencies,
) {
    val clear = clearCacheOnExit.value
    showExitConfirmation.value = false
    dependencies.exitApp(clear)
}


/**
 * Forwards every argument to WorkspaceScreen positionally, in the same order as its own
 * parameters.
 */
@Composable
private fun workspaceScreenRestart(
  dependencies: WorkspaceScreenDependencies,
  state: WorkspaceScreenState,
  onEvent: (WorkspaceUiEvent) -> Unit,
  formatNavigationHistoryForCopy: (String) -> String?,
  loadBibleModuleLanguage: suspend (String, Int?) -> String?,
  loadBibleModuleContainsStrongNumbers: suspend (String) -> Boolean?,
  loadWindowModuleAppearanceStyle: suspend (String, String, Int?) -> AppearanceStyle?,
  loadAutoSelectLanguages: suspend () -> List<String>,
  loadInstalledModules: suspend (ua.fenvovan.mp.domain.module.ModuleKind) -> List<ua.fenvovan.mp.domain.module.InstalledModule>,
  loadDictionaryModules: suspend (ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind) -> List<ua.fenvovan.mp.domain.module.InstalledModule>,
  loadStrongLexiconAbbreviations: suspend () -> Set<String>,
) {
  WorkspaceScreen(
    dependencies,
    state,
    onEvent,
    formatNavigationHistoryForCopy,
    loadBibleModuleLanguage,
    loadBibleModuleContainsStrongNumbers,
    loadWindowModuleAppearanceStyle,
    loadAutoSelectLanguages,
    loadInstalledModules,
    loadDictionaryModules,
    loadStrongLexiconAbbreviations,
  )
}

/**
 * Forwards all six arguments positionally to TileResizeSeparators without change.
 */
@Composable
private fun tileResizeSeparatorsRestart(
  windows: List<WorkspaceWindow>,
  hostSize: IntSize,
  showGripIndication: Boolean,
  onWindowFocus: (String) -> Unit,
  onWindowResized: (
    windowId: String,
    scaleDelta: Offset,
    hostSize: IntSize,
  ) -> Unit,
  gesturesEnabled: Boolean,
) {
  TileResizeSeparators(windows, hostSize, showGripIndication, onWindowFocus, onWindowResized, gesturesEnabled)
}

private fun verticalSeparatorHitBoxOffset(
  hitBoxLeft: Int,
  hitBoxTop: Int,
  density: Density,
): IntOffset = IntOffset(hitBoxLeft, hitBoxTop)

/**
 * Sets whether the vertical separator is currently held.
 */
private fun verticalSeparatorHeldChanged(
  held: MutableState<Boolean>,
  value: Boolean,
) {
  held.value = value
}

/**
 * Example: a drag of (12, -30) reports Offset(12, 0) for the separator's window, together with the
 * host size.
 */
private fun tileSeparatorDragged(
  onWindowResized: (
    windowId: String,
    scaleDelta: Offset,
    hostSize: IntSize,
  ) -> Unit,
  separator: TileSeparator,
  hostSize: IntSize,
  change: PointerInputChange,
  dragAmount: Offset,
) {
  // Only the horizontal component of the drag is passed on; the vertical one is dropped.
  onWindowResized(separator.windowId, Offset(dragAmount.x, 0f), hostSize)
}

private fun horizontalSeparatorHitBoxOffset(
  hitBoxLeft: Int,
  hitBoxTop: Int,
  density: Density,
): IntOffset = IntOffset(hitBoxLeft, hitBoxTop)

/**
 * Sets whether the horizontal separator is currently held.
 */
private fun horizontalSeparatorHeldChanged(
  held: MutableState<Boolean>,
  value: Boolean,
) {
  held.value = value
}
