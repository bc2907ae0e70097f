/*
 * Builds the workspace's per-window UI and the glue around it: tile separators that resize
 * neighbouring windows, pixel rectangles computed from fractional window bounds, hosts for Bible,
 * commentary, dictionary and notes windows, and the drawer main menu with its arranging mode. User
 * actions become a WorkspaceUiEvent passed to onEvent, or a WorkspaceOverlay passed to
 * pushOverlay; the hosts keep no workspace state of their own. MutableState holders passed down
 * from the caller carry per-window control button bounds and inline button ids. The navigation
 * history, word lookup, TTS and settings popups read them to sit over their anchor button. A Bible
 * window's pending requests flow back the other way: each one is read from view model state,
 * cleared, and then turned into an event or overlay.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import kotlin.math.abs
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.share_verses_subject
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_bible_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_commentary_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_dictionary_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_notes_cd
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import androidx.compose.ui.geometry.Rect
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowHost
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowHostActions
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowTypeMenuProps
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.di.BibleWindowFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.feature.bible.navigation.BibleNavigationHistory
import ua.fenvovan.mp.feature.bible.rendering.supportsWideWindowTextContentWidthLimit
import ua.fenvovan.mp.feature.bible.window.BibleWindowActionModeSubmodeButtons
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlActions
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindow
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlProps
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlMenuProps
import ua.fenvovan.mp.feature.bible.window.BibleWindowStatusMenuProps
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncProps
import ua.fenvovan.mp.feature.bible.window.BibleWindowTypeMenuProps
import ua.fenvovan.mp.feature.bible.window.bibleWordActionStripLabel
import ua.fenvovan.mp.shared.generated.resources.*
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.domain.bible.navigation.BibleHorizontalSwipeNavigation
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalWindowInfo
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_drag_cd
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.control.LocalTipOnLongTouch
import ua.fenvovan.mp.common.ui.control.AutoDismissToast
import ua.fenvovan.mp.shared.generated.resources.dictionary_article_not_found_in_dictionaries
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.feature.profile.ProfileDeviceSettingsAction
import ua.fenvovan.mp.shared.generated.resources.profile_device_settings_group
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.workspace_follow_system_question
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_drag_item
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionOpenTarget
import ua.fenvovan.mp.shared.generated.resources.profiles_default_name
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import ua.fenvovan.mp.common.ui.gesture.platformMenuPullTabGestures
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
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
import androidx.compose.runtime.MutableFloatState
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.balloon.StudyBalloonReturnEntry
import ua.fenvovan.mp.feature.bible.session.BibleSessionState
import ua.fenvovan.mp.feature.bible.window.BibleWindowOverflowMenuLayoutReport
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable2D
import androidx.compose.foundation.gestures.rememberDraggable2DState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.ui.overlay.UiOverlayTracker
import ua.fenvovan.mp.data.sync.CloudSyncErrorIndicator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.feature.annotation.AnnotationBibleCreateRequest
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseRequest
import ua.fenvovan.mp.feature.dictionary.indexing.DictionariesIndexingChip
import ua.fenvovan.mp.feature.memorize.MemorizeBibleCreateRequest
import ua.fenvovan.mp.feature.subheading.SubheadingsRequest
import ua.fenvovan.mp.feature.sync.CloudSyncErrorChip
import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.feature.shortcut.FrequentActionDispatcher
import ua.fenvovan.mp.feature.shortcut.FrequentActionHardwareKeyBridge
import ua.fenvovan.mp.feature.shortcut.WorkspaceKeyFocus
import kotlinx.coroutines.delay
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.profile.bible.BalloonUsage
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.BibleWordDictionaryTopicsFanOut
import ua.fenvovan.mp.feature.bible.window.BibleWordDictionaryTopicActivation
import ua.fenvovan.mp.feature.bible.window.BibleWindowHostActions
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayerProps
import ua.fenvovan.mp.workspace.model.hasDictionaryWindow
import ua.fenvovan.mp.feature.bible.window.BibleWordDictionaryWordTopicPatch
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.workspace.model.hasShownCommentaryWindow
import ua.fenvovan.mp.workspace.model.isBibleWindowMaximized
import ua.fenvovan.mp.feature.bible.actionmode.dropdownAnchorPosition
import ua.fenvovan.mp.feature.bible.window.BibleWordLookupActionMenu
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.module.languageCodeDisplayName
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.intl.Locale
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.profile.bible.ModuleBibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.feature.bible.tts.BibleTtsLongPressMenu
import ua.fenvovan.mp.feature.bible.verselist.ProvideBibleVerseListAppearance
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesHost
import ua.fenvovan.mp.feature.shortcut.WorkspaceHorizontalSwipeHandler
import ua.fenvovan.mp.feature.tts.ttsLanguageMenuSummary
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_language_unspecified
import ua.fenvovan.mp.shared.generated.resources.label_default_tts_engine
import ua.fenvovan.mp.shared.generated.resources.label_default_tts_voice
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseRequest
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowHost
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowHostActions
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowTypeMenuProps
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_book
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_chapter
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_fragment
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_verse
import ua.fenvovan.mp.workspace.model.commentarySyncRestoreArrowPointsUp
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.feature.note.window.NoteWindowHost
import ua.fenvovan.mp.feature.note.window.NoteWindowHostActions
import ua.fenvovan.mp.feature.note.window.NoteWindowTypeMenuProps
import androidx.compose.runtime.produceState
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlButtonArrangements
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonHostDependencies
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.shared.generated.resources.cancel_action
import ua.fenvovan.mp.shared.generated.resources.exit_action
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.rememberUpdatedState
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.gesture.platformDetectDragGestures
import ua.fenvovan.mp.shared.generated.resources.action_clear_cache
import ua.fenvovan.mp.shared.generated.resources.exit_confirm_message
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_arrange
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_done
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.IconToggleButton
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.gesture.platformLazyScrollDrag
import ua.fenvovan.mp.shared.generated.resources.app_name
import ua.fenvovan.mp.shared.generated.resources.main_menu_reset_description
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_main_remove_cd
import ua.fenvovan.mp.common.ui.style.ProvideInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.toMaterial3ColorScheme
import ua.fenvovan.mp.shared.generated.resources.workspace_follow_system_dark_mode

// Lays out the hit boxes for the vertical and horizontal tile separators and wires their gestures.
// Nothing is drawn for an unmeasured host or when fewer than two windows are tiled.
@Composable
internal fun TileResizeSeparators(
    windows: List<WorkspaceWindow>,
    hostSize: IntSize,
    showGripIndication: Boolean,
    onWindowFocus: (String) -> Unit,
    onWindowResized: (windowId: String, dragAmount: Offset, hostSize: IntSize) -> Unit,
    gesturesEnabled: Boolean,
) {
    // Returns before laying anything out when the host has not been measured yet, since every hit
    // box would then collapse onto the origin. It also returns when there are fewer than two
    // windows, because a separator needs a pair of windows facing each other across a small gap.
    if (hostSize == IntSize.Zero || windows.size < 2) {
        return
    }
    // Density turns the dp handle thickness into pixels here because separator positions are
    // fractions multiplied by host pixels, and the hit box has to be centred on them in the same
    // unit.
    val densityForPx = LocalDensity.current
    val handleWidthPx = with(densityForPx) { WorkspaceDimensions.tileResizeHandleThickness.toPx() }
    // Width and height come from the same thickness, so a horizontal hit box is exactly as thick
    // as a vertical one; only the axis the thickness is applied to differs.
    val handleHeightPx = with(densityForPx) { WorkspaceDimensions.tileResizeHandleThickness.toPx() }

    // Vertical separators lie between side-by-side windows. Each one becomes a hit box one handle
    // thick, standing over the gap and stretching over the union of the two windows' vertical
    // ranges.
    verticalTileSeparators(windows, hostSize).forEach { separator ->
        val heldState = remember(separator.windowId, separator.positionFraction) { mutableStateOf(false) }
        // The hit box is centred on the fractional midpoint of the gap, not on the drawn gap. For
        // example, at positionFraction 0.5 on a 1000 px host with a 24 px handle, hitLeft is 500 -
        // 12 = 488.
        val hitLeft = (separator.positionFraction * hostSize.width - handleWidthPx / 2f).roundToInt()
        // The top of the hit box is the separator's start fraction of the host height. With
        // startFraction 0.25 on an 800 px host, hitTop is 200.
        val hitTop = (separator.startFraction * hostSize.height).roundToInt()
        // Length in dp of the box covering the separator from start to end. With fractions 0.25
        // and 1.0 on an 800 px host the box is 600 px long, converted to dp through the current
        // density.
        val hitHeightDp = with(densityForPx) { ((separator.endFraction - separator.startFraction) * hostSize.height).toDp() }
        // The very large zIndex keeps the hit box above the window content composed in the same
        // parent, so a drag started near the gap reaches the separator rather than the window
        // underneath.
        Box(
            modifier = Modifier
                .offset { IntOffset(hitLeft, hitTop) }
                .width(WorkspaceDimensions.tileResizeHandleThickness)
                .height(hitHeightDp)
                .zIndex(10000f)
                .then(
                    if (gesturesEnabled) {
                        // Gesture handling is attached only when gesturesEnabled is set. Otherwise
                        // the box is still laid out and still draws its grip marks, but pointers
                        // pass it by. The key array holds only the separator's window id.
                        Modifier.tileSeparatorGestures(
                            arrayOf(separator.windowId),
                            { heldState.value = it },
                            { onWindowFocus(separator.windowId) },
                        ) { change, dragAmount ->
                            change.consume()
                            // The drag delta arrives in pixels, and hostSize goes along so the
                            // receiver can turn pixels into a change of fractional bounds. The
                            // consume call just above keeps the same pointer movement from also
                            // reaching other handlers.
                            onWindowResized(separator.windowId, dragAmount, hostSize)
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            // The highlight bar is drawn only while the separator is held, which the gesture
            // modifier reports by writing heldState.
            if (heldState.value) {
                // visualGapCenterPx is in host pixels, so subtracting hitLeft gives the gap's
                // centre inside this box. It can sit a pixel or so off the box centre, because the
                // box is centred on the fraction midpoint while the gap centre comes from rounded
                // pixel rectangles.
                TileSeparatorHighlight(true, separator.visualGapCenterPx - hitLeft)
            }
            if (showGripIndication) {
                // Grip marks show whenever showGripIndication is set, held or not, at the same
                // in-box centre that the highlight uses.
                TileResizeGripMark(true, separator.visualGapCenterPx - hitLeft)
            }
        }
    }

    // Horizontal separators lie between windows stacked above one another. Everything below
    // mirrors the vertical case with the x and y axes swapped.
    horizontalTileSeparators(windows, hostSize).forEach { separator ->
        val heldState = remember(separator.windowId, separator.positionFraction) { mutableStateOf(false) }
        // Centred on the gap's fractional midpoint. At positionFraction 0.5 on an 800 px tall host
        // with a 24 px handle, hitTop is 400 - 12 = 388.
        val hitTop = (separator.positionFraction * hostSize.height - handleHeightPx / 2f).roundToInt()
        // The left edge of the box is the separator's start fraction of the host width, rounded to
        // whole pixels.
        val hitLeft = (separator.startFraction * hostSize.width).roundToInt()
        // The box width covers the joined horizontal ranges of the two windows, converted from
        // pixels to dp.
        val hitWidthDp = with(densityForPx) { ((separator.endFraction - separator.startFraction) * hostSize.width).toDp() }
        // Same structure as the vertical case: an offset to the computed corner, a fixed handle
        // height, a high zIndex, and gestures only when enabled.
        Box(
            modifier = Modifier
                .offset { IntOffset(hitLeft, hitTop) }
                .width(hitWidthDp)
                .height(WorkspaceDimensions.tileResizeHandleThickness)
                .zIndex(10000f)
                .then(
                    if (gesturesEnabled) {
                        // A horizontal separator reports the full two-dimensional drag delta too;
                        // onWindowResized receives both components and decides which one it uses.
                        Modifier.tileSeparatorGestures(
                            arrayOf(separator.windowId),
                            { heldState.value = it },
                            { onWindowFocus(separator.windowId) },
                        ) { change, dragAmount ->
                            change.consume()
                            // The id passed is the one the separator carries, which belongs to the
                            // upper window of the first merged pair.
                            onWindowResized(separator.windowId, dragAmount, hostSize)
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            // The highlight is drawn only while held. Its position is measured along y because
            // this box lies horizontally.
            if (heldState.value) {
                // For a horizontal box the in-box centre is measured from hitTop, the box's y
                // position within the host.
                TileSeparatorHighlight(false, separator.visualGapCenterPx - hitTop)
            }
            if (showGripIndication) {
                // Grip marks sit at the same y centre as the highlight and are spread along the
                // box's width.
                TileResizeGripMark(false, separator.visualGapCenterPx - hitTop)
            }
        }
    }
}

/**
 * Draws a translucent bar of the highlight thickness exactly over the gap, running the full length
 * of the hit box. The hit box can be wider than the bar, so the bar is placed by
 * separatorCenterInBoxPx rather than by the box centre.
 */
@Composable
private fun TileSeparatorHighlight(
    vertical: Boolean,
    separatorCenterInBoxPx: Float
) {
    // The primary action colour at 70% alpha, so the window edges stay visible through the bar
    // while it is held.
    val color = interfaceStyleColors().primaryActionBackground.copy(alpha = 0.7f)
    val thickness = WorkspaceDimensions.tileSeparatorHighlightThickness

    Canvas(modifier = Modifier.fillMaxSize()) {
        // The thickness is converted inside the draw scope, which supplies the density for toPx.
        val thicknessPx = thickness.toPx()
        // A vertical separator gets a tall bar centred at the given x; a horizontal one gets a
        // wide bar centred at the given y.
        if (vertical) {
            drawRect(
                color = color,
                topLeft = Offset(separatorCenterInBoxPx - thicknessPx / 2f, 0f),
                size = Size(thicknessPx, size.height)
            )
        } else {
            drawRect(
                color = color,
                topLeft = Offset(0f, separatorCenterInBoxPx - thicknessPx / 2f),
                size = Size(size.width, thicknessPx)
            )
        }
    }
}

/**
 * Draws three short rounded dashes across the separator, grouped around the middle of the hit
 * box's length, as a visible hint that the gap can be dragged.
 */
@Composable
private fun TileResizeGripMark(
    vertical: Boolean,
    separatorCenterInBoxPx: Float
) {
    // Ancillary text colour at 55% alpha keeps the marks subdued next to the window content.
    val gripColor = interfaceStyleColors().ancillaryText.copy(alpha = 0.55f)
    val markLength = WorkspaceDimensions.tileResizeGripMarkLength
    val markThickness = WorkspaceDimensions.tileResizeGripMarkThickness
    val spacing = WorkspaceDimensions.tileResizeGripMarkSpacing
    // The mark count is fixed at three, and the spacing below is measured from one mark's centre
    // to the next.
    val markCount = 3

    Canvas(modifier = Modifier.fillMaxSize()) {
        val markLengthPx = markLength.toPx()
        val markThicknessPx = markThickness.toPx()
        val spacingPx = spacing.toPx()
        if (vertical) {
            // For a vertical separator the dashes lie horizontally and are stacked along the box's
            // height around its middle.
            val centerY = size.height / 2f
            // The first mark's centre is chosen so the group is symmetric. With three marks and 6
            // px spacing around centreY 100, startY is 100 - 6 = 94, giving marks at 94, 100 and
            // 106.
            val startY = centerY - ((markCount - 1) * spacingPx) / 2f
            repeat(markCount) { index ->
                val y = startY + index * spacingPx
                // Each dash is markLength wide and markThickness tall, centred on the separator in
                // x and on its own y. A corner radius of half the thickness rounds the dash ends
                // fully.
                drawRoundRect(
                    color = gripColor,
                    topLeft = Offset(
                        x = separatorCenterInBoxPx - markLengthPx / 2f,
                        y = y - markThicknessPx / 2f
                    ),
                    size = Size(markLengthPx, markThicknessPx),
                    cornerRadius = CornerRadius(markThicknessPx / 2f, markThicknessPx / 2f)
                )
            }
        } else {
            // For a horizontal separator the dashes turn upright and sit side by side along the
            // box's width.
            val centerX = size.width / 2f
            // The same symmetric start as above, computed along x instead of y.
            val startX = centerX - ((markCount - 1) * spacingPx) / 2f
            repeat(markCount) { index ->
                val x = startX + index * spacingPx
                // Each mark is markThickness wide and markLength tall, centred on the separator's
                // y and on its own x.
                drawRoundRect(
                    color = gripColor,
                    topLeft = Offset(
                        x = x - markThicknessPx / 2f,
                        y = separatorCenterInBoxPx - markLengthPx / 2f
                    ),
                    size = Size(markThicknessPx, markLengthPx),
                    cornerRadius = CornerRadius(markThicknessPx / 2f, markThicknessPx / 2f)
                )
            }
        }
    }
}

/**
 * Finds every pair where one window's left edge lies just right of another's right edge and their
 * vertical ranges overlap, turning each pair into a separator owned by the left window. The pair
 * loop is quadratic in the number of windows.
 */
private fun verticalTileSeparators(
    windows: List<WorkspaceWindow>,
    hostSize: IntSize
): List<TileSeparator> {
    // A gap wider than 0.04 of the host width does not count as a shared edge, so windows placed
    // far apart get no separator between them.
    val boundaryTolerance = 0.04f
    return mergedTileSeparators(
        windows.flatMap { left ->
            val rightEdge = left.bounds.xFraction + left.bounds.widthFraction
            // Every window is tested as the right-hand neighbour of the current one, including the
            // window itself, which the strict gap test below always rejects.
            windows.mapNotNull { right ->
                if (
                    right.bounds.xFraction > rightEdge + 0.001f &&
                    right.bounds.xFraction - rightEdge <= boundaryTolerance &&
                    right.bounds.yFraction < left.bounds.yFraction + left.bounds.heightFraction &&
                    left.bounds.yFraction < right.bounds.yFraction + right.bounds.heightFraction
                ) {
                    // Pixel rectangles come from workspaceWindowPixelRect, so the gap centre
                    // matches where the windows are actually drawn, including the snapping to host
                    // edges.
                    val leftPixels = workspaceWindowPixelRect(left.bounds, hostSize)
                    val rightPixels = workspaceWindowPixelRect(right.bounds, hostSize)
                    // positionFraction is the gap's fractional midpoint: edges at 0.49 and 0.51
                    // give 0.5. The span is the union of the two vertical ranges, so ranges 0 to
                    // 0.5 and 0.2 to 1.0 give 0 to 1.0.
                    TileSeparator(
                        windowId = left.id,
                        positionFraction = (rightEdge + right.bounds.xFraction) / 2f,
                        visualGapCenterPx = (
                            leftPixels.x + leftPixels.width +
                                rightPixels.x
                        ) / 2f,
                        startFraction = minOf(left.bounds.yFraction, right.bounds.yFraction),
                        endFraction = maxOf(
                            left.bounds.yFraction + left.bounds.heightFraction,
                            right.bounds.yFraction + right.bounds.heightFraction
                        )
                    )
                } else {
                    null
                }
            }
        }
    )
}

/**
 * Mirror of verticalTileSeparators for windows stacked vertically: a window whose top edge lies
 * just below another's bottom edge, with overlapping horizontal ranges, yields a separator owned
 * by the upper window.
 */
private fun horizontalTileSeparators(
    windows: List<WorkspaceWindow>,
    hostSize: IntSize
): List<TileSeparator> {
    // The same 0.04 ceiling on the gap applies, here measured as a fraction of the host height.
    val boundaryTolerance = 0.04f
    return mergedTileSeparators(
        windows.flatMap { top ->
            val bottomEdge = top.bounds.yFraction + top.bounds.heightFraction
            // Each window is tested as the lower neighbour of the current one: the gap must be
            // above 0.001 and at most 0.04, and the x ranges must overlap.
            windows.mapNotNull { bottom ->
                if (
                    bottom.bounds.yFraction > bottomEdge + 0.001f &&
                    bottom.bounds.yFraction - bottomEdge <= boundaryTolerance &&
                    bottom.bounds.xFraction < top.bounds.xFraction + top.bounds.widthFraction &&
                    top.bounds.xFraction < bottom.bounds.xFraction + bottom.bounds.widthFraction
                ) {
                    // Pixel rects give the drawn gap's centre in y, halfway between the upper
                    // window's bottom edge and the lower window's top edge.
                    val topPixels = workspaceWindowPixelRect(top.bounds, hostSize)
                    val bottomPixels = workspaceWindowPixelRect(bottom.bounds, hostSize)
                    // Example: an upper window ending at 0.5 and a lower one starting at 0.52 give
                    // positionFraction 0.51, and the x span is the union of both windows'
                    // horizontal ranges.
                    TileSeparator(
                        windowId = top.id,
                        positionFraction = (bottomEdge + bottom.bounds.yFraction) / 2f,
                        visualGapCenterPx = (
                            topPixels.y + topPixels.height +
                                bottomPixels.y
                        ) / 2f,
                        startFraction = minOf(top.bounds.xFraction, bottom.bounds.xFraction),
                        endFraction = maxOf(
                            top.bounds.xFraction + top.bounds.widthFraction,
                            bottom.bounds.xFraction + bottom.bounds.widthFraction
                        )
                    )
                } else {
                    null
                }
            }
        }
    )
}

/**
 * Joins collinear pieces into one separator. With a window A on the left and windows B and C
 * stacked on the right, the pairs A–B and A–C give two segments at the same position; merging
 * turns them into a single handle over both.
 */
private fun mergedTileSeparators(segments: List<TileSeparator>): List<TileSeparator> {
    // Segments that start at most 0.04 past the previous end count as continuous, which bridges
    // the small gap between the stacked windows on one side.
    val tolerance = 0.04f
    val merged = mutableListOf<TileSeparator>()
    // Sorting by position and then by start puts the pieces of one line next to each other in
    // order, which matters because each segment is compared only with the last merged one.
    segments
        .sortedWith(
            compareBy({ it.positionFraction }, { it.startFraction })
        )
        .forEach { segment ->
            val last = merged.lastOrNull()
            // Two segments merge when their positions agree within 0.001 and the new one starts no
            // later than 0.04 after the last one's end. Example: pieces 0 to 0.5 and 0.52 to 1.0
            // at position 0.5 become one from 0 to 1.0.
            if (
                last != null &&
                abs(last.positionFraction - segment.positionFraction) <= 0.001f &&
                segment.startFraction <= last.endFraction + tolerance
            ) {
                // Only endFraction changes. The merged separator keeps the first segment's window
                // id, start and visual gap centre, so a drag on it resizes that first window.
                merged[merged.lastIndex] = last.copy(
                    endFraction = maxOf(last.endFraction, segment.endFraction)
                )
            } else {
                // A different line, or a piece too far along the same line, starts a separate
                // separator.
                merged += segment
            }
        }
    return merged
}

/**
 * Confirmation dialog for leaving the app, with a clear-cache checkbox. The checkbox value is
 * owned by the caller and reported through onClearCacheChange; the Cancel button and an outside
 * dismissal both call onDismiss.
 */
@Composable
private fun ExitConfirmationDialog(
    clearCache: Boolean,
    onClearCacheChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Registers the dialog as a shown UI overlay for as long as it stays in the composition.
    TrackUiOverlay()
    // The back gesture dismisses the dialog just like Cancel, so it is not handled by anything
    // underneath.
    OverlayBackHandler(onBack = onDismiss)
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Exit")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        text = {
            Row {
                Checkbox(checked = clearCache, onCheckedChange = onClearCacheChange)
                Text("Clear cache")
            }
        }
    )
}

/**
 * Asks whether to apply a cloud update of the active profile. Back, outside taps and the Discard
 * button all call onDiscard, so only Apply accepts the update.
 */
@Composable
private fun ActiveProfileCloudUpdateDialog(
    onApply: () -> Unit,
    onDiscard: () -> Unit
) {
    // Counts as a shown UI overlay while composed, the same way the exit dialog does.
    TrackUiOverlay()
    OverlayBackHandler(onBack = onDiscard)
    AppAlertDialog(
        onDismissRequest = onDiscard,
        confirmButton = {
            TextButton(onClick = onApply) {
                Text("Apply")
            }
        },
        dismissButton = {
            TextButton(onClick = onDiscard) {
                Text("Discard")
            }
        },
        text = { Text("The active profile has been updated in the cloud.") }
    )
}

// Drag handling for a tile separator; onHeldChange reports when the separator is grabbed and released.
private fun Modifier.tileSeparatorGestures(
    keys: Array<Any?>,
    onHeldChange: (Boolean) -> Unit,
    onDragStart: () -> Unit = {},
    onDrag: (change: PointerInputChange, dragAmount: Offset) -> Unit
): Modifier = composed {
    // The pointer input block restarts when any key changes. detectDragGestures reports held only
    // once a drag has started past touch slop and releases it on end or cancel, so a press that
    // never moves produces no highlight in this overload.
    this.pointerInput(*keys) {
        // onHeldChange(true) runs before onDragStart, so the highlight is already set when the
        // caller's start work, such as focusing the window, runs.
        detectDragGestures(
            onDragStart = {
                onHeldChange(true)
                onDragStart()
            },
            onDragEnd = { onHeldChange(false) },
            onDragCancel = { onHeldChange(false) },
            onDrag = onDrag
        )
    }
}

/**
 * Computes a window's pixel rectangle from its fractional bounds. Edges lying at fraction 0 or
 * fraction 1 (within [FULL_EDGE_TOLERANCE]) are snapped to the host edge itself; the resulting
 * width and height are at least one pixel.
 */
internal fun workspaceWindowPixelRect(bounds: WorkspaceWindowBounds, hostSize: IntSize): WorkspaceWindowPixelRect {
    // Rounds to the nearest pixel; roundToInt rounds a half upward, so 0.5 of a 1001 px host gives
    // 501.
    fun scale(fraction: Float, size: Int) = (fraction * size).roundToInt()

    // Raw pixel edges before any snapping; leftPixel and topPixel are also the bases for the right
    // and bottom edges computed below.
    val leftPixel = scale(bounds.xFraction, hostSize.width)
    val topPixel = scale(bounds.yFraction, hostSize.height)
    // Width and height are kept at one pixel or more, so a window with a tiny fraction still
    // covers some area.
    val widthPixel = scale(bounds.widthFraction, hostSize.width).coerceAtLeast(1)
    val heightPixel = scale(bounds.heightFraction, hostSize.height).coerceAtLeast(1)
    // Snap fraction-0 and fraction-1 edges to the host edges so rounding leaves no gap there.
    val left = if (abs(bounds.xFraction) <= FULL_EDGE_TOLERANCE) {
        0
    } else {
        leftPixel
    }
    val top = if (abs(bounds.yFraction) <= FULL_EDGE_TOLERANCE) {
        0
    } else {
        topPixel
    }
    // The right edge snaps to the host width when the bounds end at fraction 1. Otherwise it is
    // the unsnapped left pixel plus the rounded width, capped at the host. Example: x 0.25 and
    // width 0.5 on 1000 px give 250 + 500 = 750.
    val right =
        if (abs(bounds.rightFraction - 1f) <= FULL_EDGE_TOLERANCE) {
            hostSize.width
        } else {
            (leftPixel + widthPixel).coerceAtMost(hostSize.width)
        }
    // The bottom edge follows the same rule in y: snapped to the host height at fraction 1,
    // otherwise top plus rounded height, never beyond the host.
    val bottom =
        if (abs(bounds.bottomFraction - 1f) <= FULL_EDGE_TOLERANCE) {
            hostSize.height
        } else {
            (topPixel + heightPixel).coerceAtMost(hostSize.height)
        }
    // Width and height come from the snapped edges and stay at least one pixel. Example: x 0 and
    // width 0.5 on a 1001 px host give left 0 and right 501, so width 501.
    return WorkspaceWindowPixelRect(
        x = left,
        y = top,
        width = (right - left).coerceAtLeast(1),
        height = (bottom - top).coerceAtLeast(1),
    )
}

/**
 * Maps each content kind to its window type icon. As a when expression with no else branch, a new
 * content kind stops this from compiling until it is given an icon.
 */
private fun WorkspaceWindowContent.icon(): ImageVector =
    when (this) {
        is WorkspaceWindowContent.Bible -> FenvoVanIcons.bible
        is WorkspaceWindowContent.Notes -> FenvoVanIcons.edit
        is WorkspaceWindowContent.Dictionary -> FenvoVanIcons.dictionary
        is WorkspaceWindowContent.Commentary -> FenvoVanIcons.commentary
    }

/**
 * Tolerance in fractions for lying on a host edge: 0.001 of the host, about one pixel on a 1000 px
 * host.
 */
private const val FULL_EDGE_TOLERANCE = 0.001f

/**
 * Localized content description for each window kind; it has to be composable because
 * stringResource reads the current resource environment.
 */
@Composable
private fun WorkspaceWindowContent.contentDescription(): String =
    when (this) {
        is WorkspaceWindowContent.Bible -> stringResource(Res.string.workspace_window_type_bible_cd)
        is WorkspaceWindowContent.Notes -> stringResource(Res.string.workspace_window_type_notes_cd)
        is WorkspaceWindowContent.Dictionary -> stringResource(Res.string.workspace_window_type_dictionary_cd)
        is WorkspaceWindowContent.Commentary -> stringResource(Res.string.workspace_window_type_commentary_cd)
    }

/**
 * Hosts a dictionary or lexicon window. The window's content, profile settings and scale state go
 * to DictionaryWindowHost, and each of its callbacks becomes a WorkspaceUiEvent, often after
 * focusing this window. Module picks, close, maximize, search and word activation go through the
 * small helpers near the end of the file.
 */
@Composable
internal fun workspaceDictionaryWindowHost(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    content: WorkspaceWindowContent.Dictionary,
    profilePrefs: ProfilePrefs,
    isFavoriteTopic: Boolean,
    onToggleFavoriteTopic: () -> Unit,
    onOpenFavoriteTopics: () -> Unit,
    onOpenModuleSelection: () -> Unit,
    isMaximized: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    controlButtonArrangement: DictionaryWindowControlButtonArrangement,
    shownWindowIndexById: Map<String, Int>,
    lastShownWindowIndex: Int,
    isPrimaryDictionaryWindow: Boolean,
    activeBibleLanguage: String?,
    moduleQuickSelectionInput: WindowModuleQuickSelectionInput,
    freeformWindowMove: FreeformWindowMoveCallbacks,
    freeformMoveResize: FreeformMoveResizeChrome,
    onEvent: (WorkspaceUiEvent) -> Unit,
    onDownloadMoreModules: () -> Unit,
    onOpenStrongNumberUsage: (String) -> Unit = {},
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit = {},
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> },
) {
    // The window kind decides how module picks are routed: a lexicon sends LexiconModuleSelected,
    // any other kind sends DictionaryModuleSelected.
    val windowKind = content.windowKind
    val isLexicon = windowKind == DictionaryWindowKind.LEXICON
    // Switching availability comes from the window's shown index: index 0 cannot switch with a
    // previous window, the last shown index cannot switch with a next one, and a window absent
    // from shownWindowIndexById counts as -1, disabling both. uiLanguageCode falls back to an
    // empty string.
    DictionaryWindowHost(
        dependencies = dependencies.dictionaryWindow,
        windowId = window.id,
        windowKind = windowKind,
        moduleAbbreviation = content.moduleAbbreviation,
        topic = content.topic,
        pairedStrongTopic = content.lexiconTopic,
        pairedTopicNavigationHistory = content.pairedTopicNavigationHistory,
        modifier = Modifier.fillMaxSize(),
        reloadToken = content.navigationRequestId,
        contentScalePercentage = contentScalePercentage,
        contentScalePreviewPercentage = contentScalePreviewPercentage,
        pinchChangesContentScale = pinchChangesContentScale,
        onContentScalePreviewChanged = onContentScalePreviewChanged,
        onContentScaleCommitted = onContentScaleCommitted,
        strongNumberShowingSettings = profilePrefs.bible.strongShowing,
        bibleModuleAbbreviation = profilePrefs.workspace.primaryBibleModuleAbbreviation,
        uiLanguageCode = profilePrefs.appLocalizationLanguage(""),
        catalogSearchMiss = content.activeCatalogSearchMiss,
        isFavoriteTopic = isFavoriteTopic,
        isPreferredModule = when (windowKind) {
            // A dictionary is preferred according to the profile's dictionary preferences for the
            // active Bible language; a null language is passed on as an empty string.
            DictionaryWindowKind.DICTIONARY -> profilePrefs.dictionary
                .isPreferredDictionaryModule(content.moduleAbbreviation, activeBibleLanguage.orEmpty())
            // A lexicon counts as preferred only when it matches the single current lexicon
            // abbreviation, ignoring letter case.
            DictionaryWindowKind.LEXICON -> content.moduleAbbreviation
                .equals(profilePrefs.dictionary.currentLexiconAbbreviation, ignoreCase = true)
        },
        isPrimaryDictionaryWindow = isPrimaryDictionaryWindow,
        controlPanelPlacement = controlPanelPlacement,
        isMaximized = isMaximized,
        controlButtonArrangement = controlButtonArrangement,
        windowTypeMenuProps = DictionaryWindowTypeMenuProps(
            imageVector = content.icon(),
            contentDescription = stringResource(Res.string.workspace_window_type_dictionary_cd),
            canSwitchWithPrevious = (shownWindowIndexById[window.id] ?: -1) > 0,
            canSwitchWithNext = (shownWindowIndexById[window.id] ?: -1) in 0 until lastShownWindowIndex,
            controlPanelPlacement = controlPanelPlacement,
            onOpen = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
            onSwitchWithPrevious = { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithPrevious(window.id)) },
            onSwitchWithNext = { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithNext(window.id)) },
            onClose = { onEvent(WorkspaceUiEvent.WindowClose(window.id)) },
            onControlPanelPlacementSelected = { placement ->
                changeDictionaryControlPanelPlacement(onEvent, profilePrefs, placement)
            },
            onToggleMoveResizeMode = freeformMoveResize.onToggleMoveResizeMode,
        ),
        moduleQuickSelectionInput = moduleQuickSelectionInput,
        ttsPreferences = profilePrefs.tts,
        wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
            profilePrefs.bible.interaction.bibleWindowTapAction,
            profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
        ),
        onWordActivated = { activation -> activateDictionaryWord(onEvent, content, window, activation) },
        actions = DictionaryWindowHostActions(
            onGoToReference = { reference -> activateDictionaryFootnoteBibleHyperlink(onEvent, window, reference) },
            onOpenTopic = { topic, pushHistory -> openDictionaryWindowTopic(onEvent, window, topic, pushHistory) },
            onOpenDictionaryTopic = { topic, activation ->
                openDictionaryLinkedTopic(onEvent, window, topic, activation)
            },
            onOpenCommentaryArticle = { moduleAbbreviation, reference ->
                openDictionaryCommentaryArticle(onEvent, moduleAbbreviation, reference)
            },
            // A tap opens the button's quick module menu; a long touch opens the full picker.
            onModuleClick = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
            onModuleLongClick = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onOpenModuleSelection()
            },
            onModuleSelected = { id -> selectDictionaryModule(isLexicon, onEvent, window, id) },
            onDownloadMoreModules = onDownloadMoreModules,
            onNavigateBack = { onEvent(WorkspaceUiEvent.DictionaryNavigateBack(window.id)) },
            onNavigateForward = { onEvent(WorkspaceUiEvent.DictionaryNavigateForward(window.id)) },
            onControlButtonLongClick = onControlButtonLongClick,
            onControlButtonBoundsInWindowChanged = { id, bounds ->
                if (bounds != null) onControlButtonBoundsInWindowChanged(id, bounds)
            },
            onCloseRequested = { id -> closeDictionaryWindow(onEvent, id) },
            onMaximizeRequested = { id -> maximizeDictionaryWindow(onEvent, id) },
            onOpenStrongNumberUsage = onOpenStrongNumberUsage,
            onToggleFavoriteTopic = onToggleFavoriteTopic,
            onControlButtonsConfigure = onControlButtonsConfigure,
            onOpenDictionariesSearch = { query -> openDictionariesSearch(onEvent, window, query) },
            onToggleStrongLexiconMode = { onEvent(WorkspaceUiEvent.ToggleDictionaryStrongLexiconMode(window.id)) },
            onSetPreferredDictionary = {
                onEvent(
                    WorkspaceUiEvent.SetPreferredDictionary(
                        windowKind,
                        content.moduleAbbreviation,
                        window.id,
                    ),
                )
            },
        ),
    )
}

/**
 * Builds the full catalogue of Bible window control buttons, whatever the user selected; the
 * caller later picks and orders the selected ones by id. Chapter-dependent buttons need a current
 * reference, back and forward follow the saved history, and next module and module introduction
 * follow the flags passed in.
 */
@Composable
internal fun bibleWindowControlButtons(
    currentBibleReference: BibleReference?,
    navigationHistory: SavedBibleNavigationHistory = SavedBibleNavigationHistory.EMPTY,
    takingIntoAccountModuleInNavigationHistory: Boolean = true,
    hyperlinkWordAction: BibleWordAction = BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS,
    wordLookupActionTextButtonMaxStandardWidths: Int = 3,
    canGoToNextBibleModule: Boolean = false,
    hasModuleIntroduction: Boolean = false,
    shownFeatures: BibleShownFeatures? = null,
): List<WindowControlButtonDescriptor> {
    // A null reference means no chapter is shown yet; that disables find, search, random verse,
    // book, chapter and verse steps, the current subheading and text to speech.
    val hasChapter = currentBibleReference != null
    // Back/Forward availability is derived from the saved navigation history.
    val history = BibleNavigationHistory(
        navigationHistory,
        remember(takingIntoAccountModuleInNavigationHistory) { { takingIntoAccountModuleInNavigationHistory } },
    )
    // listOfNotNull drops the content_width entry where width limiting is not supported, and the
    // action mode submode buttons are appended after the fixed list before requiringHandlers
    // receives it. The word lookup button width is clamped to 1 through 9, so 0 becomes 1 and 12
    // becomes 9.
    return BibleWindowControlActions.requiringHandlers(
        listOfNotNull(
            WindowControlButtonDescriptor(
                id = "find_in_text",
                title = Res.string.bible_window_control_button_find_in_text,
                imageVector = FenvoVanIcons.findInPage,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "bible_search",
                title = Res.string.workspace_menu_bible_search,
                imageVector = FenvoVanIcons.bibleSearch,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "random_verse",
                title = Res.string.workspace_menu_random_verse,
                imageVector = FenvoVanIcons.randomVerse,
                enabled = hasChapter,
                tipTitle = Res.string.tip_go_to_random_verse,
                longPressTitle = Res.string.tip_long_touch_configure_random_verse,
            ),
            WindowControlButtonDescriptor(
                id = "navigate_back",
                title = Res.string.bible_window_control_button_navigate_back,
                imageVector = FenvoVanIcons.originalArrowBackDot,
                enabled = history.isNavigationBackPossible(),
                longPressTitle = Res.string.bible_window_control_button_navigation_history,
            ),
            WindowControlButtonDescriptor(
                id = "navigate_forward",
                title = Res.string.bible_window_control_button_navigate_forward,
                imageVector = FenvoVanIcons.originalArrowForwardDot,
                enabled = history.isNavigationForwardPossible(),
                longPressTitle = Res.string.bible_window_control_button_navigation_history,
            ),
            WindowControlButtonDescriptor(
                id = "navigation_history",
                title = Res.string.bible_window_control_button_navigation_history,
                imageVector = FenvoVanIcons.materialHistory,
                tipTitle = Res.string.tip_navigation_history_strong_cross_references,
            ),
            WindowControlButtonDescriptor(
                id = "maximize_bible_window",
                title = Res.string.bible_window_control_button_maximize,
                imageVector = FenvoVanIcons.originalUnfoldMore,
            ),
            // Offered only where the platform supports limiting the text content width.
            if (supportsWideWindowTextContentWidthLimit()) {
                // Present only when supportsWideWindowTextContentWidthLimit returns true;
                // otherwise this entry is null and is left out of the list.
                WindowControlButtonDescriptor(
                    id = "content_width",
                    title = Res.string.bible_window_control_button_content_width,
                    imageVector = FenvoVanIcons.widthFull,
                )
            } else null,
            WindowControlButtonDescriptor(
                id = "previous_book",
                title = Res.string.bible_window_control_button_previous_book,
                imageVector = FenvoVanIcons.originalArrowLeft,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "previous_chapter",
                title = Res.string.bible_window_control_button_previous_chapter,
                imageVector = FenvoVanIcons.chevronLeft,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "previous_verse",
                title = Res.string.bible_window_control_button_previous_verse,
                imageVector = FenvoVanIcons.chevronUp,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "next_verse",
                title = Res.string.bible_window_control_button_next_verse,
                imageVector = FenvoVanIcons.chevronDown,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "next_chapter",
                title = Res.string.bible_window_control_button_next_chapter,
                imageVector = FenvoVanIcons.chevronRight,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "next_book",
                title = Res.string.bible_window_control_button_next_book,
                imageVector = FenvoVanIcons.originalArrowRight,
                enabled = hasChapter,
            ),
            WindowControlButtonDescriptor(
                id = "next_bible_module",
                title = Res.string.bible_window_control_button_next_bible_module,
                imageVector = FenvoVanIcons.originalFastForward,
                enabled = canGoToNextBibleModule,
            ),
            WindowControlButtonDescriptor(
                id = "favorite_bible_module",
                title = Res.string.title_favorite_bible_module,
                imageVector = FenvoVanIcons.originalBibleStar,
            ),
            WindowControlButtonDescriptor(
                id = "current_subheading",
                title = Res.string.bible_window_control_button_current_subheading,
                imageVector = FenvoVanIcons.subheadings,
                enabled = hasChapter,
            ),
            // Its text is the short name of the configured word lookup action.
            WindowControlButtonDescriptor(
                id = "word_lookup_action",
                title = Res.string.bible_window_control_word_lookup,
                imageVector = FenvoVanIcons.bibleSearch,
                textLabel = bibleWordActionStripLabel(hyperlinkWordAction),
                textLabelMaxStandardButtonWidths = wordLookupActionTextButtonMaxStandardWidths.coerceIn(1, 9),
            ),
            WindowControlButtonDescriptor(
                id = "text_to_speech",
                title = Res.string.bible_window_control_button_text_to_speech,
                imageVector = FenvoVanIcons.playDot,
                enabled = hasChapter,
                longPressTitle = Res.string.tip_long_touch_tts_options,
            ),
            WindowControlButtonDescriptor(
                id = "module_introduction",
                title = Res.string.bible_window_control_button_module_introduction,
                imageVector = FenvoVanIcons.info,
                enabled = hasModuleIntroduction,
                longPressTitle = Res.string.tip_long_touch_book_introduction,
            ),
            WindowControlButtonDescriptor(
                id = "features",
                title = Res.string.bible_window_control_button_features,
                imageVector = FenvoVanIcons.eventList,
            ),
        ) + BibleWindowActionModeSubmodeButtons.descriptors(hasChapter, shownFeatures)
    )
}

/**
 * Reads whether the find panel is open from the window view model's current state and sends the
 * opposite, so the same call opens a closed panel and closes an open one.
 */
internal fun toggleBibleWindowFindPanel(bibleWindowDependencies: BibleWindowFeatureDependencies, windowId: String) {
    val windowViewModel = bibleWindowDependencies.viewModelForWindow(windowId)
    windowViewModel.onEvent(
        BibleWindowUiEvent.FindPanelToggled(!windowViewModel.state.value.findInBook.open),
    )
}

/**
 * Dropdown with a single checkable item, follow system dark mode. Without an anchor it is composed
 * where called. With an anchor in window pixels it sits inside a box placed and sized over the
 * anchor, so the dropdown opens from that button.
 */
@Composable
private fun FollowSystemDarkModeMenu(
    checked: Boolean,
    onDismissRequest: () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    expanded: Boolean = true,
    anchorBoundsInWindow: Rect? = null,
    modifier: Modifier = Modifier,
) {
    // Density converts the anchor's pixel width and height into dp for the anchor box below.
    val density = LocalDensity.current
    val dropdownContent: @Composable () -> Unit = {
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
        ) {
            // Selecting the item reports the new value first and dismisses afterwards, so the
            // caller has the change before the menu closes.
            followSystemDarkModeMenuItem(checked) { doCheck ->
                onCheckedChange(doCheck)
                onDismissRequest()
            }
        }
    }
    // Without anchor bounds the dropdown keeps its default placement within the current parent.
    if (anchorBoundsInWindow == null) {
        dropdownContent()
    } else {
        // The offset lambda is remembered per anchor rectangle and rounds its left and top to
        // whole pixels; a different rectangle produces a new lambda.
        val anchorOffset: Density.() -> IntOffset = remember(anchorBoundsInWindow) {
            { IntOffset(anchorBoundsInWindow.left.roundToInt(), anchorBoundsInWindow.top.roundToInt()) }
        }
        // Covers the anchor's bounds so that the menu drops down from the anchor.
        with(density) {
            // The box takes the anchor's own width and height, converted from pixels to dp, and
            // aligns the dropdown to its top start.
            Box(
                modifier = modifier
                    .offset(anchorOffset)
                    .size(
                        width = (anchorBoundsInWindow.right - anchorBoundsInWindow.left).toDp(),
                        height = (anchorBoundsInWindow.bottom - anchorBoundsInWindow.top).toDp(),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                dropdownContent()
            }
        }
    }
}

/**
 * Shows navigation history entries as a dropdown that is always expanded; the caller shows or
 * hides it by composing it or not. A click reports the item's index, and the item at
 * highlightIndex is disabled.
 */
@Composable
internal fun WorkspaceNavigationHistoryMenu(
    items: List<String>,
    highlightIndex: Int,
    onDismissRequest: () -> Unit,
    onItemClick: (Int) -> Unit,
) {
    // Dismiss requests go straight to the caller, which decides whether the menu stays composed.
    InterfaceDropdownMenu(
        expanded = true,
        onDismissRequest = onDismissRequest,
        contentFillsMenuWidth = true,
    ) {
        // Items are addressed only by their index, so onItemClick has to be read against the same
        // list that was passed in. Each item's text is limited to two lines by
        // navigationHistoryItemText.
        items.forEachIndexed { index, item ->
            val isCurrentItem = index == highlightIndex
            // The items come newest first after the action items (see
            // WorkspaceBibleNavigationHistoryController), so the actions and the older entries lie
            // on both sides of highlightIndex: every entry but the current one can be clicked. The
            // current entry keeps full alpha but is disabled.
            val isSelectableItem = index != highlightIndex
            val itemAlpha = if (isCurrentItem || isSelectableItem) 1f else 0.38f
            InterfaceDropdownMenuItem(
                text = { navigationHistoryItemText(item) },
                onClick = { onItemClick(index) },
                modifier = Modifier.alpha(itemAlpha),
                enabled = isSelectableItem,
            )
        }
    }
}

/**
 * Returns an updated copy of the per-window button bounds map. A rectangle adds or replaces the
 * button's entry, null removes it, and a window left with no buttons is dropped. Example: a map
 * holding only window w1 with button a becomes empty when a is set to null.
 */
internal fun Map<String, Map<String, Rect>>.updateButtonBounds(
    windowId: String,
    buttonId: String,
    bounds: Rect?,
): Map<String, Map<String, Rect>> {
    // toMutableMap copies the window's inner map, so the receiver map itself is not changed.
    val windowBounds = this[windowId].orEmpty().toMutableMap()
    if (bounds == null) {
        windowBounds.remove(buttonId)
    } else {
        windowBounds[buttonId] = bounds
    }
    // Dropping an empty window entry makes a window without bounds look the same as a missing
    // window to every lookup.
    return if (windowBounds.isEmpty()) {
        this - windowId
    } else {
        this + (windowId to windowBounds)
    }
}

/**
 * Runs the action behind a Bible window control button id. Ids without a handler return at once,
 * action mode submode buttons start their submode, chapter and book steps are computed here from
 * the module's present books and chapter counts, and the other ids call their callbacks directly.
 */
internal fun performBibleWindowControlButtonAction(
    buttonId: String,
    content: WorkspaceWindowContent.Bible,
    onFindInTextToggled: () -> Unit,
    onOpenBibleSearch: () -> Unit,
    onSelectPosition: (BibleReference) -> Unit,
    onMaximizeWindow: () -> Unit,
    onNavigateHistoryBack: () -> Unit,
    onNavigateHistoryForward: () -> Unit,
    onOpenNavigationHistory: () -> Unit,
    onShowCurrentSubheading: () -> Unit,
    onShowModuleIntroduction: () -> Unit,
    onStartBibleTts: () -> Unit,
    onGoToRandomVerse: () -> Unit,
    onPreviousVerse: () -> Unit,
    onNextVerse: () -> Unit,
    onSelectNextBibleModule: () -> Unit,
    onToggleFavoriteBibleModule: () -> Unit,
    onStartActionModeInSubmode: (BibleActionModeSubmode) -> Unit,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
) {
    // Ids for which BibleWindowControlActions has no handler return before the book lookups below
    // are done.
    if (!BibleWindowControlActions.hasHandler(buttonId)) {
        return
    }
    // The window's current reference is the base for every chapter and book step.
    val reference = content.currentBibleReference()
    // The sorted book numbers present in the module are fetched for every handled button,
    // including buttons that do not navigate.
    val chapterBookNumbers = presentBookNumbersSorted(content.moduleAbbreviation)
    // Chapter count lookup bound to the window's module, so the navigation helpers only pass a
    // book number.
    val chapterMaxLookup: (Int) -> Int? = { bookNumber ->
        maxChapterNumberForBook(content.moduleAbbreviation, bookNumber)
    }
    // A submode button id starts action mode in that submode and returns, so the when below never
    // receives it.
    BibleWindowControlButtonIds.ACTION_MODE_SUBMODE_BY_BUTTON_ID[buttonId]?.let { submode ->
        onStartActionModeInSubmode(submode)
        return
    }
    // Each remaining id maps to one handler; an id not listed reaches else and does nothing.
    when (buttonId) {
        "maximize_bible_window" -> onMaximizeWindow()
        "find_in_text" -> onFindInTextToggled()
        "current_subheading" -> onShowCurrentSubheading()
        "module_introduction" -> onShowModuleIntroduction()
        "text_to_speech" -> onStartBibleTts()
        "next_verse" -> onNextVerse()
        "next_chapter" -> {
            // The next chapter, across book boundaries, comes from BibleHorizontalSwipeNavigation;
            // a null result, when there is no next chapter to go to, leaves the position
            // unchanged.
            BibleHorizontalSwipeNavigation.nextChapter(reference, chapterBookNumbers, chapterMaxLookup)
                ?.let(onSelectPosition)
        }
        "next_book" -> {
            // The next book among the present books; a null result leaves the position as it is.
            BibleHorizontalSwipeNavigation.nextBook(reference, chapterBookNumbers)?.let(onSelectPosition)
        }
        "previous_verse" -> onPreviousVerse()
        "previous_chapter" -> {
            // The previous chapter, using the chapter count lookup for the book it may step back
            // into.
            BibleHorizontalSwipeNavigation.previousChapter(reference, chapterBookNumbers, chapterMaxLookup)
                ?.let(onSelectPosition)
        }
        "previous_book" -> {
            // The previous book among the present books; a null result leaves the position
            // unchanged.
            BibleHorizontalSwipeNavigation.previousBook(reference, chapterBookNumbers)?.let(onSelectPosition)
        }
        "navigation_history" -> onOpenNavigationHistory()
        "navigate_back" -> onNavigateHistoryBack()
        "navigate_forward" -> onNavigateHistoryForward()
        "random_verse" -> onGoToRandomVerse()
        "bible_search" -> onOpenBibleSearch()
        "next_bible_module" -> onSelectNextBibleModule()
        "favorite_bible_module" -> onToggleFavoriteBibleModule()
        else -> Unit
    }
}

/**
 * The main menu drawer sheet. It keeps the arranging mode locally, reports every change upward and
 * leaves it whenever the drawer closes. Menu items come from the platform's groups, and the
 * arrangement decides which ids form the main section and how the groups are ordered.
 */
@Composable
private fun WorkspaceDrawer(
    drawerOpen: Boolean,
    onArrangingChanged: (Boolean) -> Unit,
    appVersion: String,
    appearanceMode: AppearanceMode,
    systemInDarkTheme: Boolean,
    screenOrientationLock: ScreenOrientationLock,
    tipOnLongTouch: Boolean = false,
    mainMenuArrangement: MainMenuArrangement,
    currentBibleReference: BibleReference?,
    currentProfilePath: String?,
    menuActions: WorkspaceMenuActionHandlers,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
) {
    // Local arranging flag; a plain remember keeps it across recompositions, and it starts as
    // false in a new composition.
    val arranging = remember { mutableStateOf(false) }
    // Reports every change of the arranging mode to the caller.
    LaunchedEffect(arranging.value) {
        // The effect also runs on the first composition, so the caller receives false once at the
        // start.
        onArrangingChanged(arranging.value)
    }
    // Closing the drawer leaves the arranging mode.
    LaunchedEffect(drawerOpen) {
        // Only a closed drawer forces arranging off; opening the drawer never turns it on.
        if (!drawerOpen) arranging.value = false
    }
    // The arrangement is normalized for the menu source before use, and the same normalized value
    // goes on to the sheet content.
    val arrangement = WorkspaceMainMenuArrangements.normalizedForMenuSource(mainMenuArrangement)
    val menuGroups = platformWorkspaceMenuGroups()
    // Groups ordered and filled as the normalized arrangement specifies.
    val groups = WorkspaceMainMenuArrangements.arrangedGroups(menuGroups, arrangement)
    // Index of every menu item by id across all groups, used to turn main item ids into
    // definitions.
    val itemsById = menuGroups.itemsById()
    // Main item ids become definitions in the arrangement's order; an id with no definition is
    // dropped by mapNotNull.
    val mainItems = arrangement.mainItemIds.mapNotNull(itemsById::get)
    // One list state is shared by the lazy list and by the reorder drags, which receive it as
    // their scroll state.
    val listState = rememberLazyListState()
    val reorderListState = rememberVerticalReorderListState()
    // The sheet background uses the interface panel colour instead of the Material default.
    ModalDrawerSheet(drawerContainerColor = interfaceStyleColors().panelBackground) {
        workspaceDrawerSheetContent(
            arrangement = arrangement,
            onMainMenuArrangementChanged = onMainMenuArrangementChanged,
            systemInDarkTheme = systemInDarkTheme,
            currentBibleReference = currentBibleReference,
            tipOnLongTouch = tipOnLongTouch,
            appearanceMode = appearanceMode,
            screenOrientationLock = screenOrientationLock,
            currentProfilePath = currentProfilePath,
            appVersion = appVersion,
            menuActions = menuActions,
            mainItems = mainItems,
            groups = groups,
            listState = listState,
            arranging = arranging,
            reorderListState = reorderListState,
        )
    }
}

/**
 * Header of a drawer group. While arranging, the row reports its height and shows a drag handle
 * that moves the whole group among the others; otherwise it is just the group title.
 */
@Composable
private fun WorkspaceMenuGroupHeader(
    text: StringResource,
    arranging: Boolean,
    reorderListState: VerticalReorderListState,
    reorderListScrollState: LazyListState,
    reorderKey: String,
    reorderIndex: Int,
    reorderItemCount: Int,
    onMove: (Int) -> Unit,
) {
    val density = LocalDensity.current
    // Measured row height in pixels; it stays 0 until the row has been laid out in arranging mode.
    var rowHeightPx by remember { mutableFloatStateOf(0f) }
    // Fallback step when no height has been measured: the interface-scaled minimum touch target
    // size, in pixels.
    val fallbackRowHeightPx = with(density) {
        scaledByInterface(UiDimensions.minimumTouchTargetSize).toPx()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (arranging) {
                    // Only while arranging does the row measure itself and take the reorder
                    // visual, which moves it during a drag within the workspace_group_headers
                    // reorder group.
                    Modifier
                        .onSizeChanged { rowHeightPx = it.height.toFloat() }
                        .verticalReorderItemVisual(
                            state = reorderListState,
                            key = reorderKey,
                            index = reorderIndex,
                            groupId = "workspace_group_headers",
                        )
                } else {
                    Modifier
                },
            )
            .padding(
                PaddingValues(
                    start = UiDimensions.spaceXl,
                    top = scaledByInterface(14.dp),
                    bottom = scaledByInterface(UiDimensions.spaceSm),
                ),
            ),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The drag handle appears only while arranging; each move reports a direction to onMove.
        if (arranging) {
            DragHandle(
                contentDescription = stringResource(Res.string.workspace_menu_drag_cd),
                modifier = Modifier.verticalReorderDragGesture(
                    state = reorderListState,
                    key = reorderKey,
                    index = reorderIndex,
                    itemCount = reorderItemCount,
                    groupId = "workspace_group_headers",
                    // Until the row has been measured, the touch target height stands in for it.
                    stepHeightPx = { rowHeightPx.takeIf { height -> height > 0f } ?: fallbackRowHeightPx },
                    listState = reorderListScrollState,
                    symmetricNeighbor = false,
                    onMove = onMove,
                ),
                iconSize = WorkspaceDimensions.drawerMenuDragIconSize,
                buttonSize = scaledByInterface(WorkspaceDimensions.drawerMenuDragIconSize),
            )
        }
        // The title takes the remaining width after the optional handle.
        Text(
            text = stringResource(text),
            modifier = Modifier.weight(1f),
            color = interfaceStyleColors().ancillaryText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Gives a long click only to the remarks, random verse and appearance style items, and never while
 * arranging; every other item gets null and so no long press.
 */
private fun menuItemLongClick(
    item: WorkspaceMenuItemDefinition,
    arranging: Boolean,
    onPerformLong: () -> Unit,
): (() -> Unit)? {
    if (arranging) return null
    return when (item.action) {
        WorkspaceMenuAction.OPEN_REMARKS,
        WorkspaceMenuAction.OPEN_RANDOM_VERSE,
        WorkspaceMenuAction.OPEN_APPEARANCE_STYLE,
        -> onPerformLong

        else -> null
    }
}

/**
 * One drawer menu row. It derives the click, long click, colours and reorder wiring from the item,
 * the arranging mode and the callbacks it receives, then hands them to
 * WorkspaceMenuItemRowContent. It owns the expanded state of two row-anchored menus: follow system
 * dark mode and profile device settings.
 */
@Composable
private fun WorkspaceMenuItemRow(
    item: WorkspaceMenuItemDefinition,
    selected: Boolean,
    enabled: Boolean,
    arranging: Boolean,
    followSystemDarkMode: Boolean = false,
    checked: Boolean = false,
    showDragHandle: Boolean = false,
    reorderListState: VerticalReorderListState? = null,
    reorderListScrollState: LazyListState? = null,
    reorderKey: String = item.id,
    reorderIndex: Int = 0,
    reorderItemCount: Int = 0,
    reorderGroupId: String = "workspace_main_menu",
    onCheckedChange: ((Boolean) -> Unit)? = null,
    onMove: ((Int) -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onFollowSystemDarkModeChanged: ((Boolean) -> Unit)? = null,
    onProfileDeviceSettingsAction: ((ProfileDeviceSettingsAction) -> Unit)? = null,
    details: String? = null
) {
    // The expansion flags are kept as state objects because the row content both reads them and
    // clears them on dismissal.
    val followSystemMenuExpandedState = remember { mutableStateOf(false) }
    var followSystemMenuExpanded by followSystemMenuExpandedState
    val profileDeviceSettingsMenuExpandedState = remember { mutableStateOf(false) }
    var profileDeviceSettingsMenuExpanded by profileDeviceSettingsMenuExpandedState
    // Entering arranging mode collapses both menus, so none stays open over a row that is being
    // dragged.
    LaunchedEffect(arranging) {
        if (arranging) {
            followSystemMenuExpanded = false
            profileDeviceSettingsMenuExpanded = false
        }
    }
    // The profile device settings menu applies only to the profiles row, and only when the caller
    // supplied its action handler.
    val profileDeviceSettingsMenuActive = item.action == WorkspaceMenuAction.OPEN_PROFILES &&
        onProfileDeviceSettingsAction != null
    // The follow-system menu needs platform support for system dark mode, the night mode row and a
    // change handler.
    val followSystemMenuActive = supportsSystemDarkMode() &&
        item.action == WorkspaceMenuAction.TOGGLE_NIGHT_MODE &&
        onFollowSystemDarkModeChanged != null
    // While arranging, a disabled item keeps full colour so it can still be read and moved;
    // otherwise disabled rows use dimmed ancillary text.
    val foregroundColor = if (enabled || arranging) {
        interfaceStyleColors().foreground
    } else {
        interfaceStyleColors().ancillaryText.withDisabledAlpha()
    }
    // Selected items, such as night mode while it is on, get the selection background; others are
    // transparent.
    val backgroundColor = if (selected) {
        interfaceStyleColors().selectionBackground
    } else {
        Color.Transparent
    }
    // While arranging, a row with a checkbox toggles it, so tapping the row equals tapping the
    // box; outside arranging an enabled row runs its action; otherwise the row takes no clicks.
    // Example: a group row while arranging with checked true calls onCheckedChange(false).
    val rowClick = if (arranging && onCheckedChange != null) {
        androidx.compose.runtime.remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    } else if (!arranging && enabled) {
        onClick
    } else {
        null
    }
    // Long click precedence on enabled rows outside arranging: the follow-system menu first, then
    // the profile device settings menu, then the caller's onLongClick. So the night mode row opens
    // its menu even when a long click handler was passed.
    val rowLongClick = if (!arranging && enabled && followSystemMenuActive) {
        androidx.compose.runtime.remember { { followSystemMenuExpanded = true } }
    } else if (!arranging && enabled && profileDeviceSettingsMenuActive) {
        androidx.compose.runtime.remember { { profileDeviceSettingsMenuExpanded = true } }
    } else if (!arranging && enabled && onLongClick != null) {
        onLongClick
    } else {
        null
    }
    val density = LocalDensity.current
    // Measured row height; zero until the row has been laid out.
    val rowHeightPxState = remember { mutableFloatStateOf(0f) }
    // The minimum row height is the interface-scaled touch target size; in pixels it is also the
    // reorder fallback step.
    val minRowHeight = UiDimensions.minimumTouchTargetSize.scaledByInterface()
    val fallbackRowHeightPx = with(density) { minRowHeight.toPx() }
    // Spacing between rows in pixels, added to the row height for each reorder step in the row
    // content.
    val itemSpacingPx = with(density) { WorkspaceDimensions.drawerItemSpacing.toPx() }
    // An item may carry its own icon size; otherwise the drawer default is used, and either one is
    // scaled by the interface.
    val menuIconSize = (item.iconSize ?: WorkspaceDimensions.drawerMenuIconSize).scaledByInterface()
    val menuItemSpacing = WorkspaceDimensions.drawerMenuItemSpacing.scaledByInterface()
    val outerVerticalPadding = 1.dp.scaledByInterface()
    val contentVerticalPadding = UiDimensions.spaceDense.scaledByInterface()
    // Reorder state and move callback are passed on only while the drag handle is shown; the row
    // content enables reordering only when both are non-null.
    val reorderState = reorderListState.takeIf { showDragHandle }
    val reorderMove = onMove.takeIf { showDragHandle }
    val menuIcon = item.displayedIcon()
    // Whether a long touch shows tips, read from the composition local; it changes how the row's
    // long press is wired.
    val tipOnLongTouch = LocalTipOnLongTouch.current

    // Everything computed above goes to the row content; the two expansion states go as state
    // objects so the menus there can close themselves.
    WorkspaceMenuItemRowContent(
        minRowHeight = minRowHeight,
        outerVerticalPadding = outerVerticalPadding,
        reorderState = reorderState,
        reorderMove = reorderMove,
        reorderKey = reorderKey,
        reorderIndex = reorderIndex,
        reorderGroupId = reorderGroupId,
        backgroundColor = backgroundColor,
        rowClick = rowClick,
        tipOnLongTouch = tipOnLongTouch,
        rowLongClick = rowLongClick,
        contentVerticalPadding = contentVerticalPadding,
        menuItemSpacing = menuItemSpacing,
        openFollowSystemMenu = followSystemMenuActive,
        onFollowSystemDarkModeChanged = { value -> onFollowSystemDarkModeChanged?.invoke(value) },
        followSystemDarkMode = followSystemDarkMode,
        openProfileDeviceSettingsMenu = profileDeviceSettingsMenuActive,
        onProfileDeviceSettingsAction = onProfileDeviceSettingsAction,
        details = details,
        rowHeightPx = rowHeightPxState,
        reorderItemCount = reorderItemCount,
        fallbackRowHeightPx = fallbackRowHeightPx,
        itemSpacingPx = itemSpacingPx,
        reorderListScrollState = reorderListScrollState,
        menuIcon = menuIcon,
        menuIconSize = menuIconSize,
        foregroundColor = foregroundColor,
        onCheckedChange = onCheckedChange,
        onRemove = onRemove,
        item = item,
        arranging = arranging,
        enabled = enabled,
        checked = checked,
        followSystemMenuExpanded = followSystemMenuExpandedState,
        profileDeviceSettingsMenuExpanded = profileDeviceSettingsMenuExpandedState,
    )
}

/**
 * Whether a menu item shows as selected. Night mode follows the appearance mode, using the
 * system's dark theme when the mode is SYSTEM; the orientation locks and the tip toggle match
 * their current values; every other action is never selected.
 */
internal fun WorkspaceMenuItemDefinition.isSelected(
    appearanceMode: AppearanceMode,
    screenOrientationLock: ScreenOrientationLock,
    systemInDarkTheme: Boolean = false,
    tipOnLongTouch: Boolean = false,
): Boolean = when (action) {
    WorkspaceMenuAction.TOGGLE_NIGHT_MODE -> when (appearanceMode) {
        AppearanceMode.NIGHT -> true
        AppearanceMode.DAY -> false
        // Example: SYSTEM with systemInDarkTheme true marks the night mode item selected, and with
        // false leaves it unselected.
        AppearanceMode.SYSTEM -> systemInDarkTheme
    }
    WorkspaceMenuAction.LOCK_PORTRAIT_ORIENTATION -> screenOrientationLock == ScreenOrientationLock.PORTRAIT
    WorkspaceMenuAction.LOCK_LANDSCAPE_ORIENTATION -> screenOrientationLock == ScreenOrientationLock.LANDSCAPE
    WorkspaceMenuAction.TOGGLE_TIP_ON_LONG_TOUCH -> tipOnLongTouch
    else -> false
}

/**
 * Turns the main menu items into control button descriptors, so they can appear among a Bible
 * window's buttons. Each id passes through mainMenuOverflowButtonId, and clicks on such buttons
 * are mapped back with mainMenuItemIdFromOverflowButtonId in onBibleWindowMenuButton.
 */
private fun mainMenuFavoriteOverflowButtons(
    arrangement: MainMenuArrangement,
    currentBibleReference: BibleReference?,
    appearanceMode: AppearanceMode = AppearanceMode.SYSTEM,
    screenOrientationLock: ScreenOrientationLock = ScreenOrientationLock.SYSTEM,
    systemInDarkTheme: Boolean = false,
    tipOnLongTouch: Boolean = false,
): List<WindowControlButtonDescriptor> {
    // Normalized like the drawer's arrangement, so the buttons list the same main items in the
    // same order as the drawer.
    val menuArrangement = WorkspaceMainMenuArrangements.normalizedForMenuSource(arrangement)
    // Definitions indexed by id; a main item id with no definition is skipped by mapNotNull.
    val definitionsById = platformWorkspaceMenuGroups().itemsById()
    // Each descriptor carries the item's title and icon, enablement from isEnabled with the
    // current reference, selection from isSelected, and a long press title that depends on whether
    // dark mode follows the system.
    return menuArrangement.mainItemIds.mapNotNull { itemId ->
        definitionsById[itemId]?.let { definition ->
            WindowControlButtonDescriptor(
                mainMenuOverflowButtonId(definition.id),
                definition.title,
                definition.displayedIcon(),
                definition.action.isEnabled(currentBibleReference),
                definition.isSelected(
                    appearanceMode = appearanceMode,
                    screenOrientationLock = screenOrientationLock,
                    systemInDarkTheme = systemInDarkTheme,
                    tipOnLongTouch = tipOnLongTouch,
                ),
                longPressTitle = definition.longTouchTitle(
                    followSystemDarkMode = appearanceMode == AppearanceMode.SYSTEM,
                ),
            )
        }
    }
}

/**
 * Public wrapper of mainMenuFavoriteOverflowButtons. It defaults appearanceMode to DAY and passes
 * no orientation lock, so the orientation items are computed with ScreenOrientationLock.SYSTEM and
 * show as not selected.
 */
fun mainMenuFavoriteControlButtons(
    arrangement: MainMenuArrangement,
    currentBibleReference: BibleReference?,
    appearanceMode: AppearanceMode = AppearanceMode.DAY,
    systemInDarkTheme: Boolean = false,
    tipOnLongTouch: Boolean = false,
): List<WindowControlButtonDescriptor> =
    mainMenuFavoriteOverflowButtons(
        arrangement = arrangement,
        currentBibleReference = currentBibleReference,
        appearanceMode = appearanceMode,
        systemInDarkTheme = systemInDarkTheme,
        tipOnLongTouch = tipOnLongTouch,
    )

/**
 * Whether a menu action can run right now. Actions needing a Bible position are disabled without a
 * current reference, word usage statistics also needs a non-blank module on that reference, and
 * every action listed in the when then returns true.
 */
fun WorkspaceMenuAction.isEnabled(currentBibleReference: BibleReference?): Boolean {
    // Example: OPEN_BIBLE_SEARCH with a null reference returns false here, before the when is
    // reached.
    if (requiresCurrentBiblePosition() && currentBibleReference == null) return false
    // Word usage statistics also needs the module of the current Bible position.
    if (this == WorkspaceMenuAction.OPEN_WORD_USAGE_STATISTICS) return !currentBibleReference?.moduleAbbreviation.isNullOrBlank()
    // Every action is listed, so once the guards pass the result is true; a when without else
    // means a new action stops this from compiling until it is placed here.
    return when (this) {
        WorkspaceMenuAction.OPEN_REMARKS,
        WorkspaceMenuAction.OPEN_RANDOM_VERSE,
        WorkspaceMenuAction.OPEN_APPEARANCE_STYLE,
        WorkspaceMenuAction.LOCK_PORTRAIT_ORIENTATION,
        WorkspaceMenuAction.LOCK_LANDSCAPE_ORIENTATION,
        WorkspaceMenuAction.TOGGLE_NIGHT_MODE,
        WorkspaceMenuAction.ADD_BIBLE_WINDOW,
        WorkspaceMenuAction.OPEN_WINDOW_ARRANGEMENT,
        WorkspaceMenuAction.MANAGE_MODULES,
        WorkspaceMenuAction.OPEN_IMPORT,
        WorkspaceMenuAction.OPEN_EXPORT,
        WorkspaceMenuAction.OPEN_SETTINGS,
        WorkspaceMenuAction.OPEN_TROUBLESHOOT,
        WorkspaceMenuAction.OPEN_CLOUD_LOGIN,
        WorkspaceMenuAction.OPEN_ANNOTATIONS,
        WorkspaceMenuAction.OPEN_READING_PLACES,
        WorkspaceMenuAction.OPEN_READING_PLANS,
        WorkspaceMenuAction.OPEN_BIBLE_SEARCH,
        WorkspaceMenuAction.OPEN_SUBHEADINGS,
        WorkspaceMenuAction.ADD_COMMENTARY_WINDOW,
        WorkspaceMenuAction.ADD_DICTIONARY_WINDOW,
        WorkspaceMenuAction.OPEN_COMMENTARY_SEARCH,
        WorkspaceMenuAction.OPEN_NOTES_SEARCH,
        WorkspaceMenuAction.OPEN_DICTIONARY_TOPIC_LOOKUP,
        WorkspaceMenuAction.OPEN_DICTIONARY_SEARCH,
        WorkspaceMenuAction.OPEN_NOTES,
        WorkspaceMenuAction.OPEN_CONTENT_SCALE,
        WorkspaceMenuAction.OPEN_WORD_USAGE_STATISTICS,
        WorkspaceMenuAction.OPEN_DASHBOARD,
        WorkspaceMenuAction.OPEN_PROFILES,
        WorkspaceMenuAction.OPEN_BOOK_ABBREVIATIONS,
        WorkspaceMenuAction.OPEN_MEMORIZE,
        WorkspaceMenuAction.OPEN_HELP,
        WorkspaceMenuAction.EXIT,
        WorkspaceMenuAction.TOGGLE_TIP_ON_LONG_TOUCH -> true
    }
}

/**
 * Actions that work on the current Bible position; isEnabled disables them when there is no
 * current reference.
 */
private fun WorkspaceMenuAction.requiresCurrentBiblePosition(): Boolean = when (this) {
    WorkspaceMenuAction.OPEN_REMARKS,
    WorkspaceMenuAction.OPEN_RANDOM_VERSE,
    WorkspaceMenuAction.OPEN_ANNOTATIONS,
    WorkspaceMenuAction.OPEN_READING_PLACES,
    WorkspaceMenuAction.OPEN_READING_PLANS,
    WorkspaceMenuAction.OPEN_BIBLE_SEARCH,
    WorkspaceMenuAction.OPEN_SUBHEADINGS,
    WorkspaceMenuAction.OPEN_WORD_USAGE_STATISTICS,
    WorkspaceMenuAction.OPEN_DASHBOARD,
    WorkspaceMenuAction.OPEN_MEMORIZE -> true
    else -> false
}

/**
 * Only the profiles row gets a detail line, the active profile's display name; every other row
 * gets null.
 */
@Composable
private fun menuItemDetails(item: WorkspaceMenuItemDefinition, currentProfilePath: String?): String? =
    if (item.action == WorkspaceMenuAction.OPEN_PROFILES) activeProfileDisplayName(currentProfilePath) else null

@Composable
private fun activeProfileDisplayName(currentProfilePath: String?): String {
    // A null or blank path is treated as the default profile path.
    val path = currentProfilePath?.takeIf { it.isNotBlank() } ?: "user/profiles/default.profile.json"
    // The default profile shows its localized name; any other profile shows the base name taken
    // from its path.
    return if (Profile.isDefaultPath(path)) {
        stringResource(Res.string.profiles_default_name)
    } else {
        Profile.baseNameFromPath(path)
    }
}

/**
 * Opens the position picker chosen by the button's configured target. The window is focused, the
 * module selection overlay closed and the other position overlay dismissed before pushing, so
 * selection and entry never stack on each other.
 */
private fun openBiblePositionFromButton(
    windowId: String,
    target: BiblePositionOpenTarget,
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(windowId))
    onEvent(WorkspaceUiEvent.DismissOverlayOfType(WorkspaceOverlaySingletonType.ModuleSelection))
    when (target) {
        // SELECTION removes any position entry overlay, then pushes the position selection overlay
        // for this window.
        BiblePositionOpenTarget.SELECTION -> {
            onEvent(WorkspaceUiEvent.DismissOverlayOfType(WorkspaceOverlaySingletonType.PositionEntry))
            pushOverlay(WorkspaceOverlay.PositionSelection(windowId))
        }
        // ENTRY removes any position selection overlay, then pushes the position entry overlay for
        // this window.
        BiblePositionOpenTarget.ENTRY -> {
            onEvent(WorkspaceUiEvent.DismissOverlayOfType(WorkspaceOverlaySingletonType.PositionSelection))
            pushOverlay(WorkspaceOverlay.PositionEntry(windowId))
        }
    }
}

@Composable
private fun DrawerSectionHeader(text: StringResource) {
    Text(
        text = stringResource(text),
        modifier = Modifier.padding(
            PaddingValues(
                start = UiDimensions.spaceXl,
                top = 14.dp.scaledByInterface(),
                bottom = UiDimensions.spaceSm.scaledByInterface(),
            )
        ),
        style = MaterialTheme.typography.labelMedium,
        color = interfaceStyleColors().ancillaryText,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The tab that pulls the main menu out: a panel-coloured box rounded on its end side with a small
 * centred mark. Opening and vertical drags are handled by the platform's pull-tab gesture
 * modifier.
 */
@Composable
internal fun MenuPullTab(
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
    onVerticalDrag: (Float) -> Unit,
) {
    val colors = interfaceStyleColors()
    val elevationDp = panelElevationDp()
    // Only the end corners are rounded, so the tab looks attached to the start edge of the screen.
    val shape = RoundedCornerShape(
        topEnd = WorkspaceDimensions.menuPullTabCornerRadius,
        bottomEnd = WorkspaceDimensions.menuPullTabCornerRadius,
    )
    val markShape = RoundedCornerShape(WorkspaceDimensions.menuPullTabMarkCornerRadius)
    // The shadow is drawn only when the panel elevation is above zero; background, clip and border
    // all use the same shape.
    Box(
        modifier = modifier
            .width(WorkspaceDimensions.menuPullTabWidth)
            .height(WorkspaceDimensions.menuPullTabHeight)
            .then(if (elevationDp > 0.dp) Modifier.shadow(elevationDp, shape, clip = false) else Modifier)
            .background(colors.panelBackground, shape)
            .clip(shape)
            .border(UiDimensions.windowFrameBorderWidth, colors.separator, shape)
            .platformMenuPullTabGestures(
                onOpen = onOpen,
                onVerticalDrag = onVerticalDrag,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The centred mark is filled with the foreground colour and clipped to its own rounded
        // shape.
        Box(
            modifier = Modifier
                .width(WorkspaceDimensions.menuPullTabMarkWidth)
                .height(WorkspaceDimensions.menuPullTabMarkHeight)
                .clip(markShape)
                .background(colors.foreground),
        )
    }
}

/**
 * Provides the appearance style for a Bible window: the given style, or the current one when null,
 * goes into LocalAppearanceStyle, and the same style then feeds the interface colours and the
 * Material theme.
 */
@Composable
private fun ProvideBibleWindowAppearanceStyle(
    appearanceStyle: AppearanceStyle?,
    content: @Composable () -> Unit,
) {
    val resolvedStyle = appearanceStyle ?: LocalAppearanceStyle.current
    // Night mode is read here, outside the provider, from the current appearance settings.
    val useNightMode = useAppearanceNightMode()
    CompositionLocalProvider(
        LocalAppearanceStyle provides resolvedStyle,
    ) {
        provideBibleWindowAppearanceStyleContent(resolvedStyle, useNightMode, content)
    }
}

private val MainMenuCloseAnimationSpec: SpringSpec<Float> = spring(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 15200f,
)

private fun latestFrequentActionHandler(
    handler: State<WorkspaceFrequentActionHandler>,
): WorkspaceFrequentActionHandler = handler.value

private fun latestActionShortcuts(
    shortcuts: State<Map<FrequentAction, List<String>>>,
): Map<FrequentAction, List<String>> = shortcuts.value

private fun latestTtsSpeaking(ttsSpeaking: State<Boolean>): Boolean = ttsSpeaking.value

private fun activeBibleLanguage(language: MutableState<String?>): String? = language.value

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
 * Suspends until the drawer has finished closing, as DrawerState.close does.
 */
internal suspend fun closeMainMenu(drawerState: DrawerState) {
    drawerState.close()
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

private fun moveResizeActivityNonce(nonce: MutableIntState): Int = nonce.intValue

private fun setMoveResizeActivityNonce(nonce: MutableIntState, value: Int) {
    nonce.intValue = value
}

internal fun wordLookupMenuOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setWordLookupMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun wordLookupMenuWindowId(windowId: MutableState<String?>): String? = windowId.value

internal fun setWordLookupMenuWindowId(windowId: MutableState<String?>, value: String?) {
    windowId.value = value
}

private fun wordLookupMenuAnchorButtonId(anchorButtonId: MutableState<String?>): String? = anchorButtonId.value

internal fun setWordLookupMenuAnchorButtonId(anchorButtonId: MutableState<String?>, value: String?) {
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

internal fun setUserDefinedCrossReferencesRequest(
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

private fun writeStudyBalloonReturnWindowId(studyBalloonReturnWindowId: MutableState<String?>, windowId: String?) {
    studyBalloonReturnWindowId.value = windowId
}

/**
 * Clears the return history together with its two derived states, so canGoBack and the owning
 * window id never outlive the entries they describe.
 */
internal fun clearStudyBalloonReturnHistory(
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBack: MutableState<Boolean>,
    studyBalloonReturnWindowId: MutableState<String?>,
) {
    studyBalloonReturnHistory.clear()
    setStudyBalloonReturnCanGoBack(studyBalloonReturnCanGoBack, false)
    writeStudyBalloonReturnWindowId(studyBalloonReturnWindowId, null)
}

private var MutableState<IntSize>.hostSize: IntSize
    get() = value
    set(value) { this.value = value }

private var MutableState<BibleWindowOverflowMenuLayoutReport>.overflowMenuLayoutReport: BibleWindowOverflowMenuLayoutReport
    get() = value
    set(value) { this.value = value }

private var MutableState<Map<String, List<String>>>.inlineControlButtonIdsByWindowId: Map<String, List<String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<Map<String, Map<String, Rect>>>.controlButtonBoundsByWindowId: Map<String, Map<String, Rect>>
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.bibleTtsLongPressMenuWindowId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.bibleTtsLongPressAnchorButtonId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.nightModeFollowMenuWindowId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.nightModeFollowMenuAnchorButtonId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.profileDeviceSettingsMenuWindowId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.profileDeviceSettingsMenuAnchorButtonId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.profileDeviceSettingsMenuExpanded: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Map<String, Boolean>>.notesEditingEnabledByWindowId: Map<String, Boolean>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<String>>.autoSelectLanguages: List<String>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.installedBibleModules: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.installedCommentaryModules: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.installedDictionaryModules: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.installedLexiconModules: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<Set<String>>.strongLexiconAbbreviations: Set<String>
    get() = value
    set(value) { this.value = value }

private val State<BibleSessionState>.bibleSessionState: BibleSessionState
    get() = value

private var MutableState<Boolean>.heldForSeparatorsA: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.heldForSeparatorsB: Boolean
    get() = value
    set(value) { this.value = value }

private val State<(Boolean) -> Unit>.latestOnHeldChange: (Boolean) -> Unit
    get() = value

private var MutableState<Boolean>.arranging: Boolean
    get() = value
    set(value) { this.value = value }

// Reports the arrangement normalized for the menu source.
internal fun updateArrangement(
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    nextArrangement: MainMenuArrangement,
) {
    onMainMenuArrangementChanged(WorkspaceMainMenuArrangements.normalizedForMenuSource(nextArrangement))
}

internal fun performAction(
    menuActions: WorkspaceMenuActionHandlers,
    currentBibleReference: BibleReference?,
    item: WorkspaceMenuItemDefinition,
) {
    menuActions.perform(item, currentBibleReference)
}

internal fun performLongAction(
    menuActions: WorkspaceMenuActionHandlers,
    currentBibleReference: BibleReference?,
    item: WorkspaceMenuItemDefinition,
) {
    menuActions.performLong(item, currentBibleReference)
}

private var MutableFloatState.rowHeightPx: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableState<Boolean>.followSystemMenuExpanded: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * The freeform move/resize chrome of one window. It is active only for the window in move/resize
 * mode while windows are arranged freely and the workspace is not maximized; moves are reported
 * as workspace events, and every gesture step counts as move/resize activity.
 */
@Composable
internal fun freeformMoveResizeChrome(
    windowId: String,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    moveResizeWindowId: String?,
    hostSize: IntSize,
    onEvent: (WorkspaceUiEvent) -> Unit,
    onToggleMoveResizeMode: (String?) -> Unit,
    onBumpMoveResizeActivity: () -> Unit,
): FreeformMoveResizeChrome {
    // Move and resize are offered only in free arrangement while no window is maximized. Example:
    // a maximized workspace gives isActive false and a null toggle callback for every window.
    val available = freeArrangement && !isWorkspaceMaximized
    // Each move step bumps activity and sends WindowMoved with the hostSize captured here, so the
    // receiver can convert the pixel delta into fractions; start and end only bump activity.
    return FreeformMoveResizeChrome(
        isActive = available && moveResizeWindowId == windowId,
        onToggleMoveResizeMode = if (available) {
            { onToggleMoveResizeMode(windowId) }
        } else {
            null
        },
        move = FreeformWindowMoveCallbacks(
            onMoveStart = onBumpMoveResizeActivity,
            onMove = { dragAmount ->
                onBumpMoveResizeActivity()
                onEvent(WorkspaceUiEvent.WindowMoved(windowId = windowId, dragAmount = dragAmount, hostSize = hostSize))
            },
            onMoveEnd = onBumpMoveResizeActivity,
        ),
    )
}

// Resolves no label for any key.
private fun noValueLabel(key: String): String? = null

private fun windowTopEdge(window: WorkspaceWindow): Comparable<*> = window.bounds.yFraction

private fun windowLeftEdge(window: WorkspaceWindow): Comparable<*> = window.bounds.xFraction

/**
 * Status chips of the workspace bar. The indexing chip is always composed with the current
 * progress and cancels through the coordinator; the cloud sync chip appears only while its error
 * is visible.
 */
@Composable
internal fun RowScope.WorkspaceStatusChips(
    indexingCoordinator: DictionaryLookupIndexingCoordinator,
    cloudSyncErrorIndicator: CloudSyncErrorIndicator,
    onEvent: (WorkspaceUiEvent) -> Unit,
    indexingProgress: State<DictionaryLookupIndexingProgress>,
    cloudSyncErrorVisible: State<Boolean>,
) {
    // The cancel reference is remembered per coordinator, so the chip receives the same lambda
    // across recompositions.
    DictionariesIndexingChip(
        indexingProgress.value,
        remember(indexingCoordinator) { indexingCoordinator::cancel },
    )
    if (cloudSyncErrorVisible.value) {
        // Clicking the chip dismisses the error indicator first, then opens cloud sync; the lambda
        // is remembered per indicator and onEvent.
        CloudSyncErrorChip(
            remember(cloudSyncErrorIndicator, onEvent) {
                {
                    cloudSyncErrorIndicator.dismiss()
                    onEvent(WorkspaceUiEvent.OpenCloudSync)
                }
            },
        )
    }
}

/**
 * Pushes an overlay through a workspace event; the JvmName on the other overload keeps both
 * functions apart on the JVM.
 */
private fun pushWorkspaceOverlay(onEvent: (WorkspaceUiEvent) -> Unit, overlay: WorkspaceOverlay) {
    onEvent(WorkspaceUiEvent.PushOverlay(overlay))
}

/**
 * Focuses the verse's window and opens its annotations in the active annotation collection.
 */
private fun openAnnotationsForVerse(
    onEvent: (WorkspaceUiEvent) -> Unit,
    state: WorkspaceScreenState,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    request: AnnotationsForVerseRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(request.windowId))
    // A blank active collection is sent as main.
    val collectionId = state.activeAnnotationCollection.ifBlank { "main" }
    pushOverlay(WorkspaceOverlay.AnnotationsForVerse(request.copy(collectionId = collectionId)))
}

/**
 * Creates an annotation for a Bible selection. The window is focused and the request gets the
 * active collection, main when blank. A forced editor request opens the editor overlay; any other
 * goes to the suspending overload in the given scope along with the reload request id state.
 */
private fun handleAnnotationBibleCreate(
    onEvent: (WorkspaceUiEvent) -> Unit,
    state: WorkspaceScreenState,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    profilePrefs: ProfilePrefs,
    annotationsContentReloadRequestId: MutableState<Long>,
    request: AnnotationBibleCreateRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(request.windowId))
    val collectionId = state.activeAnnotationCollection.ifBlank { "main" }
    val fullRequest = request.copy(collectionId = collectionId)
    // forceEditor skips the direct path and always shows the editor overlay.
    if (request.forceEditor) {
        pushOverlay(WorkspaceOverlay.AnnotationBibleEditor(fullRequest))
    } else {
        // The launched work runs in the caller's scope and can outlive this call.
        scope.launch {
            handleAnnotationBibleCreate(
                dependencies,
                collectionId,
                profilePrefs,
                fullRequest,
                pushOverlay,
                annotationsContentReloadRequestId,
            )
        }
    }
}

/**
 * Toggles move/resize mode: the window already in the mode leaves it, and any other window takes
 * it over and records activity. Only one window id is stored, so switching to one window ends the
 * mode for the previous one.
 */
private fun toggleMoveResizeWindow(
    bumpMoveResizeActivity: () -> Unit,
    moveResizeWindowId: MutableState<String?>,
    windowId: String,
) {
    if (moveResizeWindowId.value == windowId) {
        moveResizeWindowId.value = null
    } else {
        moveResizeWindowId.value = windowId
        bumpMoveResizeActivity()
    }
}

/**
 * Focuses the window and starts creating a memorize passage in the profile's active collection,
 * main when blank; the work runs in the given scope.
 */
private fun handleMemorizeBibleCreate(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    memorizePassageAlreadyExistsMessage: String,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    memorizeToastMessage: MutableState<String?>,
    request: MemorizeBibleCreateRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(request.windowId))
    // The preferred collection falls back to main when the profile's active one is blank.
    val preferredCollectionId = profilePrefs.memorize.activeCollectionId.ifBlank { "main" }
    scope.launch {
        handleMemorizeBibleCreate(
            dependencies,
            preferredCollectionId,
            request,
            onEvent,
            profilePrefs,
            memorizePassageAlreadyExistsMessage,
            pushOverlay,
            memorizeToastMessage,
        )
    }
}

/**
 * Marks the drawer as a UI overlay while it is open. onOverlayHidden is registered only in the
 * open branch, so each hidden call pairs with a shown call from the same effect run.
 */
private fun DisposableEffectScope.trackDrawerOverlay(
    drawerState: DrawerState,
    workspaceUiOverlayTracker: UiOverlayTracker,
): DisposableEffectResult {
    return if (drawerState.isOpen) {
        workspaceUiOverlayTracker.onOverlayShown()
        onDispose { workspaceUiOverlayTracker.onOverlayHidden() }
    } else {
        onDispose { }
    }
}

/**
 * Hands leaveApp to the exit confirmation, which decides whether and when to call it.
 */
internal fun requestSystemExit(systemExitConfirmation: SystemExitConfirmation, leaveApp: () -> Unit) {
    systemExitConfirmation.request(leaveApp)
}

/**
 * Runs action only after the drawer has finished closing; if the coroutine is cancelled during the
 * close, action never runs.
 */
internal fun closeDrawerThen(scope: CoroutineScope, drawerState: DrawerState, action: () -> Unit) {
    scope.launch {
        drawerState.close()
        action()
    }
}

// The active window's id if it shows a Bible, otherwise the first shown Bible window's id.
internal fun activeBibleWindowIdOr(
    windows: List<WorkspaceWindow>,
    firstShownBibleWindowId: String?,
    activeWindowId: String?,
): String? {
    // Example: with a notes window active the result is firstShownBibleWindowId, and with Bible
    // window b2 active it is b2. An active id absent from the list also falls back.
    return windows.firstOrNull { it.id == activeWindowId }
        ?.takeIf { it.content is WorkspaceWindowContent.Bible }
        ?.id
        ?: firstShownBibleWindowId
}

/**
 * Closes the drawer first and sends the chosen orientation lock only afterwards.
 */
internal fun selectScreenOrientationLock(
    closeDrawerThen: (() -> Unit) -> Unit,
    onEvent: (WorkspaceUiEvent) -> Unit,
    lock: ScreenOrientationLock,
) {
    closeDrawerThen {
        onEvent(WorkspaceUiEvent.ScreenOrientationLockSelected(lock))
    }
}

/**
 * Flips the tip-on-long-touch setting; turning it on also shows the explanation as a toast,
 * turning it off shows nothing.
 */
internal fun toggleTipOnLongTouch(
    tipOnLongTouch: Boolean,
    onEvent: (WorkspaceUiEvent) -> Unit,
    tipOnLongTouchExplanation: String,
    tipOnLongTouchToastMessage: MutableState<String?>,
) {
    val next = !tipOnLongTouch
    onEvent(WorkspaceUiEvent.TipOnLongTouchChanged(next))
    if (next) {
        tipOnLongTouchToastMessage.value = tipOnLongTouchExplanation
    }
}

/**
 * Forwards the follow-system choice together with whether the system is currently dark.
 */
internal fun changeFollowSystemDarkMode(
    onEvent: (WorkspaceUiEvent) -> Unit,
    systemIsNight: Boolean,
    follow: Boolean,
) {
    onEvent(WorkspaceUiEvent.FollowSystemDarkModeChanged(follow, systemIsNight))
}

/**
 * After the drawer closes, PUSH sends PushActiveProfileDeviceSettings and ADOPT sends
 * AdoptActiveProfileDeviceSettings.
 */
internal fun runProfileDeviceSettingsAction(
    closeDrawerThen: (() -> Unit) -> Unit,
    onEvent: (WorkspaceUiEvent) -> Unit,
    action: ProfileDeviceSettingsAction,
) {
    closeDrawerThen {
        val event = when (action) {
            ProfileDeviceSettingsAction.PUSH -> WorkspaceUiEvent.PushActiveProfileDeviceSettings
            ProfileDeviceSettingsAction.ADOPT -> WorkspaceUiEvent.AdoptActiveProfileDeviceSettings
        }
        onEvent(event)
    }
}

/**
 * Opens subheadings for the active window's module and current book; if the active window is
 * missing or not a Bible window, nothing opens.
 */
internal fun openSubheadings(
    windows: List<WorkspaceWindow>,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    activeWindowId: String?,
) {
    val window = windows.firstOrNull { it.id == activeWindowId }
    val bible = window?.content as? WorkspaceWindowContent.Bible
    if (window != null && bible != null) {
        pushOverlay(
            WorkspaceOverlay.Subheadings(
                SubheadingsRequest(
                    window.id,
                    bible.moduleAbbreviation,
                    bible.currentBibleReference().bookNumber,
                ),
            ),
        )
    }
}

internal fun presentBookNumbers(
    presentBookNumbersByModule: Map<String, List<Int>>,
    abbreviation: String,
): List<Int> {
    // A module with no entry yields an empty list rather than null.
    return presentBookNumbersByModule[abbreviation] ?: emptyList()
}

// Keys join the module abbreviation and the book number with a NUL character.
internal fun maxChapterNumber(
    maxChapterNumberByModuleBook: Map<String, Int>,
    abbreviation: String,
    bookNumber: Int,
): Int? {
    // Example: module ABC and book 40 give the key ABC, a NUL character, then 40. A missing key
    // gives null.
    return maxChapterNumberByModuleBook["$abbreviation\u0000$bookNumber"]
}

private fun forwardOverlay(pushOverlay: (WorkspaceOverlay) -> Unit, overlay: WorkspaceOverlay) {
    pushOverlay(overlay)
}

private fun onWindowClose(onEvent: (WorkspaceUiEvent) -> Unit, windowId: String) {
    onEvent(WorkspaceUiEvent.WindowClose(windowId))
}

private fun onActivateBibleWindow(onEvent: (WorkspaceUiEvent) -> Unit, windowId: String) {
    onEvent(WorkspaceUiEvent.ActivateBibleWindow(windowId))
}

private fun onSynchronizeBibleWindowsChanged(onEvent: (WorkspaceUiEvent) -> Unit, synchronize: Boolean) {
    onEvent(WorkspaceUiEvent.SynchronizeBibleWindowsChanged(synchronize))
}

private fun onProfilePrefsChanged(onEvent: (WorkspaceUiEvent) -> Unit, content: ProfilePrefs) {
    onEvent(WorkspaceUiEvent.ProfilePrefsChanged(content))
}

private fun onNavigateHistoryBack(onEvent: (WorkspaceUiEvent) -> Unit, windowId: String) {
    onEvent(WorkspaceUiEvent.NavigateHistoryBack(windowId))
}

private fun onNavigateHistoryForward(onEvent: (WorkspaceUiEvent) -> Unit, windowId: String) {
    onEvent(WorkspaceUiEvent.NavigateHistoryForward(windowId))
}

private fun onBiblePositionSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
    reference: BibleReference,
) {
    onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId, reference))
}

/**
 * Opens the navigation history popup for a window, passing the item texts and an anchor button id.
 */
private fun onOpenNavigationHistory(
    onEvent: (WorkspaceUiEvent) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    inlineControlButtonIdsByWindowId: MutableState<Map<String, List<String>>>,
    windowId: String,
) {
    val inlineIds = inlineControlButtonIdsByWindowId.value[windowId] ?: emptyList()
    // Anchor the menu to the history button when it is shown inline, otherwise to the overflow toggle.
    val anchorButtonId = if (inlineIds.contains("navigation_history")) "navigation_history" else "__overflow_toggle__"
    // The popup later looks up the anchor's bounds by this id in the control button bounds map.
    onEvent(
        WorkspaceUiEvent.OpenNavigationHistory(
            windowId,
            navigationHistoryClearItemText,
            navigationHistoryCopyItemText,
            navigationHistoryLastStrongUsageItemText,
            navigationHistoryLastCrossReferencesItemText,
            anchorButtonId,
        ),
    )
}

/**
 * Installs the handler for hardware key chords while the effect is active. The lambda reads the
 * State values at each chord, so new shortcuts, speaking state or handler apply without
 * reinstalling. A chord the key focus does not allow returns false; otherwise dispatch's result is
 * returned.
 */
internal fun DisposableEffectScope.bindHardwareKeyChords(
    workspaceKeyFocus: WorkspaceKeyFocus,
    latestActionShortcuts: State<Map<FrequentAction, List<String>>>,
    latestTtsSpeaking: State<Boolean>,
    latestFrequentActionHandler: State<WorkspaceFrequentActionHandler>,
): DisposableEffectResult {
    FrequentActionHardwareKeyBridge.setOnChord { chord ->
        if (!workspaceKeyFocus.allowsChord(chord)) {
            return@setOnChord false
        }
        FrequentActionDispatcher.dispatch(
            chord,
            latestActionShortcuts.value,
            latestTtsSpeaking.value,
            latestFrequentActionHandler.value,
        )
    }
    // On dispose the bridge callback is set to null.
    return onDispose {
        FrequentActionHardwareKeyBridge.setOnChord(null)
    }
}

/**
 * Hosts the drawer with values from the screen: whether it is open and the active profile's path.
 * Its callbacks write the arranging flag into drawerMenuArranging and send arrangement changes as
 * MainMenuArrangementChanged events.
 */
@Composable
internal fun DrawerMenuContent(
    drawerState: DrawerState,
    dependencies: WorkspaceScreenDependencies,
    deviceAppState: DeviceAppState?,
    appearanceMode: AppearanceMode,
    systemIsNight: Boolean,
    screenOrientationLock: ScreenOrientationLock,
    tipOnLongTouch: Boolean,
    mainMenuArrangement: MainMenuArrangement,
    menuCurrentBibleReference: BibleReference?,
    menuActions: WorkspaceMenuActionHandlers,
    onEvent: (WorkspaceUiEvent) -> Unit,
    drawerMenuArranging: MutableState<Boolean>,
) {
    WorkspaceDrawer(
        drawerOpen = drawerState.isOpen,
        onArrangingChanged = remember { { active: Boolean -> drawerMenuArranging.value = active } },
        appVersion = dependencies.appVersion,
        appearanceMode = appearanceMode,
        systemInDarkTheme = systemIsNight,
        screenOrientationLock = screenOrientationLock,
        tipOnLongTouch = tipOnLongTouch,
        mainMenuArrangement = mainMenuArrangement,
        currentBibleReference = menuCurrentBibleReference,
        currentProfilePath = deviceAppState?.activeProfilePath,
        menuActions = menuActions,
        onMainMenuArrangementChanged = remember(onEvent) {
            { arrangement: MainMenuArrangement ->
                onEvent(WorkspaceUiEvent.MainMenuArrangementChanged(arrangement))
            }
        },
    )
}

/**
 * Reports one freeform resize step: focus the window, record activity, then send WindowResized
 * with the pixel delta, the current host size and the anchors' fromLeft and fromTop flags.
 */
internal fun onFreeformWindowResize(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    bumpMoveResizeActivity: () -> Unit,
    hostSize: MutableState<IntSize>,
    dragAmount: Offset,
    anchors: FreeformResizeAnchors,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    bumpMoveResizeActivity()
    onEvent(
        WorkspaceUiEvent.WindowResized(
            window.id,
            dragAmount,
            hostSize.value,
            anchors.fromLeft,
            anchors.fromTop,
        ),
    )
}

private fun DisposableEffectScope.trackAnnotationsLaidOut(
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    window: WorkspaceWindow,
    annotationsContentReloadRequestId: MutableState<Long>,
): DisposableEffectResult {
    // getOrPut keeps an existing value, so only the first reload id seen for the window is stored;
    // dispose removes the window's entry.
    annotationsLaidOutByWindow.getOrPut(window.id) { annotationsContentReloadRequestId.value }
    return onDispose {
        annotationsLaidOutByWindow.remove(window.id)
    }
}

// Converts a reference in the current versification to the module's native one.
private fun toModuleNativeReference(
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
    reference: BibleReference,
): BibleReference {
    // content must be Bible content; any other kind throws ClassCastException at the cast. Book,
    // chapter, verse and segment come from the module's native versification.
    val brn = dependencies.versificationCoordinator.toNativeForModule(
        reference,
        (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
    )
    // The scroll percentage is taken from the input, and a null module in the result falls back to
    // the window's module.
    return BibleReference(
        brn.bookNumber,
        brn.chapterNumber,
        brn.verseNumber,
        reference.scrollPercentage,
        brn.moduleAbbreviation ?: content.moduleAbbreviation,
        brn.segmentNumber,
    )
}

// Converts a module-native reference back to the current versification.
private fun toCurrentReference(
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
    reference: BibleReference,
): BibleReference {
    // A null verse is converted as verse 1, and the scroll percentage is passed separately from
    // the reference.
    return dependencies.versificationCoordinator.toCurrentForModule(
        BibleReferenceNative(
            reference.bookNumber,
            reference.chapterNumber,
            reference.verseNumber ?: 1,
            reference.segmentNumber,
            moduleAbbreviation = (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
        ),
        reference.scrollPercentage,
    )
}

/**
 * Maps a driver window's native reference onto the follower module's versification, keeping the
 * driver's scroll percentage; a null verse is treated as 1, and a null module in the result
 * becomes the follower module.
 */
private fun alignToFollowerModule(
    dependencies: WorkspaceScreenDependencies,
    driverModule: String,
    followerModule: String,
    driverNative: BibleReference,
): BibleReference {
    val aligned = dependencies.versificationCoordinator.alignNativeToModule(
        driverModule,
        followerModule,
        BibleReferenceNative(
            driverNative.bookNumber,
            driverNative.chapterNumber,
            driverNative.verseNumber ?: 1,
            driverNative.segmentNumber,
            moduleAbbreviation = driverModule,
        ),
    )
    return BibleReference(
        aligned.bookNumber,
        aligned.chapterNumber,
        aligned.verseNumber,
        driverNative.scrollPercentage,
        aligned.moduleAbbreviation ?: followerModule,
        aligned.segmentNumber,
    )
}

/**
 * Chapter count of a book in the window's module; content must be Bible content.
 */
private fun maxChapterNumberInModule(
    maxChapterNumberForBook: (String, Int) -> Int?,
    content: WorkspaceWindowContent,
    bookNumber: Int,
): Int? {
    return maxChapterNumberForBook((content as WorkspaceWindowContent.Bible).moduleAbbreviation, bookNumber)
}

private fun onBibleCurrentReferenceChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    currentReference: BibleReference?,
) {
    onEvent(WorkspaceUiEvent.BibleCurrentReferenceChanged(window.id, currentReference, true))
}

private fun onBibleScrollCommitted(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    currentReference: BibleReference?,
    controlPanelHiddenFraction: Float,
) {
    onEvent(WorkspaceUiEvent.BibleScrollCommitted(window.id, currentReference, controlPanelHiddenFraction))
}

/**
 * Commentary scroll activity is not reported while the startup splash is shown.
 */
private fun onBibleCommentaryScrollActivity(
    showStartupSplash: Boolean,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference,
) {
    if (!showStartupSplash) {
        onEvent(WorkspaceUiEvent.BibleCommentaryScrollActivity(window.id, reference))
    }
}

/**
 * Focus comes first, so the module change applies to the window that is now active.
 */
private fun onBibleModuleSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    moduleAbbreviation: String
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    onEvent(WorkspaceUiEvent.BibleModuleSelected(window.id, moduleAbbreviation))
}

private fun onBiblePositionSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference
) {
    onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = window.id, reference = reference))
}

/**
 * Opens navigation history from a control button click, anchored to the inline history button when
 * shown or to the overflow toggle otherwise.
 */
private fun openNavigationHistoryFromMenu(
    window: WorkspaceWindow,
    onEvent: (WorkspaceUiEvent) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    inlineControlButtonIdsState: MutableState<Map<String, List<String>>>
) {
    // Anchor to the inline button when it is shown, otherwise to the overflow toggle.
    val anchorButtonId = if ("navigation_history" in (inlineControlButtonIdsState.inlineControlButtonIdsByWindowId[window.id] ?: emptyList())) {
        "navigation_history"
    } else {
        "__overflow_toggle__"
    }
    onEvent(
        WorkspaceUiEvent.OpenNavigationHistory(
            windowId = window.id,
            clearItemText = navigationHistoryClearItemText,
            copyItemText = navigationHistoryCopyItemText,
            lastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
            lastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
            anchorButtonId = anchorButtonId
        )
    )
}

/**
 * Starts action mode in the chosen submode on the window's view model.
 */
private fun onBibleSubmodeSelected(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    submode: BibleActionModeSubmode
) {
    val bibleVm = dependencies.bibleWindow.viewModelForWindow(window.id)
    bibleVm.onEvent(BibleWindowUiEvent.StartActionModeInSubmode(submode))
}

/**
 * Handles a click on any Bible window control button. The window is focused; ids carrying a main
 * menu item run that item's action; word_lookup_action opens the word lookup menu; every other id
 * goes to performBibleWindowControlButtonAction with this window's handlers.
 */
private fun onBibleWindowMenuButton(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    scope: CoroutineScope,
    content: WorkspaceWindowContent,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference?,
    inlineControlButtonIdsState: MutableState<Map<String, List<String>>>,
    wordLookupMenuWindowIdState: MutableState<String?>,
    wordLookupMenuAnchorButtonIdState: MutableState<String?>,
    wordLookupMenuOpenState: MutableState<Boolean>,
    dependencies: WorkspaceScreenDependencies,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    buttonId: String
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    // A non-null result means the button stands for a main menu item placed among the window's
    // buttons.
    when (val mainMenuItemId = mainMenuItemIdFromOverflowButtonId(buttonId)) {
        null -> when (buttonId) {
            "word_lookup_action" -> {
                // The menu anchors to the inline button when it is shown and to the overflow
                // toggle when the button sits in the overflow.
                val inlineIds = inlineControlButtonIdsState.inlineControlButtonIdsByWindowId[window.id] ?: emptyList()
                setWordLookupMenuWindowId(wordLookupMenuWindowIdState, window.id)
                setWordLookupMenuAnchorButtonId(
                    wordLookupMenuAnchorButtonIdState,
                    if ("word_lookup_action" in inlineIds) {
                        "word_lookup_action"
                    } else {
                        "__overflow_toggle__"
                    }
                )
                // Window and anchor are set at once, but the menu opens only after 50 ms, in a
                // coroutine launched in the given scope.
                scope.launch {
                    delay(50)
                    wordLookupMenuOpenState.value = true
                }
            }
            else -> performBibleWindowControlButtonAction(
                buttonId = buttonId,
                content = content as WorkspaceWindowContent.Bible,
                onFindInTextToggled = { toggleBibleWindowFindPanel(dependencies.bibleWindow, window.id) },
                onOpenBibleSearch = {
                    val bibleVm = dependencies.bibleWindow.viewModelForWindow(window.id)
                    val findState = bibleVm.state.value.findInBook
                    val searchQuery = if (findState.open) findState.query.trim() else ""
                    if (findState.open) {
                        // An open find panel is closed and its trimmed query seeds the Bible
                        // search; with a closed panel the search starts empty.
                        bibleVm.onEvent(BibleWindowUiEvent.FindPanelToggled(false))
                    }
                    pushOverlay(WorkspaceOverlay.BibleSearch(searchQuery))
                },
                onSelectPosition = { onBiblePositionSelected(onEvent, window, it) },
                onMaximizeWindow = { onEvent(WorkspaceUiEvent.WindowMaximize(window.id)) },
                onNavigateHistoryBack = { onEvent(WorkspaceUiEvent.NavigateHistoryBack(window.id)) },
                onNavigateHistoryForward = { onEvent(WorkspaceUiEvent.NavigateHistoryForward(window.id)) },
                onOpenNavigationHistory = {
                    openNavigationHistoryFromMenu(
                        window = window,
                        onEvent = onEvent,
                        navigationHistoryClearItemText = navigationHistoryClearItemText,
                        navigationHistoryCopyItemText = navigationHistoryCopyItemText,
                        navigationHistoryLastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
                        navigationHistoryLastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
                        inlineControlButtonIdsState = inlineControlButtonIdsState
                    )
                },
                onShowCurrentSubheading = {
                    dependencies.bibleWindow.viewModelForWindow(window.id)
                        .onEvent(BibleWindowUiEvent.ShowCurrentSubheading)
                },
                onShowModuleIntroduction = {
                    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                    pushOverlay(WorkspaceOverlay.BibleModuleIntroduction(window.id, 0))
                },
                onStartBibleTts = {
                    dependencies.bibleWindow.viewModelForWindow(window.id)
                        .onEvent(BibleWindowUiEvent.StartBibleTtsFromPosition)
                },
                onGoToRandomVerse = { onEvent(WorkspaceUiEvent.GoToRandomVerse(window.id)) },
                onPreviousVerse = { scrollShortcutRegistry.active?.previousVerse() },
                onNextVerse = { scrollShortcutRegistry.active?.nextVerse() },
                onSelectNextBibleModule = {
                    val target = WindowModuleQuickSelection.nextModuleAbbreviation(
                        input = bibleModuleQuickSelectionInput,
                        currentAbbreviation = content.moduleAbbreviation
                    )
                    if (target != null) {
                        // With no next module in the quick selection, the button does nothing.
                        onEvent(WorkspaceUiEvent.BibleModuleSelected(window.id, target))
                    }
                },
                onToggleFavoriteBibleModule = { onEvent(WorkspaceUiEvent.FavoriteBibleModuleToggled(window.id)) },
                onStartActionModeInSubmode = { onBibleSubmodeSelected(dependencies, window, it) },
                presentBookNumbersSorted = presentBookNumbersSorted,
                maxChapterNumberForBook = maxChapterNumberForBook
            )
        }
        else -> platformWorkspaceMenuGroups().itemsById()[mainMenuItemId]?.let { item ->
            menuActions.perform(
                item = item,
                currentBibleReference = menuCurrentBibleReference
            )
        }
    }
}

/**
 * Handles a long press on a Bible window control button. Main menu items get their long action,
 * the night mode and profiles items open row menus, and navigation, random verse, module
 * introduction, favorite module and TTS buttons get their own long actions; other ids do nothing.
 */
private fun onMenuButtonLongClick(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    content: WorkspaceWindowContent,
    scope: CoroutineScope,
    nightModeFollowMenuAnchorButtonIdState: MutableState<String?>,
    nightModeFollowMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonIdState: MutableState<String?>,
    profileDeviceSettingsMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuExpandedState: MutableState<Boolean>,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference?,
    inlineControlButtonIdsState: MutableState<Map<String, List<String>>>,
    bibleTtsLongPressAnchorButtonIdState: MutableState<String?>,
    bibleTtsLongPressMenuWindowIdState: MutableState<String?>,
    buttonId: String
) {
    // Null for ordinary window buttons; otherwise the main menu item id behind the button.
    val mainMenuItemId = mainMenuItemIdFromOverflowButtonId(buttonId)
    when {
        // Night mode opens the follow-system menu at the button only when the platform supports
        // system dark mode; otherwise the item reaches its ordinary long action below.
        mainMenuItemId == "night_mode" &&
            supportsSystemDarkMode() -> {
            onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            nightModeFollowMenuAnchorButtonIdState.value = buttonId
            nightModeFollowMenuWindowIdState.value = window.id
        }

        // Profiles opens the profile device settings menu over the pressed button and expands it.
        mainMenuItemId == "profiles" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            profileDeviceSettingsMenuAnchorButtonIdState.value = buttonId
            profileDeviceSettingsMenuWindowIdState.value = window.id
            profileDeviceSettingsMenuExpandedState.value = true
        }

        // Any other main menu item runs its long action, and only when its definition exists.
        mainMenuItemId != null -> {
            platformWorkspaceMenuGroups().itemsById()[mainMenuItemId]?.let { item ->
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                menuActions.performLong(
                    item = item,
                    currentBibleReference = menuCurrentBibleReference
                )
            }
        }

        else -> when (buttonId) {
            "navigate_back",
            "navigate_forward" -> {
                // Back and forward both open navigation history, anchored to the pressed button.
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onEvent(
                    WorkspaceUiEvent.OpenNavigationHistory(
                        windowId = window.id,
                        clearItemText = navigationHistoryClearItemText,
                        copyItemText = navigationHistoryCopyItemText,
                        lastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
                        lastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
                        anchorButtonId = buttonId
                    )
                )
            }
            "random_verse" -> {
                // Random verse opens its options for this window.
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onEvent(WorkspaceUiEvent.OpenRandomVerseOptions(window.id))
            }
            "module_introduction" -> {
                // A long press opens the module introduction at the current book, while a tap
                // opens it with book number 0.
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(
                    WorkspaceOverlay.BibleModuleIntroduction(
                        windowId = window.id,
                        bookNumber = (content as WorkspaceWindowContent.Bible).currentBibleReference().bookNumber
                    )
                )
            }
            "favorite_bible_module" -> {
                // A long press sends FavoriteBibleModuleAssignmentToggled, while a tap sends
                // FavoriteBibleModuleToggled.
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onEvent(WorkspaceUiEvent.FavoriteBibleModuleAssignmentToggled(window.id))
            }
            "text_to_speech" -> {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                // The TTS menu anchors to the inline TTS button or to the overflow toggle.
                val inlineIds = inlineControlButtonIdsState.value[window.id] ?: emptyList()
                val anchorButtonId = if ("text_to_speech" in inlineIds) {
                    "text_to_speech"
                } else {
                    "__overflow_toggle__"
                }
                // Anchored to the overflow toggle, opening runs in a coroutine launched in the
                // scope instead of inline.
                if (anchorButtonId == "__overflow_toggle__") {
                    scope.launch {
                        openBibleTtsLongPressMenu(
                            anchorButtonId = anchorButtonId,
                            window = window,
                            bibleTtsLongPressAnchorButtonId = bibleTtsLongPressAnchorButtonIdState,
                            bibleTtsLongPressMenuWindowId = bibleTtsLongPressMenuWindowIdState
                        )
                    }
                } else {
                    // Anchored to the inline button, the menu opens right away.
                    openBibleTtsLongPressMenu(
                        anchorButtonId = anchorButtonId,
                        window = window,
                        bibleTtsLongPressAnchorButtonId = bibleTtsLongPressAnchorButtonIdState,
                        bibleTtsLongPressMenuWindowId = bibleTtsLongPressMenuWindowIdState
                    )
                }
            }
        }
    }
}

private fun onControlButtonBoundsChanged(
    window: WorkspaceWindow,
    controlButtonBoundsState: MutableState<Map<String, Map<String, Rect>>>,
    buttonId: String,
    bounds: Rect?
) {
    // Stores or removes one button's bounds for the window through updateButtonBounds.
    controlButtonBoundsState.value = controlButtonBoundsState.value.updateButtonBounds(window.id, buttonId, bounds)
}

private fun onInlineControlButtonIdsChanged(
    window: WorkspaceWindow,
    inlineControlButtonIdsState: MutableState<Map<String, List<String>>>,
    ids: List<String>
) {
    // Replaces the window's list of inline button ids with the latest one.
    inlineControlButtonIdsState.value = inlineControlButtonIdsState.value + (window.id to ids)
}

private fun onBibleSearchOpened(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    initialQuery: String
) {
    // Focuses the window, then opens Bible search with the given query.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.BibleSearch(initialQuery = initialQuery))
}

private fun onFingerSubmodesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    fingerSubmodes: BibleActionModeFingerSubmodes
) {
    onEvent(WorkspaceUiEvent.BibleActionModeFingerSubmodesChanged(fingerSubmodes))
}

private fun onSelectionModePreferencesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    preferences: BibleSelectionModePreferences
) {
    onEvent(WorkspaceUiEvent.BibleSelectionModePreferencesChanged(preferences))
}

private fun onTtsPreferencesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    preferences: TtsProfileContent
) {
    onEvent(WorkspaceUiEvent.TtsPreferencesChanged(preferences))
}

private fun onBiblePositionSelectedWithFlag(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference
) {
    // This variant records the new position in navigation history.
    onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = window.id, reference = reference, recordInHistory = true))
}

private fun onMarkupToolPreferencesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    preferences: BibleMarkupToolPreferences
) {
    onEvent(WorkspaceUiEvent.BibleMarkupToolPreferencesChanged(preferences))
}

private fun onVersesSharingPreferencesChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    preferences: VersesSharingPreferences,
    expandedGroups: List<VersesSharingSettingsGroup>?,
    action: VersesSharingAction
) {
    onEvent(
        WorkspaceUiEvent.VersesSharingPreferencesChanged(
            preferences = preferences,
            expandedGroups = expandedGroups,
            action = action
        )
    )
}

private fun onBibleActionModeButtonsOpened(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    submode: BibleActionModeSubmode
) {
    // Focuses the window, then opens the action mode button configuration for the current submode.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.BibleActionModeButtons(submode))
}

// Event handlers for the bible word dictionary fan-out, dictionary and commentary balloons,
// and the favorite toggles.
@Suppress("LongMethod", "LongParameterList")
private fun bibleWordDictionaryTopicsFanOutHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (BibleWordDictionaryTopicsFanOut) -> Unit = { fanOut ->
    onEvent(
        WorkspaceUiEvent.BibleWordDictionaryTopicsFanOut(
            wordTopic = fanOut.wordTopic,
            strongTopic = fanOut.strongTopic,
            wordTargetModuleAbbreviation = fanOut.wordTargetModuleAbbreviation,
            strongTargetModuleAbbreviation = fanOut.strongTargetModuleAbbreviation,
            wordTopicsByModule = fanOut.wordTopicsByModule,
            strongTopicsByModule = fanOut.strongTopicsByModule,
            wordNeedsCatalogResolve = fanOut.wordNeedsCatalogResolve,
            strongNeedsCatalogResolve = fanOut.strongNeedsCatalogResolve,
            wordCatalogSearchMiss = fanOut.wordCatalogSearchMiss,
            strongCatalogSearchMiss = fanOut.strongCatalogSearchMiss,
            applyWordFace = fanOut.applyWordFace,
            applyStrongFace = fanOut.applyStrongFace,
            ensureTargetFace = fanOut.ensureTargetFace,
            sameModeAsPrimary = fanOut.sameModeAsPrimary,
            activationId = fanOut.activationId,
        ),
    )
}

/**
 * Forwards a word topic patch from a Bible window as a workspace event, field by field.
 */
private fun dictionaryWordTopicPatchedHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (BibleWordDictionaryWordTopicPatch) -> Unit = { patch ->
    onEvent(
        WorkspaceUiEvent.DictionaryWordTopicPatched(
            wordTopic = patch.wordTopic,
            wordTargetModuleAbbreviation = patch.wordTargetModuleAbbreviation,
            wordCatalogSearchMiss = patch.wordCatalogSearchMiss,
            revealDictionaryFace = patch.revealDictionaryFace,
        ),
    )
}

private fun moduleHtmlWordActivatedHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    state: WorkspaceScreenState,
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
): (ModuleHtmlWordActivation, String) -> Unit = { activation, sourceModuleAbbreviation ->
    // An unknown source module falls back to the open dictionary balloon, then to the commentary balloon.
    val resolvedSource =
        sourceModuleAbbreviation.ifBlank {
            // A blank source uses the open dictionary balloon's module; if that is blank too, the
            // commentary balloon's module.
            state.dictionaryArticleBalloonRequest?.moduleAbbreviation.orEmpty()
        }.ifBlank {
            commentaryArticleBalloonRequest?.moduleAbbreviation.orEmpty()
        }
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            activation.word,
            activation.left,
            activation.top,
            activation.width,
            activation.height,
            resolvedSource,
            window.id,
        ),
    )
}

/**
 * Links in the commentary balloon are credited to the balloon's source window when there is one,
 * otherwise to this window.
 */
private fun footnoteBibleHyperlinkFromCommentaryHandler(
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    window: WorkspaceWindow,
    onEvent: (WorkspaceUiEvent) -> Unit,
): (BibleReference) -> Unit = { reference ->
    onEvent(
        WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(
            sourceWindowId = commentaryArticleBalloonRequest?.sourceWindowId ?: window.id,
            reference = reference,
        ),
    )
}

/**
 * The balloon is captured before it is cleared, so its anchor word key and scroll location still
 * reach OpenDictionaryTopic.
 */
private fun commentaryTopicOpenedHandler(
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
): (String) -> Unit = { topic ->
    val balloon = commentaryArticleBalloonRequest
    onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    onEvent(
        WorkspaceUiEvent.OpenDictionaryTopic(
            topic = topic,
            preferredWindowId = window.id,
            anchorWordKey = balloon?.anchorWordKey,
            anchorScrollWordLocation = balloon?.anchorScrollWordLocation,
        ),
    )
}

/**
 * Clears the commentary balloon, then opens commentary search in the balloon's source window and
 * module with the find query.
 */
private fun commentarySearchRequestedHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (CommentaryArticleBalloonRequest, String) -> Unit = { balloonRequest, findQuery ->
    onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    pushOverlay(
        WorkspaceOverlay.CommentarySearch(
            windowId = balloonRequest.sourceWindowId,
            initialQuery = findQuery,
            moduleAbbreviation = balloonRequest.moduleAbbreviation,
        ),
    )
}

/**
 * Clears the balloon, then opens its article in a commentary window.
 */
private fun commentaryOpenArticleHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (CommentaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    onEvent(
        WorkspaceUiEvent.CommentaryOpenArticle(
            moduleAbbreviation = balloonRequest.moduleAbbreviation,
            reference = balloonRequest.reference,
        ),
    )
}

/**
 * Bible links in the dictionary balloon are credited to its source window when a balloon is open,
 * otherwise to this window.
 */
private fun dictionaryFootnoteBibleHyperlinkHandler(
    state: WorkspaceScreenState,
    window: WorkspaceWindow,
    onEvent: (WorkspaceUiEvent) -> Unit,
): (BibleReference) -> Unit = { reference ->
    onEvent(
        WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(
            sourceWindowId = state.dictionaryArticleBalloonRequest?.sourceWindowId ?: window.id,
            reference = reference,
        ),
    )
}

/**
 * Opens a commentary article from the dictionary balloon, either in a commentary balloon over it
 * or in a commentary window. BalloonUsage decides from the profile setting, whether a commentary
 * window is shown and whether a Bible window is maximized.
 */
private fun dictionaryOpenCommentaryHandler(
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    windows: List<WorkspaceWindow>,
    maximizedWindowId: String?,
    content: WorkspaceWindowContent,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
): (String?, BibleReference) -> Unit = { moduleAbbreviation, reference ->
    val dictionaryBalloon = state.dictionaryArticleBalloonRequest
    val openInBalloon =
        BalloonUsage.shouldOpenCommentaryInBalloon(
            openingInBalloonCommentary = profilePrefs.bible.balloon.openingInBalloonCommentary,
            hasCommentaryWindow = windows.hasShownCommentaryWindow(),
            isBibleWindowMaximized = windows.isBibleWindowMaximized(maximizedWindowId),
        )
    if (openInBalloon) {
        // The new balloon keeps the dictionary balloon's anchor and uses the study content scale;
        // content must be Bible content here.
        onEvent(
            WorkspaceUiEvent.ShowCommentaryArticleBalloonOverDictionary(
                CommentaryArticleBalloonRequest(
                    moduleAbbreviation = moduleAbbreviation.orEmpty(),
                    bibleModuleAbbreviation = (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
                    reference = reference,
                    contentScalePercentage = state.studyContentScalePercentage,
                    sourceWindowId = window.id,
                    anchorWordKey = dictionaryBalloon?.anchorWordKey,
                    anchorScrollWordLocation = dictionaryBalloon?.anchorScrollWordLocation,
                ),
            ),
        )
    } else {
        // Opening in a window first clears the dictionary balloon.
        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
        onEvent(
            WorkspaceUiEvent.CommentaryOpenArticle(
                moduleAbbreviation = moduleAbbreviation.orEmpty(),
                reference = reference,
            ),
        )
    }
}

/**
 * With a link anchor the topic opens through a workspace event carrying the balloon's module and
 * kind, dictionary when no balloon is open; without one, the window's view model looks it up from
 * the hyperlink at the balloon's anchor.
 */
private fun dictionaryTopicOpenHandler(
    state: WorkspaceScreenState,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
): (String, ModuleHtmlWordActivation?) -> Unit = { topic, linkAnchor ->
    val balloon = state.dictionaryArticleBalloonRequest
    if (linkAnchor != null) {
        onEvent(
            WorkspaceUiEvent.OpenDictionaryTopic(
                topic = topic,
                preferredWindowId = window.id,
                linkAnchor = linkAnchor,
                balloonModuleAbbreviation = balloon?.moduleAbbreviation.orEmpty(),
                balloonModuleWindowKind = balloon?.moduleWindowKind ?: DictionaryWindowKind.DICTIONARY,
            ),
        )
    } else {
        dependencies.bibleWindow.viewModelForWindow(window.id).onEvent(
            BibleWindowUiEvent.LookupDictionaryTopicFromHyperlink(
                topic = topic,
                anchorWordKey = balloon?.anchorWordKey,
                anchorScrollWordLocation = balloon?.anchorScrollWordLocation,
                balloonModuleAbbreviation = balloon?.moduleAbbreviation.orEmpty(),
                balloonWindowKind = balloon?.moduleWindowKind ?: DictionaryWindowKind.DICTIONARY,
            ),
        )
    }
}

private fun restoreDictionaryArticleBalloonHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (DictionaryArticleBalloonRequest) -> Unit = { previous ->
    onEvent(WorkspaceUiEvent.RestoreDictionaryArticleBalloon(previous))
}

private fun strongNumberUsageHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (String) -> Unit = { topic ->
    onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
    pushOverlay(WorkspaceOverlay.StrongNumberUsage(topic = topic))
}

private fun dictionaryTopicLookupOverlayHandler(
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (DictionaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    pushOverlay(
        WorkspaceOverlay.DictionaryTopicLookup(
            windowId = balloonRequest.sourceWindowId,
            initialQuery = balloonRequest.topic,
        ),
    )
}

private fun dictionarySearchOverlayHandler(
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (DictionaryArticleBalloonRequest, String) -> Unit = { balloonRequest, findQuery ->
    pushOverlay(
        WorkspaceOverlay.DictionarySearch(
            windowId = balloonRequest.sourceWindowId,
            initialQuery = findQuery,
        ),
    )
}

private fun switchDictionaryBalloonToWindowHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (DictionaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    onEvent(WorkspaceUiEvent.SwitchDictionaryArticleBalloonToWindow(balloonRequest))
}

private fun dictionaryBalloonModuleSelectedHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (DictionaryWindowKind, String) -> Unit = { windowKind, abbreviation ->
    onEvent(WorkspaceUiEvent.DictionaryBalloonModuleSelected(windowKind, abbreviation))
}

private fun setPreferredDictionaryHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (DictionaryWindowKind, String) -> Unit = { windowKind, abbreviation ->
    onEvent(
        WorkspaceUiEvent.SetPreferredDictionary(
            windowKind = windowKind,
            moduleAbbreviation = abbreviation,
        ),
    )
}

private fun dictionaryBalloonFaceHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
): (DictionaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    if (balloonRequest.moduleWindowKind == DictionaryWindowKind.LEXICON) {
        // Lexicon lookups wait for word forms before switching face, so the event leaves the
        // balloon in place; the owning Bible window reveals the dictionary face once its word
        // forms are in.
        onEvent(WorkspaceUiEvent.AwaitWordFormsThenSwitchDictionaryBalloonFace)
        // A blank source window id falls back to this window.
        dependencies.bibleWindow.viewModelForWindow(balloonRequest.sourceWindowId.ifBlank { window.id })
            .onEvent(BibleWindowUiEvent.AwaitWordFormsLookup)
    } else {
        // Other kinds clear the balloon, then ask the source Bible window to switch its lookup
        // face.
        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
        val bibleWindowId = balloonRequest.sourceWindowId.ifBlank { window.id }
        dependencies.bibleWindow.viewModelForWindow(bibleWindowId).onEvent(
            BibleWindowUiEvent.SwitchDictionaryLookupFace(balloonRequest.moduleWindowKind),
        )
    }
}

/**
 * The favorite key uses the balloon's show mode: a hyperlink means CURRENT_VERSE, otherwise
 * ALL_COVERING_CURRENT_VERSE. commentaryFavoriteToggleHandler builds the same key, so the star
 * matches what a toggle changes.
 */
private fun isCommentaryFavorite(
    favoriteCommentaries: State<FavoriteItemsState<FavoriteCommentaryKey>>,
    balloonRequest: CommentaryArticleBalloonRequest,
): Boolean =
    favoriteCommentaries.value.isFavorite(
        moduleAbbreviation = balloonRequest.moduleAbbreviation,
        key =
            FavoriteCommentaryKey.of(
                reference = balloonRequest.reference,
                showMode =
                    if (balloonRequest.hyperlink != null) {
                        CommentaryShowMode.CURRENT_VERSE
                    } else {
                        CommentaryShowMode.ALL_COVERING_CURRENT_VERSE
                    },
            ),
    )

/**
 * Toggles the balloon's commentary favorite in the scope, with the key built as
 * isCommentaryFavorite builds it.
 */
private fun commentaryFavoriteToggleHandler(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
): (CommentaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    val showMode =
        if (balloonRequest.hyperlink != null) {
            CommentaryShowMode.CURRENT_VERSE
        } else {
            CommentaryShowMode.ALL_COVERING_CURRENT_VERSE
        }
    val key = FavoriteCommentaryKey.of(reference = balloonRequest.reference, showMode = showMode)
    scope.launch {
        dependencies.favoriteItemsSession.toggleCommentary(balloonRequest.moduleAbbreviation, key)
    }
}

/**
 * A dictionary topic counts as favorite when both module and topic match.
 */
private fun isDictionaryTopicFavorite(
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    balloonRequest: DictionaryArticleBalloonRequest,
): Boolean =
    favoriteDictionaryTopics.value.isFavorite(
        moduleAbbreviation = balloonRequest.moduleAbbreviation,
        key = balloonRequest.topic,
    )

/**
 * Blank topics are ignored; others are toggled in the scope.
 */
private fun dictionaryTopicFavoriteToggleHandler(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
): (DictionaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    if (!balloonRequest.topic.isBlank()) {
        scope.launch {
            toggleBalloonDictionaryTopic(dependencies, balloonRequest)
        }
    }
}

/**
 * Focuses the window, then opens the verses comparison.
 */
private fun versesInDifferentModulesHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (VersesInDifferentModulesRequest) -> Unit = { request ->
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.VersesInDifferentModules(request = request))
}

/**
 * Focuses the window, then opens cross references for the verse.
 */
private fun crossReferencesForVerseHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (CrossReferencesForVerseRequest) -> Unit = { request ->
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.CrossReferencesForVerse(request = request))
}

/**
 * Language display name in the display language, with a label for blank codes.
 */
private fun languageDisplayName(
    code: String,
    bibleTtsDisplayLanguage: String,
    bibleTtsUnspecifiedLanguage: String,
): String =
    languageCodeDisplayName(
        languageCode = code,
        displayLanguageCode = bibleTtsDisplayLanguage,
        provider = null,
        blankLabel = bibleTtsUnspecifiedLanguage,
    )

private fun selectTtsEngine(
    bibleTtsViewModel: BibleWindowViewModel,
    engineId: String,
) {
    bibleTtsViewModel.onEvent(BibleWindowUiEvent.SelectTtsEngine(engineId))
}

private fun selectTtsVoice(
    bibleTtsViewModel: BibleWindowViewModel,
    voiceId: String,
) {
    bibleTtsViewModel.onEvent(BibleWindowUiEvent.SelectTtsVoice(voiceId))
}

/**
 * Shows the navigation history popup for a window. A click on item 1 copies the history when the
 * popup offers a copy item; any other click is reported with its index.
 */
@Composable
private fun NavigationHistoryPopup(
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (String) -> String?,
    activeWindow: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
) {
    // The dismiss lambda is remembered per onEvent.
    val onDismissRequest = remember(onEvent) {
        { onEvent(WorkspaceUiEvent.CloseNavigationHistory) }
    }
    // Remembered on every value the lambda reads, so no stale window or copy flag is used.
    val onItemClick = remember(
        navigationHistoryPopupHasCopyItem,
        formatNavigationHistoryForCopy,
        activeWindow,
        dependencies,
        onEvent,
    ) {
        { clickedIndex: Int ->
            // Item 1 is the "copy" entry when the popup offers one.
            if (clickedIndex == 1 && navigationHistoryPopupHasCopyItem) {
                // Text is copied only when formatting returns text; the popup closes either way.
                formatNavigationHistoryForCopy(activeWindow.id)?.let { text ->
                    dependencies.clipboard.copyText(text)
                }
                onEvent(WorkspaceUiEvent.CloseNavigationHistory)
            } else {
                // The workspace acts on the index, including the leading action items.
                onEvent(WorkspaceUiEvent.NavigationHistoryPopupItemSelected(windowId = activeWindow.id, index = clickedIndex))
            }
        }
    }

    WorkspaceNavigationHistoryMenu(
        items = navigationHistoryPopupItems,
        highlightIndex = navigationHistoryPopupHighlightIndex,
        onDismissRequest = onDismissRequest,
        onItemClick = onItemClick,
    )
}

/**
 * Rounds the bounds' top left corner to whole pixels; the density receiver is not used.
 */
private fun Density.popupOffset(bounds: Rect) =
    IntOffset(
        x = bounds.left.roundToInt(),
        y = bounds.top.roundToInt(),
    )

/**
 * Menu for choosing the word lookup action. A choice writes the hyperlink action into a copy of
 * the profile prefs and sends it; dismissing clears the open flag, window id and anchor together.
 */
@Composable
private fun WordLookupMenu(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceUiEvent) -> Unit,
    wordLookupMenuOpen: MutableState<Boolean>,
    wordLookupMenuWindowId: MutableState<String?>,
    wordLookupMenuAnchorButtonId: MutableState<String?>,
) {
    // Remembered per onEvent and prefs, so each copy starts from the prefs of the current
    // composition.
    val onActionSelected =
        remember(onEvent, profilePrefs) {
            { action: BibleWordAction ->
                onEvent(
                    WorkspaceUiEvent.ProfilePrefsChanged(
                        profilePrefs.copy(
                            bible = profilePrefs.bible.copy(
                                interaction = profilePrefs.bible.interaction.copy(
                                    bibleWordActions = profilePrefs.bible.interaction.bibleWordActions.copy(
                                        hyperlink = action,
                                    ),
                                ),
                            ),
                        ),
                    ),
                )
            }
        }
    val onDismiss =
        remember(wordLookupMenuOpen, wordLookupMenuWindowId, wordLookupMenuAnchorButtonId) {
            {
                wordLookupMenuOpen.value = false
                wordLookupMenuWindowId.value = null
                wordLookupMenuAnchorButtonId.value = null
            }
        }
    // Always expanded while composed; the anchor side follows the control panel placement.
    BibleWordLookupActionMenu(
        expanded = true,
        selectedAction = profilePrefs.bible.interaction.bibleWordActions.hyperlink,
        onActionSelected = onActionSelected,
        onDismiss = onDismiss,
        anchorPosition = dropdownAnchorPosition(profilePrefs.workspace.controlPanel.placement),
    )
}

private fun Density.wordLookupPopupOffset(bounds: Rect): IntOffset = popupOffset(bounds)

/**
 * Opens the candidate picked in the topic candidates list. An explicit module choice marks it
 * preferred, the candidates overlay is dismissed, and a fan-out request goes back to the dual
 * lookup; any other opens as a dictionary search result.
 */
private fun openTopicCandidate(
    onEvent: (WorkspaceUiEvent) -> Unit,
    dependencies: WorkspaceScreenDependencies,
    sourceWindow: WorkspaceWindow,
    topicCandidates: DictionaryTopicCandidatesRequest,
    entry: WorkspaceOverlayEntry,
    moduleAbbreviation: String,
    topic: String,
    moduleExplicitlySelected: Boolean,
) {
    // Only an explicit pick marks the preferred dictionary, with flipHyperlink set.
    if (moduleExplicitlySelected) {
        onEvent(
            WorkspaceUiEvent.AutoMarkPreferredDictionary(
                moduleAbbreviation = moduleAbbreviation,
                flipHyperlink = true,
            ),
        )
    }
    val bibleVm = dependencies.bibleWindow.viewModelForWindow(sourceWindow.id)
    // Without an anchor in the request, fall back to the Bible window's highlighted word.
    val anchorWordKey =
        topicCandidates.anchorWordKey ?: bibleVm.state.value.highlightedWordKey
    val anchorScrollWordLocation = topicCandidates.anchorScrollWordLocation
        ?: bibleVm.state.value.highlightedScrollWordLocation
    // The overlay is dismissed before the topic opens, whichever path follows.
    onEvent(WorkspaceUiEvent.DismissOverlay(id = entry.id))
    // Fanned-out requests are resolved by the dual lookup instead of a plain dictionary search.
    if (topicCandidates.fanOutSide != null) {
        bibleVm.dualLookup.onDualLookupCandidatePicked(
            moduleAbbreviation = moduleAbbreviation,
            topic = topic,
            request = topicCandidates,
        )
        return
    }
    // A blank window id in the request falls back to the source window.
    val dictionaryWindowId = topicCandidates.windowId.takeIf { it.isNotBlank() } ?: sourceWindow.id
    onEvent(
        WorkspaceUiEvent.DictionaryOpenSearchResult(
            moduleAbbreviation = moduleAbbreviation,
            topic = topic,
            preferredWindowId = dictionaryWindowId,
            anchorWordKey = anchorWordKey,
            anchorScrollWordLocation = anchorScrollWordLocation,
            htmlWordAnchor = topicCandidates.htmlWordAnchor,
            pushAncillaryHtmlBalloonStack = topicCandidates.pushAncillaryHtmlBalloonStack,
        ),
    )
}

// Content of a single workspace window together with the menus and popups anchored to its control buttons.
@Composable
private fun BoxScope.WorkspaceWindowLayer(
    window: WorkspaceWindow,
    perWindowAppearanceStyle: AppearanceStyle?,
    appearanceStyle: AppearanceStyle,
    displayContentScale: Int,
    loadWindowModuleAppearanceStyle: suspend (String, String, Int?) -> AppearanceStyle?,
    dependencies: WorkspaceScreenDependencies,
    deviceAppState: DeviceAppState?,
    menuActions: WorkspaceMenuActionHandlers,
    appearanceMode: AppearanceMode,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    density: Density,
    content: WorkspaceWindowContent,
    activeWindowId: String?,
    windows: List<WorkspaceWindow>,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    showStartupSplash: Boolean,
    activeWindowIsBible: Boolean,
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    maximizedWindowId: String?,
    featuresButtonShown: Boolean,
    copyingSet: String?,
    sharingSet: String?,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    lexiconModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    contentScalePreviewPercentage: Int?,
    menuEditScopeThisWindowOnly: Boolean?,
    moduleShownFeatures: ModuleBibleShownFeatures?,
    editableNoteWindowCandidates: List<WorkspaceWindow>,
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    commentaryOverDictionaryBalloon: Boolean,
    bibleShownFeatures: BibleShownFeatures,
    menuShownFeatures: BibleShownFeatures,
    crossReferencesInBibleTextFilter: CrossReferenceInBibleTextFilter,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    bibleActionModeButtonArrangements: BibleActionModeButtonArrangements,
    selectedControlButtons: List<WindowControlButtonDescriptor>,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowIdState: MutableState<String?>,
    wordLookupMenuAnchorButtonIdState: MutableState<String?>,
    scope: CoroutineScope,
    wordLookupMenuOpenState: MutableState<Boolean>,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    favoriteCommentariesState: State<FavoriteItemsState<FavoriteCommentaryKey>>,
    favoriteDictionaryTopicsState: State<FavoriteItemsState<String>>,
    handleOpenAnnotationsForVerse: (BibleReference) -> Unit,
    handleAnnotationBibleCreate: (BibleReference) -> Unit,
    handleMemorizeBibleCreate: (BibleReference) -> Unit,
    userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    shownWindowIndexById: Map<String, Int>,
    freeformMoveResize: FreeformMoveResizeChrome,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    annotationsContentReloadRequestIdState: MutableState<Long>,
    userDefinedCrossReferencesRequestState: MutableState<UserDefinedCrossReferencesRequest?>,
    crossReferencesContentReloadRequestIdState: MutableState<Long>,
    hostSizeState: MutableState<IntSize>,
    overlays: List<WorkspaceOverlayEntry>,
    studyContentScalePreviewPercentageState: MutableState<Int?>,
    moduleLanguageState: MutableState<String>,
    studyBalloonReturnCanGoBackState: MutableState<Boolean>,
    studyBalloonReturnWindowIdState: MutableState<String?>,
    inlineControlButtonIdsByWindowIdState: MutableState<Map<String, List<String>>>,
    nightModeFollowMenuAnchorButtonIdState: MutableState<String?>,
    nightModeFollowMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonIdState: MutableState<String?>,
    profileDeviceSettingsMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuExpandedState: MutableState<Boolean>,
    bibleTtsLongPressAnchorButtonIdState: MutableState<String?>,
    bibleTtsLongPressMenuWindowIdState: MutableState<String?>,
    controlButtonBoundsByWindowIdState: MutableState<Map<String, Map<String, Rect>>>,
    contentScaleSourceWindowIdState: MutableState<String?>,
    contentScaleReleaseHoldState: MutableState<Boolean>,
    bibleContentScalePreviewPercentageState: MutableState<Int?>,
    overflowMenuLayoutReportState: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    bibleSessionStateState: State<BibleSessionState>,
    lastShownWindowIndex: Int,
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (String) -> String?,
    displayWindow: WorkspaceWindow,
) {
    // The per-window style when set, otherwise the shared one, supplies the Bible part used by
    // this window's verse lists.
    ProvideBibleVerseListAppearance(
        window.id,
        (perWindowAppearanceStyle ?: appearanceStyle).bible,
        displayContentScale,
        loadWindowModuleAppearanceStyle,
    ) {
        // Arguments are positional and must stay in WorkspaceWindowPaneContent's parameter order.
        WorkspaceWindowPaneContent(
            window, dependencies, content, activeWindowId, windows, synchronizeBibleWindows, workspaceActive,
            showStartupSplash, activeWindowIsBible, state, profilePrefs, maximizedWindowId,
            featuresButtonShown, copyingSet, sharingSet, dictionaryModuleQuickSelectionInput,
            lexiconModuleQuickSelectionInput, contentScalePreviewPercentage, menuEditScopeThisWindowOnly,
            moduleShownFeatures, editableNoteWindowCandidates, commentaryArticleBalloonRequest,
            commentaryOverDictionaryBalloon, bibleShownFeatures, menuShownFeatures,
            crossReferencesInBibleTextFilter, bibleModuleQuickSelectionInput, displayContentScale,
            bibleActionModeButtonArrangements, selectedControlButtons, presentBookNumbersSorted,
            maxChapterNumberForBook, positionSelectionTip, positionEntryTip, positionSelectionLongTouchTip,
            positionEntryLongTouchTip, onEvent, pushOverlay, menuActions, menuCurrentBibleReference,
            wordLookupMenuWindowIdState, wordLookupMenuAnchorButtonIdState, scope,
            wordLookupMenuOpenState, navigationHistoryClearItemText, navigationHistoryCopyItemText,
            navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText,
            scrollShortcutRegistry, horizontalSwipeHandler, studyBalloonReturnHistory,
            favoriteCommentariesState, favoriteDictionaryTopicsState, handleOpenAnnotationsForVerse,
            handleAnnotationBibleCreate, handleMemorizeBibleCreate, userDefinedCrossReferencesViewModel,
            freeArrangement, isWorkspaceMaximized, shownWindowIndexById, freeformMoveResize,
            annotationsLaidOutByWindow, annotationsContentReloadRequestIdState,
            userDefinedCrossReferencesRequestState, crossReferencesContentReloadRequestIdState,
            hostSizeState, overlays, studyContentScalePreviewPercentageState,
            moduleLanguageState, studyBalloonReturnCanGoBackState,
            studyBalloonReturnWindowIdState, inlineControlButtonIdsByWindowIdState,
            nightModeFollowMenuAnchorButtonIdState, nightModeFollowMenuWindowIdState,
            profileDeviceSettingsMenuAnchorButtonIdState, profileDeviceSettingsMenuWindowIdState,
            profileDeviceSettingsMenuExpandedState, bibleTtsLongPressAnchorButtonIdState,
            bibleTtsLongPressMenuWindowIdState, controlButtonBoundsByWindowIdState,
            contentScaleSourceWindowIdState, contentScaleReleaseHoldState,
            bibleContentScalePreviewPercentageState, overflowMenuLayoutReportState,
            bibleSessionStateState, lastShownWindowIndex,
        )
    }

    // The TTS options menu is composed only for the window whose id the long press stored.
    if (bibleTtsLongPressMenuWindowIdState.value == window.id) {
        val speechSynthesizer = dependencies.bibleWindow.speechSynthesizer
        // The same view model instance the window uses, fetched by window id.
        val bibleTtsViewModel: BibleWindowViewModel = dependencies.bibleWindow.viewModelForWindow(window.id)
        val bibleTtsState by bibleTtsViewModel.state.collectAsState()
        val bibleTtsDisplayLanguage = Locale.current.toLanguageTag()
        // Primary language subtag of the UI locale, remembered per locale tag.
        val bibleTtsUiLanguage = remember(bibleTtsDisplayLanguage) { LanguageCodes.primary(bibleTtsDisplayLanguage) }
        val bibleTtsUnspecifiedLanguage = stringResource(Res.string.export_into_commentary_module_language_unspecified)
        // Bounds of the anchor button, or null when none were reported for this window.
        val anchorBounds = bibleTtsLongPressAnchorButtonIdState.value?.let { anchorId ->
            controlButtonBoundsByWindowIdState.value[window.id]?.get(anchorId)
        }
        // Arguments are positional; the dismiss lambda clears both window and anchor ids.
        BibleTtsLongPressMenu(
            true,
            anchorBounds,
            speechSynthesizer.supportsEngineSelection,
            speechSynthesizer.supportsVoiceSelection,
            bibleTtsViewModel.ttsEngineName(stringResource(Res.string.label_default_tts_engine)),
            bibleTtsViewModel.ttsVoiceName(stringResource(Res.string.label_default_tts_voice)),
            ttsLanguageMenuSummary(
                bibleTtsState.ttsLanguagePreference,
                bibleTtsUiLanguage,
                { code -> languageDisplayName(code, bibleTtsDisplayLanguage, bibleTtsUnspecifiedLanguage) },
            ),
            bibleTtsState.ttsEngineVoiceSubmenu,
            {
                bibleTtsLongPressMenuWindowIdState.value = null
                bibleTtsLongPressAnchorButtonIdState.value = null
            },
            { bibleTtsViewModel.onEvent(BibleWindowUiEvent.PrepareTtsEngineVoiceSubmenu) },
            { engineName -> selectTtsEngine(bibleTtsViewModel, engineName) },
            { voiceName -> selectTtsVoice(bibleTtsViewModel, voiceName) },
            { bibleTtsViewModel.onEvent(BibleWindowUiEvent.OpenTtsLanguageDialog) },
            { bibleTtsViewModel.onEvent(BibleWindowUiEvent.StartBibleTtsWithDurationLimit) },
            Modifier.zIndex(4f),
        )
    }

    // Composed for the window whose id the long press stored; collapsing only sets expanded to
    // false and keeps the window id.
    if (profileDeviceSettingsMenuWindowIdState.value == window.id) {
        ProfileDeviceSettingsMenu(
            profileDeviceSettingsMenuExpandedState.value,
            activeProfileDisplayName(deviceAppState?.activeProfilePath),
            { profileDeviceSettingsMenuExpandedState.value = false },
            menuActions.onProfileDeviceSettingsAction,
            profileDeviceSettingsMenuAnchorButtonIdState.value?.let { anchorId ->
                controlButtonBoundsByWindowIdState.value[window.id]?.get(anchorId)
            },
            Modifier.zIndex(4f),
        )
    }

    // Checked when the appearance mode is SYSTEM; dismissing clears window id and anchor.
    if (nightModeFollowMenuWindowIdState.value == window.id) {
        FollowSystemDarkModeMenu(
            appearanceMode == AppearanceMode.SYSTEM,
            {
                nightModeFollowMenuWindowIdState.value = null
                nightModeFollowMenuAnchorButtonIdState.value = null
            },
            menuActions.onFollowSystemDarkModeChanged,
            anchorBoundsInWindow = nightModeFollowMenuAnchorButtonIdState.value?.let { anchorId ->
                controlButtonBoundsByWindowIdState.value[window.id]?.get(anchorId)
            },
            modifier = Modifier.zIndex(4f),
        )
    }

    // Shown for the window the popup was opened for.
    if (navigationHistoryPopupWindowId == window.id) {
        val bounds = navigationHistoryPopupAnchorButtonId?.let {
            controlButtonBoundsByWindowIdState.value[window.id]?.get(it)
        }
        val historyMenu: @Composable () -> Unit = {
            NavigationHistoryPopup(
                navigationHistoryPopupItems,
                navigationHistoryPopupHighlightIndex,
                onEvent,
                navigationHistoryPopupHasCopyItem,
                formatNavigationHistoryForCopy,
                window,
                dependencies,
            )
        }
        // Reported bounds place a box over the anchor button, so the menu opens from it.
        if (bounds != null) {
            // Place the popup host exactly over the anchor button so the menu opens from it.
            Box(
                Modifier
                    .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
                    .size(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() }),
            ) {
                historyMenu()
            }
        } else {
            // Without bounds the popup opens at the window's top start.
            Box(Modifier.align(Alignment.TopStart)) {
                historyMenu()
            }
        }
    }

    // Needs both the open flag and a matching window id; bounds and fallback work as for history.
    if (wordLookupMenuOpenState.value && wordLookupMenuWindowIdState.value == window.id) {
        val bounds = wordLookupMenuAnchorButtonIdState.value?.let {
            controlButtonBoundsByWindowIdState.value[window.id]?.get(it)
        }
        val wordLookupMenu: @Composable () -> Unit = {
            WordLookupMenu(
                profilePrefs,
                onEvent,
                wordLookupMenuOpenState,
                wordLookupMenuWindowIdState,
                wordLookupMenuAnchorButtonIdState,
            )
        }
        if (bounds != null) {
            Box(
                Modifier
                    .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
                    .size(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() }),
            ) {
                wordLookupMenu()
            }
        } else {
            Box(Modifier.align(Alignment.TopStart)) {
                wordLookupMenu()
            }
        }
    }

    // A candidates request without a window id belongs to the active window.
    val topicCandidatesEntry = overlays.firstOrNull { entry ->
        val overlay = entry.overlay
        overlay is WorkspaceOverlay.DictionaryTopicCandidates &&
            (overlay.request.windowId == window.id ||
                overlay.request.windowId.isBlank() && window.id == activeWindowId)
    }
    // A candidates overlay for this window, or a blank-window one while this window is active.
    if (topicCandidatesEntry != null) {
        val candidatesOverlay = topicCandidatesEntry.overlay as WorkspaceOverlay.DictionaryTopicCandidates
        val candidatesRequest = candidatesOverlay.request
        // The popup's limits follow this window's pixel rect after its bounds are constrained to
        // the host size.
        val windowRect = workspaceWindowPixelRect(
            displayWindow.bounds.constrain(hostSizeState.value),
            hostSizeState.value,
        )
        // Two thirds of the window width with integer division: a 1000 px window allows 666 px.
        val maxPopupWidth = with(density) { (windowRect.width * 2 / 3).toDp() }
        val maxPopupHeight = with(density) { windowRect.height.toDp() }
        // The corner at the end of the control panel side: top end for a top panel, bottom end for
        // a bottom one.
        val controlBarAlign = when (profilePrefs.workspace.controlPanel.placement) {
            ControlPanelPlacement.TOP -> Alignment.TopEnd
            ControlPanelPlacement.BOTTOM -> Alignment.BottomEnd
        }
        // A control-bar-high, 28 dp wide box at that corner hosts the candidates.
        Box(
            Modifier
                .align(controlBarAlign)
                .height(windowControlsHeightDp())
                .width(28.dp),
        ) {
            DictionaryTopicCandidatesHost(
                candidatesRequest,
                {
                    // Dismissing removes the overlay; a fan-out request also informs the dual
                    // lookup.
                    onEvent(WorkspaceUiEvent.DismissOverlay(topicCandidatesEntry.id))
                    if (candidatesRequest.fanOutSide != null) {
                        val viewModel: BibleWindowViewModel = dependencies.bibleWindow.viewModelForWindow(window.id)
                        viewModel.dualLookup.onDualLookupCandidateDismissed(candidatesRequest)
                    }
                },
                { first, second, flag ->
                    openTopicCandidate(
                        onEvent,
                        dependencies,
                        window,
                        candidatesRequest,
                        topicCandidatesEntry,
                        first,
                        second,
                        flag,
                    )
                },
                maxPopupWidth,
                maxPopupHeight,
                profilePrefs.workspace.controlPanel.placement,
            )
        }
    }
}

// One Bible window of the workspace: binds the window's view model to the window content and
// shows it through BibleWindow, with its control buttons and menus routed to workspace events.
@Composable
@Suppress("LongParameterList", "UNUSED_PARAMETER")
private fun WorkspaceWindowPaneContent(
    window: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
    activeWindowId: String?,
    windows: List<WorkspaceWindow>,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    showStartupSplash: Boolean,
    activeWindowIsBible: Boolean,
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    maximizedWindowId: String?,
    featuresButtonShown: Boolean,
    copyingSet: String?,
    sharingSet: String?,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    lexiconModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    contentScalePreviewPercentage: Int?,
    menuEditScopeThisWindowOnly: Boolean?,
    moduleShownFeatures: ModuleBibleShownFeatures?,
    editableNoteWindowCandidates: List<WorkspaceWindow>,
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    commentaryOverDictionaryBalloon: Boolean,
    bibleShownFeatures: BibleShownFeatures,
    menuShownFeatures: BibleShownFeatures,
    crossReferencesInBibleTextFilter: CrossReferenceInBibleTextFilter,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    displayContentScale: Int,
    bibleActionModeButtonArrangements: BibleActionModeButtonArrangements,
    selectedControlButtons: List<WindowControlButtonDescriptor>,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowIdState: MutableState<String?>,
    wordLookupMenuAnchorButtonIdState: MutableState<String?>,
    scope: CoroutineScope,
    wordLookupMenuOpenState: MutableState<Boolean>,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    favoriteCommentariesState: State<FavoriteItemsState<FavoriteCommentaryKey>>,
    favoriteDictionaryTopicsState: State<FavoriteItemsState<String>>,
    handleOpenAnnotationsForVerse: (BibleReference) -> Unit,
    handleAnnotationBibleCreate: (BibleReference) -> Unit,
    handleMemorizeBibleCreate: (BibleReference) -> Unit,
    userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    shownWindowIndexById: Map<String, Int>,
    freeformMoveResize: FreeformMoveResizeChrome,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    annotationsContentReloadRequestIdState: MutableState<Long>,
    userDefinedCrossReferencesRequestState: MutableState<UserDefinedCrossReferencesRequest?>,
    crossReferencesContentReloadRequestIdState: MutableState<Long>,
    hostSizeState: MutableState<IntSize>,
    overlays: List<WorkspaceOverlayEntry>,
    studyContentScalePreviewPercentageState: MutableState<Int?>,
    moduleLanguageState: MutableState<String>,
    studyBalloonReturnCanGoBackState: MutableState<Boolean>,
    studyBalloonReturnWindowIdState: MutableState<String?>,
    inlineControlButtonIdsByWindowIdState: MutableState<Map<String, List<String>>>,
    nightModeFollowMenuAnchorButtonIdState: MutableState<String?>,
    nightModeFollowMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonIdState: MutableState<String?>,
    profileDeviceSettingsMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuExpandedState: MutableState<Boolean>,
    bibleTtsLongPressAnchorButtonIdState: MutableState<String?>,
    bibleTtsLongPressMenuWindowIdState: MutableState<String?>,
    controlButtonBoundsByWindowIdState: MutableState<Map<String, Map<String, Rect>>>,
    contentScaleSourceWindowIdState: MutableState<String?>,
    contentScaleReleaseHoldState: MutableState<Boolean>,
    bibleContentScalePreviewPercentageState: MutableState<Int?>,
    overflowMenuLayoutReportState: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    bibleSessionStateState: State<BibleSessionState>,
    lastShownWindowIndex: Int,
) {
    // Only Bible content is shown; other kinds return with nothing composed.
    val bible = content as? WorkspaceWindowContent.Bible ?: return
    // Remembered per window id and view model epoch; a new epoch fetches the view model again,
    // restarting every effect keyed on viewModel.
    val viewModel = remember(dependencies, window.id, state.bibleWindowViewModelEpoch) {
        dependencies.bibleWindow.viewModelForWindow(window.id)
    }
    // Collected so every state change recomposes the window.
    val bibleState by viewModel.state.collectAsState()
    // The view model loads the window's module at its position, again when the module changes or a
    // navigation is requested (a same-book target only retargets the running load);
    // the scroll position within the book follows the sync props (navigation request and reference).
    LaunchedEffect(viewModel, bible.moduleAbbreviation, bible.navigationRequestId) {
        // Load is keyed on module and navigation request id; singleChapterMode is read when the
        // effect runs.
        viewModel.onEvent(
            BibleWindowUiEvent.Load(
                moduleAbbreviation = bible.moduleAbbreviation,
                reference = bible.currentReference,
                singleChapterOnly = profilePrefs.bible.interaction.singleChapterMode.enabled,
            ),
        )
    }
    // Tells the view model whether the workspace is active, again on every change.
    LaunchedEffect(viewModel, workspaceActive) {
        viewModel.onEvent(BibleWindowUiEvent.WorkspaceActivationChanged(workspaceActive))
    }
    // The window's shown features; the first one lets the queued load start.
    LaunchedEffect(viewModel, bibleShownFeatures) {
        viewModel.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(bibleShownFeatures))
    }
    // The modules of the in-text cross references follow the profile's setting.
    LaunchedEffect(viewModel, crossReferencesInBibleTextFilter) {
        // Sends the filter again whenever it changes.
        viewModel.onEvent(BibleWindowUiEvent.CrossReferencesInBibleTextFilterChanged(crossReferencesInBibleTextFilter))
    }
    // A change in the user's link sets reloads the in-text cross references.
    LaunchedEffect(viewModel, crossReferencesContentReloadRequestIdState.value) {
        // Keyed on the reload id, so raising it sends a reload.
        viewModel.onEvent(BibleWindowUiEvent.CrossReferencesContentReloadRequested(crossReferencesContentReloadRequestIdState.value))
    }
    // A cross-references request of this window opens the cross references of the verse.
    LaunchedEffect(viewModel, bibleState.pendingOpenCrossReferencesForVerse) {
        // Pending requests are handled alike: return on null, clear in the view model, then act.
        // Clearing changes the key to null, so the rerun returns at once.
        val request = bibleState.pendingOpenCrossReferencesForVerse ?: return@LaunchedEffect
        viewModel.crossReferences.clearPendingOpenCrossReferencesForVerse()
        // The window id is set to this window before the overlay is pushed.
        pushOverlay(WorkspaceOverlay.CrossReferencesForVerse(request.copy(windowId = window.id)))
    }
    // A Bible link tapped in the window's cross-references or footnote balloon opens its place.
    LaunchedEffect(viewModel, bibleState.pendingFootnoteBibleHyperlinkActivation) {
        val reference = bibleState.pendingFootnoteBibleHyperlinkActivation ?: return@LaunchedEffect
        viewModel.footnotes.clearPendingFootnoteBibleHyperlinkActivation()
        // Activated on behalf of this window.
        activateFootnoteBibleHyperlink(onEvent, window, reference)
    }
    // The selection toolbar's requests of this window (compare, commentaries, annotations, memorize,
    // add to note, add cross reference, reading place) open their dialogs or reach the profile.
    LaunchedEffect(viewModel, bibleState.pendingOpenVersesInDifferentModules) {
        val request = bibleState.pendingOpenVersesInDifferentModules ?: return@LaunchedEffect
        viewModel.requests.clearPendingOpenVersesInDifferentModules()
        // The verses comparison opens as an overlay for this window.
        pushOverlay(WorkspaceOverlay.VersesInDifferentModules(request.copy(windowId = window.id)))
    }
    LaunchedEffect(viewModel, bibleState.pendingOpenCommentaryForVerse) {
        val request = bibleState.pendingOpenCommentaryForVerse ?: return@LaunchedEffect
        viewModel.commentaries.clearPendingOpenCommentaryForVerse()
        // Commentary for the verse, carrying this window's id.
        commentaryForVerseRequested(onEvent, window, pushOverlay, request.copy(windowId = window.id))
    }
    LaunchedEffect(viewModel, bibleState.pendingOpenAnnotationsForVerse) {
        val request = bibleState.pendingOpenAnnotationsForVerse ?: return@LaunchedEffect
        viewModel.annotations.clearPendingOpenAnnotationsForVerse()
        // Annotations for the verse in the active collection.
        openAnnotationsForVerse(onEvent, state, pushOverlay, request.copy(windowId = window.id))
    }
    // A raised annotations reload request shows new and edited annotations in the text at once.
    LaunchedEffect(viewModel, annotationsContentReloadRequestIdState.value) {
        // Keyed on the reload id, like the cross references reload.
        viewModel.onEvent(BibleWindowUiEvent.AnnotationsContentReloadRequested(annotationsContentReloadRequestIdState.value))
    }
    LaunchedEffect(viewModel, bibleState.pendingAnnotationBibleCreate) {
        val request = bibleState.pendingAnnotationBibleCreate ?: return@LaunchedEffect
        viewModel.annotations.clearPendingAnnotationBibleCreate()
        // Annotation creation, either through the editor or through the direct path.
        handleAnnotationBibleCreate(
            onEvent, state, pushOverlay, scope, dependencies, profilePrefs,
            annotationsContentReloadRequestIdState, request.copy(windowId = window.id),
        )
    }
    // Toast text local to this window's pane.
    val memorizeToastMessage = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(viewModel, bibleState.pendingMemorizeBibleCreate) {
        val request = bibleState.pendingMemorizeBibleCreate ?: return@LaunchedEffect
        viewModel.requests.clearPendingMemorizeBibleCreate()
        // Memorize creation with this window's id.
        handleMemorizeBibleCreate(
            onEvent, profilePrefs, scope, dependencies, "", pushOverlay, memorizeToastMessage,
            request.copy(windowId = window.id),
        )
    }
    // A double-clicked word that no dictionary or lexicon has is reported like the dictionary window does.
    val dictionaryTopicMissText = stringResource(Res.string.dictionary_article_not_found_in_dictionaries)
    LaunchedEffect(viewModel, bibleState.pendingDictionaryTopicMissMessage) {
        bibleState.pendingDictionaryTopicMissMessage ?: return@LaunchedEffect
        viewModel.dictionaryTopics.clearPendingDictionaryTopicMissMessage()
        // The miss text is shown in the same local toast.
        setMemorizeToastMessage(memorizeToastMessage, dictionaryTopicMissText)
    }
    // Shown only when non-empty; dismissing sets it back to null.
    memorizeToastMessage.value?.takeIf { it.isNotEmpty() }?.let { message ->
        AutoDismissToast(message = message, onDismiss = { setMemorizeToastMessage(memorizeToastMessage, null) })
    }
    LaunchedEffect(viewModel, bibleState.pendingAddSelectionToNote) {
        val request = bibleState.pendingAddSelectionToNote ?: return@LaunchedEffect
        viewModel.requests.clearPendingAddSelectionToNote()
        // The text goes to a notes window of the workspace.
        val targetWindowId = request.targetWindowId.ifBlank { editableNoteWindowCandidates.firstOrNull()?.id.orEmpty() }
        // With no notes window the target id stays empty.
        appendSelectionToNoteRequested(onEvent, request.copy(targetWindowId = targetWindowId))
    }
    LaunchedEffect(viewModel, bibleState.pendingOpenUserDefinedCrossReferences) {
        val request = bibleState.pendingOpenUserDefinedCrossReferences ?: return@LaunchedEffect
        viewModel.crossReferences.clearPendingOpenUserDefinedCrossReferences()
        // User-defined cross references editor for this window.
        userDefinedCrossReferencesRequested(
            onEvent, window, userDefinedCrossReferencesRequestState, request.copy(windowId = window.id),
        )
    }
    LaunchedEffect(viewModel, bibleState.pendingUserDefinedCrossReferencesPosition) {
        val reference = bibleState.pendingUserDefinedCrossReferencesPosition ?: return@LaunchedEffect
        viewModel.crossReferences.clearPendingUserDefinedCrossReferencesPosition()
        // A position for the open editor goes to its view model.
        userDefinedCrossReferencesPositionRequested(userDefinedCrossReferencesViewModel, reference)
    }
    LaunchedEffect(viewModel, bibleState.pendingReadingPlacePersistence) {
        val readingPlace = bibleState.pendingReadingPlacePersistence ?: return@LaunchedEffect
        viewModel.requests.clearPendingReadingPlacePersistence()
        // Reading place changes are passed on to the profile.
        readingPlaceContentChanged(onEvent, profilePrefs, readingPlace)
    }
    // The profile's tap, word-action, balloon and display settings reach the window's controllers.
    val interaction = profilePrefs.bible.interaction
    // Rerun when interaction or dictionary prefs change; the two syncs always go together.
    LaunchedEffect(viewModel, interaction, profilePrefs.dictionary) {
        viewModel.onEvent(
            BibleWindowUiEvent.SyncBibleTapAndWordActions(
                tapAction = interaction.bibleWindowTapAction,
                scrollByTapOffWhenStrongNumbersShown = interaction.scrollByTapOffWhenStrongNumbersShown,
                wordActions = interaction.bibleWordActions,
                currentDictionaryAbbreviation = profilePrefs.dictionary.currentDictionaryAbbreviation,
                preferredDictionariesByLanguage = profilePrefs.dictionary.preferredDictionariesByLanguage,
                copyingTappedWordToClipboard = profilePrefs.dictionary.copyingTappedWordToClipboard,
            ),
        )
        viewModel.onEvent(BibleWindowUiEvent.SyncFingerSubmodes(interaction.bibleActionModeFingerSubmodes))
    }
    // Content of the shown dictionary windows, in window order.
    val shownDictionaries = windows.filter { it.shown }.mapNotNull { it.content as? WorkspaceWindowContent.Dictionary }
    // Bundles balloon-related facts; the firstShown values refer to the first shown dictionary
    // window and are empty when there is none.
    val balloonUsage = BibleWindowUiEvent.SyncBalloonUsage(
        openingInBalloonFootnote = profilePrefs.bible.balloon.openingInBalloonFootnote,
        openingInBalloonCommentary = profilePrefs.bible.balloon.openingInBalloonCommentary,
        isBibleWindowMaximized = window.id == maximizedWindowId,
        hasCommentaryWindow = windows.hasShownCommentaryWindow(),
        hasShownDictionaryWindow = windows.hasDictionaryWindow(DictionaryWindowKind.DICTIONARY),
        hasShownLexiconWindow = windows.hasDictionaryWindow(DictionaryWindowKind.LEXICON),
        shownDictionaryWindowCount = shownDictionaries.size,
        firstShownDictionaryStrongLexiconMode = shownDictionaries.firstOrNull()?.strongLexiconMode == true,
        firstShownDictionaryModuleAbbreviation = shownDictionaries.firstOrNull()?.dictionaryModuleAbbreviation.orEmpty(),
        firstShownLexiconModuleAbbreviation = shownDictionaries
            .firstOrNull { it.windowKind == DictionaryWindowKind.LEXICON }?.lexiconModuleAbbreviation.orEmpty(),
    )
    // The event is the effect's key, so it is sent again whenever it compares unequal.
    LaunchedEffect(viewModel, balloonUsage) { viewModel.onEvent(balloonUsage) }
    // Strong number display, rerun when any of its three inputs changes.
    LaunchedEffect(viewModel, profilePrefs.bible.strongShowing, profilePrefs.bible.interlinearRows, profilePrefs.dictionary.currentLexiconAbbreviation) {
        viewModel.onEvent(
            BibleWindowUiEvent.SyncStrongNumberDisplay(
                strongNumberShowingSettings = profilePrefs.bible.strongShowing,
                interlinearRows = profilePrefs.bible.interlinearRows,
                currentLexiconAbbreviation = profilePrefs.dictionary.currentLexiconAbbreviation,
            ),
        )
    }
    LaunchedEffect(viewModel, profilePrefs.bible.selectionMode) {
        viewModel.onEvent(BibleWindowUiEvent.SyncSelectionModePreferences(profilePrefs.bible.selectionMode))
    }
    LaunchedEffect(viewModel, profilePrefs.tts) {
        viewModel.onEvent(BibleWindowUiEvent.SyncTtsPreferences(profilePrefs.tts))
    }
    LaunchedEffect(viewModel, profilePrefs.bible.remarkEditing) {
        viewModel.onEvent(BibleWindowUiEvent.SyncRemarkEditingPreferences(profilePrefs.bible.remarkEditing))
    }
    LaunchedEffect(viewModel, profilePrefs.bible.markupTools) {
        viewModel.onEvent(BibleWindowUiEvent.SyncMarkupToolPreferences(profilePrefs.bible.markupTools))
    }
    LaunchedEffect(viewModel, profilePrefs.bible.sharing) {
        // Built from the whole profile prefs, though keyed only on the sharing part.
        viewModel.onEvent(BibleWindowUiEvent.SyncVersesSharingPreferences(VersesSharingPreferences.fromProfilePrefs(profilePrefs)))
    }
    // The localized subject goes to the view model, and again when the locale changes.
    val shareVersesSubject = stringResource(Res.string.share_verses_subject)
    LaunchedEffect(viewModel, shareVersesSubject) {
        viewModel.onEvent(BibleWindowUiEvent.SyncShareVersesSubject(shareVersesSubject))
    }
    // While the user-defined cross references editor is open, a long press feeds it the position.
    val userDefinedCrossReferencesEditorOpen = userDefinedCrossReferencesRequestState.value != null
    LaunchedEffect(viewModel, userDefinedCrossReferencesEditorOpen) {
        viewModel.onEvent(BibleWindowUiEvent.SyncUserDefinedCrossReferencesEditorOpen(userDefinedCrossReferencesEditorOpen))
    }
    // Collection and category are synced together.
    LaunchedEffect(viewModel, profilePrefs.annotation.activeCollectionId, profilePrefs.annotation.categoryId) {
        viewModel.onEvent(BibleWindowUiEvent.SyncAnnotationCollectionId(profilePrefs.annotation.activeCollectionId))
        viewModel.onEvent(BibleWindowUiEvent.SyncAnnotationCategoryId(profilePrefs.annotation.categoryId))
    }
    LaunchedEffect(viewModel, profilePrefs.subheading) {
        viewModel.onEvent(
            BibleWindowUiEvent.SubheadingsProfileChanged(
                matchingLanguageOnly = profilePrefs.subheading.matchingLanguageOnly,
                builtinReplacingOthers = profilePrefs.subheading.builtinReplacingOthers,
                excludedByLanguage = profilePrefs.subheading.excludedByLanguage,
            ),
        )
    }
    // Both events take the custom book sets; the effect is keyed on all three inputs.
    LaunchedEffect(viewModel, profilePrefs.commentary.inBibleText, profilePrefs.readingPlace, profilePrefs.bookSets.customBookSets) {
        val customBookSets = profilePrefs.bookSets.customBookSets
        viewModel.onEvent(BibleWindowUiEvent.CommentariesInBibleTextSelectionChanged(profilePrefs.commentary.inBibleText, customBookSets))
        viewModel.onEvent(BibleWindowUiEvent.ReadingPlacePrefsSynced(profilePrefs.readingPlace, customBookSets))
    }
    // The window's dictionary look-up results open in the workspace: a found topic (in a balloon
    // or a window), topics for the shown dictionary windows, or the list of candidates.
    LaunchedEffect(viewModel, bibleState.pendingOpenDictionaryTopic) {
        val pending = bibleState.pendingOpenDictionaryTopic ?: return@LaunchedEffect
        viewModel.dictionaryTopics.clearPendingOpenDictionaryTopic()
        // The found topic opens on behalf of this window.
        onBibleWordDictionaryTopicActivated(
            onEvent,
            window,
            BibleWordDictionaryTopicActivation(
                moduleAbbreviation = pending.moduleAbbreviation,
                topic = pending.topic,
                wordKey = pending.wordKey,
                scrollWordLocation = pending.scrollWordLocation,
                wordTopic = pending.wordTopic,
                strongTopic = pending.strongTopic,
                morphologyOnly = pending.morphologyOnly,
            ),
        )
    }
    LaunchedEffect(viewModel, bibleState.pendingDictionaryTopicsFanOut) {
        val fanOut = bibleState.pendingDictionaryTopicsFanOut ?: return@LaunchedEffect
        viewModel.dictionaryTopics.clearPendingDictionaryTopicsFanOut()
        // Converted back into a fan-out value and handled as a workspace event.
        bibleWordDictionaryTopicsFanOutHandler(onEvent)(
            with(fanOut) {
                BibleWordDictionaryTopicsFanOut(
                    wordTopic, strongTopic, wordTargetModuleAbbreviation, strongTargetModuleAbbreviation,
                    wordTopicsByModule, strongTopicsByModule, wordNeedsCatalogResolve, strongNeedsCatalogResolve,
                    wordCatalogSearchMiss, strongCatalogSearchMiss, applyWordFace, applyStrongFace,
                    ensureTargetFace, sameModeAsPrimary, activationId, wordKey, scrollWordLocation,
                )
            },
        )
    }
    LaunchedEffect(viewModel, bibleState.pendingDictionaryWordTopicPatch) {
        val patch = bibleState.pendingDictionaryWordTopicPatch ?: return@LaunchedEffect
        viewModel.dictionaryTopics.clearPendingDictionaryWordTopicPatch()
        dictionaryWordTopicPatchedHandler(onEvent)(
            BibleWordDictionaryWordTopicPatch(
                patch.wordTopic, patch.wordTargetModuleAbbreviation, patch.wordCatalogSearchMiss, patch.revealDictionaryFace,
            ),
        )
    }
    LaunchedEffect(viewModel, bibleState.pendingOpenDictionaryTopicCandidates) {
        val request = bibleState.pendingOpenDictionaryTopicCandidates ?: return@LaunchedEffect
        viewModel.dictionaryTopics.clearPendingOpenDictionaryTopicCandidates()
        // The candidates list opens for this window.
        dictionaryTopicCandidatesRequested(onEvent, window, pushOverlay, request.copy(windowId = window.id))
    }
    // A footnote or commentary link opens in a commentary window, or in the commentary balloon.
    LaunchedEffect(viewModel, bibleState.pendingOpenInCommentaryWindow) {
        val pending = bibleState.pendingOpenInCommentaryWindow ?: return@LaunchedEffect
        viewModel.commentaries.clearPendingOpenInCommentaryWindow()
        // Opens in a commentary window.
        commentaryOpenArticleRequested(
            onEvent, window, pending.moduleAbbreviation, pending.reference, pending.hyperlink, pending.tappedFootnoteMarker,
        )
    }
    LaunchedEffect(viewModel, bibleState.pendingOpenCommentaryArticleBalloon) {
        val pending = bibleState.pendingOpenCommentaryArticleBalloon ?: return@LaunchedEffect
        viewModel.commentaries.clearPendingOpenCommentaryArticleBalloon()
        // Commentary balloon, with the study return history.
        commentaryArticleBalloonRequested(
            onEvent, window, dependencies, content, state, studyBalloonReturnHistory,
            studyBalloonReturnCanGoBackState, studyBalloonReturnWindowIdState, pending,
        )
    }
    // A Bible window with its current chapter laid out (or an error) ends the startup splash.
    val dismissStartupSplash = showStartupSplash && bibleState.shouldDismissStartupSplash()
    // Keyed on the boolean, so the event is sent once when it turns true.
    LaunchedEffect(dismissStartupSplash) {
        if (dismissStartupSplash) onEvent(WorkspaceUiEvent.BibleWindowInitialLoadResolved)
    }
    val controlPanel = profilePrefs.workspace.controlPanel
    val positionButtonAction = profilePrefs.bible.position.buttonAction
    // -1 for a window that is not shown, which disables both switch directions.
    val shownIndex = shownWindowIndexById[window.id] ?: -1
    val sessionState = bibleSessionStateState.value
    // control carries display, gesture, scale and button wiring; statusMenuProps carries
    // synchronization; windowTypeMenuProps carries switching and placement; sync carries the
    // follow and drive flags; moduleHtmlArticleBalloon carries this window's balloons.
    BibleWindow(
        state = bibleState,
        control = BibleWindowControlProps(
            controlPanelPlacement = controlPanel.placement,
            controlPanelAutoHide = controlPanel.autoHide,
            // The selection toolbar shows the buttons of the current submode in the user's order.
            actionModeButtons = bibleState.actionMode.let { actionMode ->
                val buttons = ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeActions
                    .controlButtons(actionMode.submode, actionMode)
                ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeButtonArrangements
                    .orderedSelectedItemIds(bibleActionModeButtonArrangements, actionMode.submode)
                    .mapNotNull { id -> buttons.firstOrNull { it.id == id } }
            },
            isBibleWindowMaximized = window.id == maximizedWindowId,
            pinchChangesContentScale = profilePrefs.bible.interaction.pinchChangesContentScale,
            smoothScrollDurationMs = interaction.smoothScrollDurationMs,
            screenQuartersTapActions = interaction.screenQuartersTapActions,
            bibleWindowTapAction = interaction.bibleWindowTapAction,
            lookupTappedAncillaryWindowWords = interaction.lookupTappedAncillaryWindowWords,
            scrollByTapOffWhenStrongNumbersShown = interaction.scrollByTapOffWhenStrongNumbersShown,
            bibleWordActions = interaction.bibleWordActions,
            recognizeGestures = interaction.recognizeGestures,
            longTouchStartsSelection = interaction.longTouchStartsSelection,
            showControlButtonsUnderBalloon = profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
            workspaceActiveForChapterLoading = workspaceActive,
            contentScalePercentage = displayContentScale,
            contentScalePreviewPercentage = bibleContentScalePreviewPercentageState.value,
            onWorkspaceContentScalePreviewChanged = { percentage ->
                contentScaleSourceWindowIdState.value = window.id
                bibleContentScalePreviewPercentageState.value = percentage
            },
            onWorkspaceContentScaleCommitted = { percentage ->
                bibleContentScalePreviewPercentageState.value = null
                onEvent(WorkspaceUiEvent.WorkspaceBibleContentScaleCommitted(window.id, percentage))
            },
            studyContentScalePercentage = state.studyContentScalePercentage,
            studyContentScalePreviewPercentage = studyContentScalePreviewPercentageState.value,
            onStudyContentScalePreviewChanged = { percentage -> studyContentScalePreviewPercentageState.value = percentage },
            onStudyContentScaleCommitted = { percentage ->
                studyContentScalePreviewPercentageState.value = null
                onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
            },
            windowId = window.id,
            controlButtons = selectedControlButtons,
            onModuleClick = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.ModuleSelection(window.id, ModuleKind.BIBLE))
            },
            favoriteModuleAbbreviation = bible.favoriteModuleAbbreviation,
            onPositionClick = {
                openBiblePositionFromButton(window.id, positionButtonAction.actionForTap(), onEvent, pushOverlay)
            },
            onPositionLongClick = positionButtonAction.actionForLongPress()?.let { target ->
                { openBiblePositionFromButton(window.id, target, onEvent, pushOverlay) }
            },
            positionTipText = when (positionButtonAction.actionForTap()) {
                // The tap tip follows the tap target; an empty string becomes null.
                BiblePositionOpenTarget.SELECTION -> positionSelectionTip
                BiblePositionOpenTarget.ENTRY -> positionEntryTip
            }.ifEmpty { null },
            positionLongPressText = when (positionButtonAction.actionForLongPress()) {
                BiblePositionOpenTarget.ENTRY -> positionSelectionLongTouchTip
                BiblePositionOpenTarget.SELECTION -> positionEntryLongTouchTip
                null -> ""
            }.ifEmpty { null },
            onControlButtonsConfigure = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.BibleWindowControlButtons)
            },
            onControlButtonClick = { buttonId ->
                onBibleWindowMenuButton(
                    onEvent, window, scope, content, presentBookNumbersSorted, maxChapterNumberForBook,
                    menuActions, menuCurrentBibleReference, inlineControlButtonIdsByWindowIdState,
                    wordLookupMenuWindowIdState, wordLookupMenuAnchorButtonIdState, wordLookupMenuOpenState,
                    dependencies, pushOverlay, navigationHistoryClearItemText, navigationHistoryCopyItemText,
                    navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText,
                    scrollShortcutRegistry, bibleModuleQuickSelectionInput, buttonId,
                )
            },
            onControlButtonLongClick = { buttonId ->
                onMenuButtonLongClick(
                    onEvent, window, navigationHistoryClearItemText, navigationHistoryCopyItemText,
                    navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText,
                    pushOverlay, content, scope, nightModeFollowMenuAnchorButtonIdState, nightModeFollowMenuWindowIdState,
                    profileDeviceSettingsMenuAnchorButtonIdState, profileDeviceSettingsMenuWindowIdState,
                    profileDeviceSettingsMenuExpandedState, menuActions, menuCurrentBibleReference,
                    inlineControlButtonIdsByWindowIdState, bibleTtsLongPressAnchorButtonIdState,
                    bibleTtsLongPressMenuWindowIdState, buttonId,
                )
            },
            onControlButtonBoundsInWindowChanged = { buttonId, bounds ->
                onControlButtonBoundsChanged(window, controlButtonBoundsByWindowIdState, buttonId, bounds)
            },
            onInlineControlButtonIdsChanged = { ids ->
                onInlineControlButtonIdsChanged(window, inlineControlButtonIdsByWindowIdState, ids)
            },
            onOpenBibleSearch = { query -> onBibleSearchOpened(onEvent, window, pushOverlay, query) },
            onActionModeButtonsConfigure = {
                onBibleActionModeButtonsOpened(onEvent, window, pushOverlay, bibleState.actionMode.submode)
            },
            onActionModeSubmodeSelected = { submode -> onBibleSubmodeSelected(dependencies, window, submode) },
            // The selection toolbar's buttons and its exit act on the window's selection.
            onActionModeButtonClick = { buttonId -> viewModel.onEvent(BibleWindowUiEvent.ActionModeButtonClicked(buttonId)) },
            onActionModeButtonLongClick = { buttonId -> viewModel.onEvent(BibleWindowUiEvent.ActionModeButtonLongPressed(buttonId)) },
            onActionModeExit = { viewModel.onEvent(BibleWindowUiEvent.ActionModeExit) },
            onOverflowMenuLayoutReportChanged = { report -> overflowMenuLayoutReportState.value = report },
            overflowMenuOpen = state.isBibleWindowMenuOpen(window.id),
            buttonOverflowOpen = state.isBibleWindowButtonOverflowOpen(window.id),
            // The features menu (Bible btn features, triple dot) of what the text shows.
            featuresMenuOpen = state.isBibleWindowMenuOpen(window.id),
            onFeaturesMenuExpandedChanged = { expanded ->
                onOverflowMenuExpandedChanged(onEvent, window, overflowMenuLayoutReportState, expanded)
            },
            onControlOverflowMenuExpandedChanged = { expanded ->
                onButtonOverflowExpandedChanged(onEvent, window, featuresButtonShown, overflowMenuLayoutReportState, expanded)
            },
            onTripleDotClicked = { onEvent(WorkspaceUiEvent.BibleWindowTripleDotClicked(window.id)) },
            menu = BibleWindowControlMenuProps(
                shownFeatures = menuShownFeatures,
                moduleContainsStrongNumbers = bibleState.moduleContainsStrongNumbers,
                singleChapterEnabled = profilePrefs.bible.interaction.singleChapterMode.enabled,
                forThisWindowOnly = menuEditScopeThisWindowOnly ?: true,
                onForThisWindowOnlyChanged = ::onIgnoredToggle,
                moduleAbbreviation = bible.moduleAbbreviation,
                moduleShownFeaturesStored = moduleShownFeatures != null,
                moduleShownFeaturesEngaged = moduleShownFeatures?.engaged == true,
                onCopySettingsToOtherWindows = { includingModules -> onCopyFeaturesToOthers(onEvent, window, includingModules) },
                onModuleShownFeaturesCreated = {
                    onEvent(WorkspaceUiEvent.CreateModuleBibleShownFeatures(window.id, bible.moduleAbbreviation))
                },
                onModuleShownFeaturesEngaged = { engaged -> onShownFeaturesEngaged(onEvent, content, engaged) },
                onModuleShownFeaturesDeleted = {
                    onEvent(WorkspaceUiEvent.DeleteModuleBibleShownFeatures(bible.moduleAbbreviation))
                },
                onShownFeatureToggled = { featureId -> onFeatureToggled(onEvent, window, featureId) },
                onShownFeatureLongPressed = { featureId ->
                    onFeatureSettingsRequested(window, content, pushOverlay, onEvent, featureId)
                },
            ),
            moduleLanguage = moduleLanguageState.value.orEmpty(),
            ttsPreferences = profilePrefs.tts,
            onTtsRateDelta = { delta -> viewModel.onEvent(BibleWindowUiEvent.ChangeBibleTtsRateBy(delta)) },
            // The reading plan's current item, marked read in the text when its plan is tracked.
            readingPlanItem = profilePrefs.readingPlan.currentItem,
            readingPlanTrackingApplicable = profilePrefs.readingPlan.currentItem?.let { item ->
                ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule.isTrackingApplicable(
                    profilePrefs.readingPlan.trackingReadingPlans,
                    profilePrefs.readingPlan.selectedAbbreviations,
                    item.readingPlanAbbreviation,
                )
            } ?: false,
            autoSelectNextReadingPlanItem = profilePrefs.readingPlan.autoSelectNextReadingPlanItem,
            onReadingPlanItemAutoCompleted = { item -> readingPlanItemAutoCompleted(onEvent, item) },
            onReadingPlanAutoSelectNextRequested = { item ->
                readingPlanAutoSelectNextRequested(profilePrefs, onEvent, window, item)
            },
            // Markers of the reading places shown under this window's module.
            readingPlaces = profilePrefs.readingPlace.places
                .filter { profilePrefs.readingPlace.isShownInModule(it, bible.moduleAbbreviation) }
                .takeIf { bibleShownFeatures.showReadingPlaces }.orEmpty(),
        ),
        statusMenuProps = BibleWindowStatusMenuProps(
            windowId = window.id,
            windowSynchronized = bible.bibleWindowSynchronized(synchronizeBibleWindows),
            synchronizeBibleWindows = synchronizeBibleWindows,
            synchronizeThisWindow = bible.synchronizeWindow,
            bibleReferenceTarget = sessionState.referenceTargetBibleWindowId == window.id,
            onOpen = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
            onSynchronizeBibleWindowsChanged = { synchronize ->
                onEvent(WorkspaceUiEvent.SynchronizeBibleWindowsChanged(synchronize))
            },
            onSynchronizeThisWindowChanged = { synchronize ->
                onEvent(WorkspaceUiEvent.BibleWindowSynchronizationChanged(window.id, synchronize))
            },
            onBibleReferenceTargetChanged = { target ->
                // A false target clears it instead of pointing it at another window.
                onEvent(WorkspaceUiEvent.BibleReferenceTargetWindowChanged(window.id.takeIf { target }))
            },
        ),
        windowTypeMenuProps = BibleWindowTypeMenuProps(
            imageVector = content.icon(),
            contentDescription = content.contentDescription(),
            canSwitchWithPrevious = shownIndex > 0,
            canSwitchWithNext = shownIndex in 0 until lastShownWindowIndex,
            controlPanelPlacement = controlPanel.placement,
            controlPanelAutoHide = controlPanel.autoHide,
            onOpen = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
            onSwitchWithPrevious = { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithPrevious(window.id)) },
            onSwitchWithNext = { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithNext(window.id)) },
            onClose = { onEvent(WorkspaceUiEvent.WindowClose(window.id)) },
            onControlPanelPlacementSelected = { placement -> changeControlPanelPlacement(onEvent, profilePrefs, placement) },
            onControlPanelAutoHideSelected = { autoHide ->
                onEvent(
                    WorkspaceUiEvent.ProfilePrefsChanged(
                        profilePrefs.copy(
                            workspace = profilePrefs.workspace.copy(
                                controlPanel = controlPanel.copy(autoHide = autoHide),
                            ),
                        ),
                    ),
                )
            },
            onToggleMoveResizeMode = freeformMoveResize.onToggleMoveResizeMode,
        ),
        onEvent = viewModel::onEvent,
        sync = BibleWindowSyncProps(
            syncFollowReference = bible.syncFollowReference,
            syncFollowTick = bible.syncFollowTick,
            syncFollowControlPanelHiddenFraction = bible.syncFollowControlPanelHiddenFraction,
            navigationRequestId = bible.navigationRequestId,
            navigationReference = bible.currentReference,
            navigationSmoothScroll = bible.navigationSmoothScroll,
            windowSyncFollower = synchronizeBibleWindows && bible.synchronizeWindow && window.id != activeWindowId,
            windowSyncDriver = synchronizeBibleWindows && bible.synchronizeWindow && window.id == activeWindowId,
        ),
        featuresButtonShown = featuresButtonShown,
        // The commentary and dictionary article balloons opened from this window.
        moduleHtmlArticleBalloon = ModuleHtmlArticleBalloonLayerProps(
            commentaryRequest = commentaryArticleBalloonRequest?.takeIf { it.sourceWindowId == window.id },
            dictionaryRequests = state.dictionaryArticleBalloonStack.entries.filter { it.sourceWindowId == window.id },
            dependencies = ModuleHtmlArticleBalloonHostDependencies(
                dependencies.commentaryWindow.loader,
                dependencies.dictionaryWindow.loader,
                dependencies.commentaryWindow.htmlBaseUrl,
                dependencies.dictionaryWindow.htmlBaseUrl,
                profilePrefs.bible.strongShowing,
            ),
            actions = BibleWindowHostActions(
                onStudyContentScalePreviewChanged = { percentage -> studyContentScalePreviewPercentageState.value = percentage },
                onStudyContentScaleCommitted = { percentage ->
                    studyContentScalePreviewPercentageState.value = null
                    onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
                },
                moduleHtmlWordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                    interaction.bibleWindowTapAction,
                    interaction.lookupTappedAncillaryWindowWords,
                ),
                onModuleHtmlWordActivated = moduleHtmlWordActivatedHandler(onEvent, window, state, commentaryArticleBalloonRequest),
                onDismissCommentaryArticleBalloon = { onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon) },
                onCommentaryArticleBalloonBibleHyperlinkActivated =
                    footnoteBibleHyperlinkFromCommentaryHandler(commentaryArticleBalloonRequest, window, onEvent),
                onCommentaryArticleBalloonOpenDictionaryTopic = commentaryTopicOpenedHandler(commentaryArticleBalloonRequest, onEvent, window),
                onCommentaryArticleBalloonSearchInModules = commentarySearchRequestedHandler(onEvent, pushOverlay),
                onCommentaryArticleBalloonSwitchToWindow = commentaryOpenArticleHandler(onEvent),
                isCommentaryArticleBalloonFavorite = { request -> isCommentaryFavorite(favoriteCommentariesState, request) },
                onToggleCommentaryArticleBalloonFavorite = commentaryFavoriteToggleHandler(scope, dependencies),
                onOpenCommentaryFavorites = { pushOverlay(WorkspaceOverlay.FavoriteItems(FavoriteKind.COMMENTARIES)) },
                onClearDictionaryArticleBalloon = { onEvent(WorkspaceUiEvent.PopDictionaryArticleBalloon) },
                onClearDictionaryArticleBalloonStack = { onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon) },
                onDictionaryArticleBalloonBibleHyperlinkActivated = dictionaryFootnoteBibleHyperlinkHandler(state, window, onEvent),
                onDictionaryArticleBalloonOpenCommentaryArticle =
                    dictionaryOpenCommentaryHandler(state, profilePrefs, windows, maximizedWindowId, content, onEvent, window),
                onDictionaryArticleBalloonOpenDictionaryTopic = dictionaryTopicOpenHandler(state, onEvent, window, dependencies),
                onDictionaryArticleBalloonRestore = restoreDictionaryArticleBalloonHandler(onEvent),
                onDictionaryArticleBalloonOpenStrongNumberUsage = strongNumberUsageHandler(onEvent, pushOverlay),
                onDictionaryArticleBalloonDictionaryTopicLookup = dictionaryTopicLookupOverlayHandler(pushOverlay),
                onDictionaryArticleBalloonSearchInModules = dictionarySearchOverlayHandler(pushOverlay),
                onDictionaryArticleBalloonSwitchToWindow = switchDictionaryBalloonToWindowHandler(onEvent),
                onDictionaryArticleBalloonModuleSelected = dictionaryBalloonModuleSelectedHandler(onEvent),
                onDictionaryArticleBalloonSetPreferredDictionary = setPreferredDictionaryHandler(onEvent),
                onDictionaryArticleBalloonSwitchFace = dictionaryBalloonFaceHandler(onEvent, window, dependencies),
                onDictionaryArticleBalloonDownloadMore = {
                    pushOverlay(WorkspaceOverlay.ModuleManagement(ModuleKind.DICTIONARY, ModuleManagementDirection.MODULES))
                },
                isDictionaryArticleBalloonFavorite = { request -> isDictionaryTopicFavorite(favoriteDictionaryTopicsState, request) },
                onToggleDictionaryArticleBalloonFavorite = dictionaryTopicFavoriteToggleHandler(scope, dependencies),
                onOpenDictionaryFavorites = { pushOverlay(WorkspaceOverlay.FavoriteItems(FavoriteKind.DICTIONARY_TOPICS)) },
            ),
            dictionaryModuleQuickSelectionInput = dictionaryModuleQuickSelectionInput,
            studyContentScalePercentage = state.studyContentScalePercentage,
            studyContentScalePreviewPercentage = studyContentScalePreviewPercentageState.value,
            pinchChangesContentScale = interaction.pinchChangesContentScale,
            showControlButtonsUnderBalloon = profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
            commentaryOverDictionary = commentaryOverDictionaryBalloon,
        ),
        onActivateBibleWindow = { onActivateBibleWindow(onEvent, window.id) },
        onCurrentReferenceChanged = { reference -> onBibleCurrentReferenceChanged(onEvent, window, reference) },
        onScrollCommitted = { reference, hiddenFraction ->
            onBibleScrollCommitted(onEvent, window, reference, hiddenFraction)
        },
        onCommentaryScrollActivity = { reference ->
            onBibleCommentaryScrollActivity(showStartupSplash, onEvent, window, reference)
        },
    )
    // The window's copy / share dialog (action copy, share); its changed preferences go to the profile.
    bibleState.versesSharingOpenMode?.let { mode ->
        ua.fenvovan.mp.feature.bible.sharing.VersesSharingHost(
            dependencies = dependencies.versesSharing,
            hostSize = hostSizeState.value,
            mode = mode,
            context = ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogContext.BIBLE_WINDOW,
            windowState = bibleState,
            preferences = VersesSharingPreferences.fromProfilePrefs(profilePrefs, state.copyingSet, state.sharingSet),
            expandedGroups = profilePrefs.bible.sharing.expandedGroups.toSet(),
            moduleAbbreviationOptions = listOf(bible.moduleAbbreviation),
            onPreferencesChanged = { preferences, expandedGroups, _ ->
                viewModel.onEvent(BibleWindowUiEvent.VersesSharingPreferencesChanged(preferences, expandedGroups))
            },
            onPrimaryAction = { preferences, _ -> viewModel.onEvent(BibleWindowUiEvent.VersesSharingDialogPrimaryAction(preferences)) },
            onReportDefect = { viewModel.onEvent(BibleWindowUiEvent.VersesSharingReportDefect) },
            onDismiss = { viewModel.onEvent(BibleWindowUiEvent.VersesSharingDialogDismissed) },
            previewTextProvider = viewModel.sharing::sharePreviewText,
        )
    }
    // Persisted to the profile, then cleared, with COPY as the default action.
    LaunchedEffect(viewModel, bibleState.pendingVersesSharingPersistence) {
        val preferences = bibleState.pendingVersesSharingPersistence ?: return@LaunchedEffect
        onEvent(
            WorkspaceUiEvent.VersesSharingPreferencesChanged(
                preferences = preferences,
                expandedGroups = bibleState.pendingVersesSharingExpandedGroups,
                action = bibleState.pendingVersesSharingAction ?: VersesSharingAction.COPY,
            ),
        )
        viewModel.onEvent(BibleWindowUiEvent.ClearPendingVersesSharingPersistence)
    }
    // The window's word pronunciation editor (action tts_enhancement); the word's verse is picked
    // in the position selection.
    ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorHost(
        hostSize = hostSizeState.value,
        state = bibleState.wordPronunciationEditor,
        onEvent = viewModel::onEvent,
        onPickPlace = { pushOverlay(WorkspaceOverlay.PositionSelection(window.id, forWordPronunciationPin = true)) },
    )
    // The window's speech language and auto-off dialogs (TTS long-press menu: language row, timer).
    if (bibleState.ttsLanguageDialogVisible) {
        val ttsDisplayLanguage = Locale.current.toLanguageTag()
        val ttsUnspecifiedLanguage = stringResource(Res.string.export_into_commentary_module_language_unspecified)
        ua.fenvovan.mp.feature.tts.TtsLanguageDialog(
            bibleState.ttsLanguagePreference,
            LanguageCodes.primary(ttsDisplayLanguage),
            { code -> languageDisplayName(code, ttsDisplayLanguage, ttsUnspecifiedLanguage) },
            { viewModel.onEvent(BibleWindowUiEvent.DismissTtsLanguageDialog) },
            { preference -> viewModel.onEvent(BibleWindowUiEvent.SetTtsLanguagePreference(preference)) },
        )
    }
    if (bibleState.ttsAutoOffDialogVisible) {
        // Normalized TTS prefs supply the dialog's defaults.
        val tts = profilePrefs.tts.normalized()
        ua.fenvovan.mp.feature.bible.tts.BibleTtsAutoOffDialog(
            numChapters = tts.autoOffNumChapters,
            minutes = tts.autoOffMinutes,
            defaultInMinutes = tts.autoOffInMinutes,
            alwaysLimitOnRegularStart = tts.autoOffNumChaptersAlways,
            onConfirm = { chapters, inMinutes, minutes, always ->
                viewModel.onEvent(BibleWindowUiEvent.ConfirmTtsAutoOffAndStart(chapters, inMinutes, minutes, always))
            },
            onDismiss = { viewModel.onEvent(BibleWindowUiEvent.DismissTtsAutoOffDialog) },
        )
    }
    LaunchedEffect(viewModel, bibleState.pendingTtsProfilePersistence) {
        val preferences = bibleState.pendingTtsProfilePersistence ?: return@LaunchedEffect
        // Persisted, then cleared.
        onTtsPreferencesChanged(onEvent, preferences)
        viewModel.onEvent(BibleWindowUiEvent.ClearPendingTtsProfilePersistence)
    }
    // The verse being read aloud becomes the window's place, so a pause resumes from it.
    LaunchedEffect(viewModel, bibleState.pendingTtsNavigateReference) {
        val reference = bibleState.pendingTtsNavigateReference ?: return@LaunchedEffect
        viewModel.onEvent(BibleWindowUiEvent.ClearPendingTtsNavigate)
        // Not recorded in history, and scrolled smoothly.
        onEvent(WorkspaceUiEvent.BiblePositionSelected(window.id, reference, recordInHistory = false, smoothScroll = true))
    }
    LaunchedEffect(viewModel, bibleState.pendingSelectionModePersistence) {
        val preferences = bibleState.pendingSelectionModePersistence ?: return@LaunchedEffect
        // Persisted, then cleared.
        onSelectionModePreferencesChanged(onEvent, preferences)
        viewModel.onEvent(BibleWindowUiEvent.ClearPendingSelectionModePersistence)
    }
}

/**
 * JvmName keeps this overload apart from pushWorkspaceOverlay(onEvent, overlay), since both erase
 * to a Function1 and a WorkspaceOverlay on the JVM.
 */
@JvmName("pushWorkspaceOverlayTo")
private fun pushWorkspaceOverlay(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    overlay: WorkspaceOverlay,
) {
    pushOverlay(overlay)
}

private fun isDictionaryBalloonTopicFavorite(
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    balloonRequest: DictionaryArticleBalloonRequest,
): Boolean {
    return favoriteDictionaryTopics.value.isFavorite(balloonRequest.moduleAbbreviation, balloonRequest.topic)
}

// Blank topics cannot be stored as favorites, so they are ignored.
private fun toggleDictionaryBalloonTopicFavorite(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest,
) {
    // The topic must be non-blank before the toggle is launched.
    if (balloonRequest.topic.isNotBlank()) {
        scope.launch {
            dependencies.favoriteItemsSession.toggleDictionaryTopic(balloonRequest.moduleAbbreviation, balloonRequest.topic)
        }
    }
}

/**
 * Sends a copy of the profile prefs with only the control panel placement replaced.
 */
private fun changeControlPanelPlacement(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    placement: ControlPanelPlacement,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                workspace = profilePrefs.workspace.copy(
                    controlPanel = profilePrefs.workspace.controlPanel.copy(placement = placement),
                ),
            ),
        ),
    )
}

private fun activateFootnoteBibleHyperlink(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference,
) {
    onEvent(WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(window.id, reference))
}

private fun openCommentaryArticle(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    moduleAbbreviation: String,
    reference: BibleReference,
) {
    // The article opens with this window as the preferred one.
    onEvent(WorkspaceUiEvent.CommentaryOpenArticle(moduleAbbreviation, reference, window.id))
}

private fun openCommentaryDictionaryTopic(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    topic: String,
    linkAnchor: ModuleHtmlWordActivation?,
) {
    // Opens with this window preferred and the link anchor attached.
    onEvent(
        WorkspaceUiEvent.OpenDictionaryTopic(
            topic,
            preferredWindowId = window.id,
            linkAnchor = linkAnchor,
        ),
    )
}

// The window is focused first so that the module change applies to it.
private fun selectCommentaryModule(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    moduleAbbreviation: String,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    onEvent(WorkspaceUiEvent.CommentaryModuleSelected(window.id, moduleAbbreviation))
}

private fun selectCommentaryShowMode(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
    mode: CommentaryShowMode,
) {
    onEvent(WorkspaceUiEvent.CommentaryShowModeSelected(windowId, mode))
}

private fun changeCommentaryWindowSynchronization(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
    synchronize: Boolean,
) {
    onEvent(WorkspaceUiEvent.CommentaryWindowSynchronizationChanged(windowId, synchronize))
}

private fun closeCommentaryWindow(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
) {
    onEvent(WorkspaceUiEvent.WindowClose(windowId))
}

private fun shareCommentaryText(
    dependencies: WorkspaceScreenDependencies,
    text: String,
    subject: String,
) {
    // Shared through the commentary-for-verse text share.
    dependencies.commentaryForVerse.textShare.shareText(text, subject)
}

private fun openCommentarySearch(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    window: WorkspaceWindow,
    query: String,
) {
    pushOverlay(WorkspaceOverlay.CommentarySearch(window.id, query))
}

private fun maximizeCommentaryWindow(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
) {
    onEvent(WorkspaceUiEvent.WindowMaximize(windowId))
}

private fun isCommentaryFavorite(
    favoriteCommentaries: State<FavoriteItemsState<FavoriteCommentaryKey>>,
    moduleAbbreviation: String,
    key: FavoriteCommentaryKey,
): Boolean {
    return favoriteCommentaries.value.isFavorite(moduleAbbreviation, key)
}

// Only the "favorite" header button is handled here; other buttons are ignored.
private fun onCommentaryHeaderButtonClicked(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    buttonId: String,
) {
    // Only the favorite id is handled; other ids do nothing.
    if (buttonId == "favorite") {
        onEvent(WorkspaceUiEvent.WindowFocus(window.id))
        pushOverlay(WorkspaceOverlay.FavoriteItems(FavoriteKind.COMMENTARIES))
    }
}

private fun previewStudyContentScale(
    studyContentScalePreviewPercentage: MutableState<Int?>,
    percentage: Int?,
) {
    studyContentScalePreviewPercentage.value = percentage
}

private fun commitStudyContentScale(
    onEvent: (WorkspaceUiEvent) -> Unit,
    percentage: Int,
) {
    onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
}

// Clears the pending find query once it has been consumed by the window it was meant for.
private fun consumePendingCommentaryFindQuery(
    window: WorkspaceWindow,
    pendingCommentaryFindQuery: MutableState<Pair<String, String>?>,
) {
    // Clears only a query addressed to this window.
    if (pendingCommentaryFindQuery.value?.first == window.id) {
        pendingCommentaryFindQuery.value = null
    }
}

/**
 * Activation from a commentary window; content must be commentary content.
 */
private fun activateCommentaryModuleHtmlWord(
    onEvent: (WorkspaceUiEvent) -> Unit,
    content: WorkspaceWindowContent,
    window: WorkspaceWindow,
    activation: ModuleHtmlWordActivation,
) {
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            activation.word,
            activation.left,
            activation.top,
            activation.width,
            activation.height,
            (content as WorkspaceWindowContent.Commentary).moduleAbbreviation,
            window.id,
        ),
    )
}

// Hosts a commentary window of the workspace and routes its callbacks to workspace events and overlays.
@Composable
private fun CommentaryWorkspaceWindow(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    content: WorkspaceWindowContent.Commentary,
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    currentBibleWindow: WorkspaceWindow?,
    shownWindowIndexById: Map<String, Int>,
    onEvent: (WorkspaceUiEvent) -> Unit,
    freeformMoveResize: FreeformMoveResizeChrome,
    maximizedWindowId: String?,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    bibleWindowId: String?,
    bibleModuleAbbreviation: String?,
    favoriteCommentaries: State<FavoriteItemsState<FavoriteCommentaryKey>>,
    scope: CoroutineScope,
    commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
    commentaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    studyContentScalePreviewPercentage: MutableState<Int?>,
    lastShownWindowIndex: Int,
    pendingCommentaryFindQuery: MutableState<Pair<String, String>?>,
) {
    // reloadToken is the larger of syncFollowTick and navigationRequestId, so either one rising
    // reloads; tick 5 and request 3 give 5. Without a Bible window the sync restore arrow does not
    // point up. Switching availability follows the shown index, -1 disabling both.
    CommentaryWindowHost(
        dependencies = dependencies.commentaryWindow,
        windowId = window.id,
        moduleAbbreviation = content.moduleAbbreviation,
        bibleModuleAbbreviation = bibleModuleAbbreviation.orEmpty(),
        reference = content.effectiveReference(),
        showMode = content.showMode,
        modifier = Modifier.fillMaxSize(),
        synchronizeWindow = content.synchronizeWindow,
        reloadToken = maxOf(content.syncFollowTick, content.navigationRequestId),
        contentScalePercentage = state.studyContentScalePercentage,
        contentScalePreviewPercentage = studyContentScalePreviewPercentage.value,
        pinchChangesContentScale = profilePrefs.bible.interaction.pinchChangesContentScale,
        onContentScalePreviewChanged = { percentage ->
            previewStudyContentScale(studyContentScalePreviewPercentage, percentage)
        },
        onContentScaleCommitted = { percentage -> commitStudyContentScale(onEvent, percentage) },
        hyperlink = content.hyperlink,
        tappedFootnoteMarker = content.tappedFootnoteMarker,
        controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
        syncRestoreArrowPointsUp = currentBibleWindow?.let { bibleWindow ->
            commentarySyncRestoreArrowPointsUp(window.bounds, bibleWindow.bounds)
        } ?: false,
        windowTypeMenuProps = CommentaryWindowTypeMenuProps(
            imageVector = content.icon(),
            contentDescription = content.contentDescription(),
            canSwitchWithPrevious = (shownWindowIndexById[window.id] ?: -1) > 0,
            canSwitchWithNext = (shownWindowIndexById[window.id] ?: -1).let { index ->
                index >= 0 && index < lastShownWindowIndex
            },
            controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
            onOpen = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
            onSwitchWithPrevious = { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithPrevious(window.id)) },
            onSwitchWithNext = { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithNext(window.id)) },
            onClose = { onEvent(WorkspaceUiEvent.WindowClose(window.id)) },
            onControlPanelPlacementSelected = { placement ->
                changeControlPanelPlacement(onEvent, profilePrefs, placement)
            },
            onToggleMoveResizeMode = freeformMoveResize.onToggleMoveResizeMode,
        ),
        controlButtonArrangement = commentaryWindowControlButtonArrangement,
        isMaximized = window.id == maximizedWindowId,
        moduleQuickSelectionInput = commentaryModuleQuickSelectionInput,
        // Only a find query addressed to this window is handed over.
        pendingFindQuery = pendingCommentaryFindQuery.value?.takeIf { it.first == window.id }?.second,
        onPendingFindQueryConsumed = { consumePendingCommentaryFindQuery(window, pendingCommentaryFindQuery) },
        ttsPreferences = profilePrefs.tts,
        wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
            profilePrefs.bible.interaction.bibleWindowTapAction,
            profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
        ),
        onWordActivated = { activation -> activateCommentaryModuleHtmlWord(onEvent, content, window, activation) },
        actions = CommentaryWindowHostActions(
            onGoToReference = { reference -> activateFootnoteBibleHyperlink(onEvent, window, reference) },
            onOpenCommentaryArticle = { moduleAbbreviation, reference ->
                openCommentaryArticle(onEvent, window, moduleAbbreviation, reference)
            },
            onOpenDictionaryTopic = { topic, linkAnchor ->
                openCommentaryDictionaryTopic(onEvent, window, topic, linkAnchor)
            },
            // A tap opens the button's quick module menu; a long touch opens the full picker.
            onModuleClick = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
            onModuleLongClick = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.ModuleSelection(window.id, ModuleKind.COMMENTARY))
            },
            onModuleSelected = { moduleAbbreviation -> selectCommentaryModule(onEvent, window, moduleAbbreviation) },
            onDownloadMoreModules = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.ModuleManagement(ModuleKind.COMMENTARY))
            },
            onShowModeChangeRequested = { windowId, mode -> selectCommentaryShowMode(onEvent, windowId, mode) },
            onSynchronizeChangeRequested = { windowId, synchronize ->
                changeCommentaryWindowSynchronization(onEvent, windowId, synchronize)
            },
            onCloseRequested = { windowId -> closeCommentaryWindow(onEvent, windowId) },
            onShareText = { text, subject -> shareCommentaryText(dependencies, text, subject) },
            onOpenCommentariesForVerse = {
                if (bibleWindowId != null) {
                    // With no Bible window nothing opens.
                    pushOverlay(
                        WorkspaceOverlay.CommentaryForVerse(
                            CommentaryForVerseRequest(
                                bibleWindowId,
                                bibleModuleAbbreviation.orEmpty(),
                                content.effectiveReference(),
                            ),
                        ),
                    )
                }
            },
            onOpenCommentariesSearch = { query -> openCommentarySearch(pushOverlay, window, query) },
            onMaximizeRequested = { windowId -> maximizeCommentaryWindow(onEvent, windowId) },
            onControlButtonsConfigure = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.CommentaryWindowControlButtons)
            },
            isFavoriteCommentary = { moduleAbbreviation, key ->
                isCommentaryFavorite(favoriteCommentaries, moduleAbbreviation, key)
            },
            onToggleFavorite = {
                val key = FavoriteCommentaryKey.of(content.effectiveReference(), content.showMode)
                scope.launch {
                    // The key is built from the reference and show mode before launching, so the
                    // toggle uses what the window showed at the click.
                    dependencies.favoriteItemsSession.toggleCommentary(content.moduleAbbreviation, key)
                }
            },
            onControlButtonLongClick = { buttonId ->
                onCommentaryHeaderButtonClicked(onEvent, window, pushOverlay, buttonId)
            },
            noneCommentaryPlaceholders = listOf(
                stringResource(Res.string.commentaries_none_for_book),
                stringResource(Res.string.commentaries_none_for_current_chapter),
                stringResource(Res.string.commentaries_none_for_current_fragment),
                stringResource(Res.string.commentaries_none_for_current_verse),
            ),
        ),
    )
}

private fun isDictionaryBalloonFavorite(
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    balloonRequest: DictionaryArticleBalloonRequest,
): Boolean {
    val favorites = favoriteDictionaryTopics.value
    return favorites.isFavorite(balloonRequest.moduleAbbreviation, balloonRequest.topic)
}

private fun openDictionaryBalloon(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest,
) {
    val topic = balloonRequest.topic
    if (topic.isBlank()) {
        return
    }
    scope.launch {
        toggleBalloonDictionaryTopic(dependencies, balloonRequest)
    }
}

private fun updateControlPanelPlacement(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    placement: ControlPanelPlacement,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                workspace = profilePrefs.workspace.copy(
                    controlPanel = profilePrefs.workspace.controlPanel.copy(
                        placement = placement,
                    ),
                ),
            ),
        ),
    )
}

private fun notesFolderChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    folderPath: String,
) {
    onEvent(WorkspaceUiEvent.NotesFolderChanged(window.id, folderPath))
}

private fun notesNoteOpened(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    notePath: String,
    folderPath: String,
) {
    onEvent(
        WorkspaceUiEvent.NotesNoteOpened(
            windowId = window.id,
            noteRelativePath = notePath,
            folderRelativePath = folderPath,
        ),
    )
}

private fun notesNoteClosed(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    folderPath: String,
) {
    onEvent(
        WorkspaceUiEvent.NotesNoteClosed(
            windowId = window.id,
            folderRelativePath = folderPath,
        ),
    )
}

private fun windowMaximize(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
) {
    onEvent(WorkspaceUiEvent.WindowMaximize(windowId))
}

private fun openNotesSearch(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    content: WorkspaceWindowContent,
    initialQuery: String,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(
        WorkspaceOverlay.NotesSearch(
            windowId = window.id,
            initialQuery = initialQuery,
            folderRelativePath = (content as WorkspaceWindowContent.Notes).currentFolderPath,
        ),
    )
}

private fun notesProfileChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    noteProfile: NoteProfileContent,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(note = noteProfile),
        ),
    )
}

private fun notesCountdownChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    info: String,
    endTimeMs: Long,
) {
    onEvent(
        WorkspaceUiEvent.NotesCountdownChanged(
            windowId = window.id,
            countdownInfo = info,
            countdownEndTimeMs = endTimeMs,
        ),
    )
}

/**
 * Available editing adds the window with true; unavailable removes it, so the map holds only
 * windows that can edit.
 */
private fun setNotesEditing(
    window: WorkspaceWindow,
    notesEditingEnabledByWindowIdDelegate: MutableState<Map<String, Boolean>>,
    available: Boolean,
) {
    notesEditingEnabledByWindowIdDelegate.notesEditingEnabledByWindowId =
        if (available) {
                notesEditingEnabledByWindowIdDelegate.notesEditingEnabledByWindowId + (window.id to true)
            } else {
                notesEditingEnabledByWindowIdDelegate.notesEditingEnabledByWindowId - window.id
            }
}

private fun remarkReferenceActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: RecognizedReference,
) {
    onEvent(WorkspaceUiEvent.RemarkReferenceActivated(window.id, reference))
}

private fun moduleHtmlWordActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    activation: ModuleHtmlWordActivation,
) {
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            word = activation.word,
            left = activation.left,
            top = activation.top,
            width = activation.width,
            height = activation.height,
            preferredWindowId = window.id,
        ),
    )
}

private fun notesContentScaleChanged(
    notesContentScalePreviewPercentageDelegate: MutableState<Int?>,
    percentage: Int?,
) {
    setNotesContentScalePreviewPercentage(notesContentScalePreviewPercentageDelegate, percentage)
}

private fun notesContentScaleCommitted(
    onEvent: (WorkspaceUiEvent) -> Unit,
    percentage: Int,
) {
    onEvent(WorkspaceUiEvent.WorkspaceNotesContentScaleCommitted(percentage))
}

// The pending focus is dropped when it targets this window or targets no window at all.
private fun clearNotesSearchFocus(
    window: WorkspaceWindow,
    pendingNotesSearchFocusDelegate: MutableState<Pair<String, Int>?>,
) {
    // Clears a focus addressed to this window.
    if (pendingNotesSearchFocus(pendingNotesSearchFocusDelegate)?.first == window.id) {
        setPendingNotesSearchFocus(pendingNotesSearchFocusDelegate, null)
    } else if (pendingNotesSearchFocus(pendingNotesSearchFocusDelegate)?.first.isNullOrEmpty()) {
        setPendingNotesSearchFocus(pendingNotesSearchFocusDelegate, null)
    }
}

private fun clearNotesEnterEditMode(
    window: WorkspaceWindow,
    pendingNotesEnterEditModeDelegate: MutableState<Pair<String, String>?>,
) {
    // Only a request for this window is cleared.
    if (pendingNotesEnterEditMode(pendingNotesEnterEditModeDelegate)?.first == window.id) {
        setPendingNotesEnterEditMode(pendingNotesEnterEditModeDelegate, null)
    }
}

// Builds the content of a notes window and wires its state and callbacks into the note window host.
@Composable
private fun notesWindowContent(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    content: WorkspaceWindowContent.Notes,
    profilePrefs: ProfilePrefs,
    notesContentScale: Int,
    notesContentScalePreviewPercentage: MutableState<Int?>,
    maximizedWindowId: String?,
    shownWindowIndexById: Map<String, Int>,
    lastShownWindowIndex: Int,
    freeformMoveResize: FreeformMoveResizeChrome,
    state: WorkspaceScreenState,
    notesModuleLanguage: MutableState<String>,
    sourceBible: WorkspaceWindowContent.Bible?,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    onEvent: (WorkspaceUiEvent) -> Unit,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    pendingNotesSearchFocus: MutableState<Pair<String, Int>?>,
    pendingNotesEnterEditMode: MutableState<Pair<String, String>?>,
    notesEditingEnabledByWindowId: MutableState<Map<String, Boolean>>,
) {
    // Only the pending append aimed at this window.
    val appendSelectionToNote = state.pendingAppendSelectionToNote
        ?.takeIf { it.targetWindowId == window.id }
    // A focus with an empty window id applies to any notes window; the second value is the line.
    val firstVisibleSearchLine = pendingNotesSearchFocus.value
        ?.takeIf { it.first == window.id || it.first.isEmpty() }
        ?.second
    // Only an edit request addressed to this window.
    val emptyNoteLineToEdit = pendingNotesEnterEditMode.value
        ?.takeIf { it.first == window.id }
        ?.second
    // Switching availability follows the shown index; the consumed callbacks clear each pending
    // request once the host has used it.
    ua.fenvovan.mp.feature.note.window.NoteWindowHost(
        dependencies = dependencies.noteWindow,
        windowId = window.id,
        currentFolderPath = content.currentFolderPath,
        currentNotePath = content.currentNotePath,
        notesModuleLanguage = notesModuleLanguage.value,
        sourceBibleModuleAbbreviation = sourceBible?.moduleAbbreviation.orEmpty(),
        recognizeModuleAbbreviationsInReferences =
            profilePrefs.bible.remarkEditing.recognizeModuleAbbreviationsInReferences,
        capitalizeSentences = profilePrefs.bible.remarkEditing.capitalizeSentences,
        modifier = Modifier.fillMaxSize(),
        controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
        isMaximized = window.id == maximizedWindowId,
        contentScaleFontScale = notesContentScale,
        contentScalePreviewFontScale = notesContentScalePreviewPercentage.value,
        pinchChangesContentScale = profilePrefs.bible.interaction.pinchChangesContentScale,
        onContentScalePreviewFontScaleChange = { percentage ->
            notesContentScaleChanged(notesContentScalePreviewPercentage, percentage)
        },
        onContentScaleFontScaleChange = { percentage -> notesContentScaleCommitted(onEvent, percentage) },
        noteWindowControlButtonArrangement = noteWindowControlButtonArrangement,
        noteFormattingControlButtonArrangement = state
            .noteFormattingControlButtonArrangement,
        notesTemplateRelativePath =
            profilePrefs.note.notesTemplateRelativePath,
        profileNoteContent = profilePrefs.note,
        profileTtsContent = profilePrefs.tts,
        dailyReadingCountdownText = content.countdownInfo,
        dailyReadingCountdownEndTimeMillis = content.countdownEndTimeMs,
        windowTypeMenuProps = NoteWindowTypeMenuProps(
            imageVector = content.icon(),
            contentDescription = content.contentDescription(),
            canSwitchWithPrevious = (shownWindowIndexById[window.id] ?: -1) > 0,
            canSwitchWithNext = (shownWindowIndexById[window.id] ?: -1).let { index ->
                index >= 0 && index < lastShownWindowIndex
            },
            controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
            onOpen = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            },
            onSwitchWithPrevious = {
                onEvent(WorkspaceUiEvent.SwitchBibleWindowWithPrevious(window.id))
            },
            onSwitchWithNext = {
                onEvent(WorkspaceUiEvent.SwitchBibleWindowWithNext(window.id))
            },
            onClose = {
                onEvent(WorkspaceUiEvent.WindowClose(window.id))
            },
            onControlPanelPlacementSelected = { placement ->
                changeControlPanelPlacement(onEvent, profilePrefs, placement)
            },
            onToggleMoveResizeMode = freeformMoveResize.onToggleMoveResizeMode,
        ),
        appendSelectionToNote = appendSelectionToNote,
        onAppendSelectionToNoteConsumed = {
            onEvent(WorkspaceUiEvent.ClearPendingAppendSelectionToNote)
        },
        searchFocusLine = firstVisibleSearchLine,
        onSearchFocusConsumed = {
            clearNotesSearchFocus(window, pendingNotesSearchFocus)
        },
        emptyNoteLineToEdit = emptyNoteLineToEdit,
        onEnterEditModeConsumed = {
            clearNotesEnterEditMode(window, pendingNotesEnterEditMode)
        },
        actions = NoteWindowHostActions(
            onFolderChanged = { folderPath -> notesFolderChanged(onEvent, window, folderPath) },
            onNoteOpened = { notePath, folderPath -> notesNoteOpened(onEvent, window, notePath, folderPath) },
            onNoteClosed = { folderPath -> notesNoteClosed(onEvent, window, folderPath) },
            onCloseWindow = { onEvent(WorkspaceUiEvent.WindowClose(window.id)) },
            onMaximizeRequested = { windowId -> windowMaximize(onEvent, windowId) },
            onControlButtonsConfigure = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.NoteWindowControlButtons)
            },
            onFormattingButtonsConfigure = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.NoteFormattingControlButtons)
            },
            onOpenNotesSelect = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(
                    WorkspaceOverlay.NotesSelect(
                        windowId = window.id,
                        folderRelativePath = content.currentFolderPath,
                        currentNoteRelativePath = content.currentNotePath,
                    ),
                )
            },
            onOpenNotesSearch = { query -> openNotesSearch(onEvent, window, pushOverlay, content, query) },
            onNoteProfileChanged = { updatedNoteContent ->
                notesProfileChanged(onEvent, profilePrefs, updatedNoteContent)
            },
            onCountdownChanged = { info, endTimeMs -> notesCountdownChanged(onEvent, window, info, endTimeMs) },
            onEditingAvailabilityChanged = { available ->
                setNotesEditing(window, notesEditingEnabledByWindowId, available)
            },
            onBibleReferenceActivated = { reference -> remarkReferenceActivated(onEvent, window, reference) },
            wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                tapAction = profilePrefs.bible.interaction.bibleWindowTapAction,
                lookupTappedAncillaryWindowWords =
                    profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
            ),
            onWordActivated = { activation -> moduleHtmlWordActivated(onEvent, window, activation) },
        ),
    )
}

// Body of a single workspace window: picks the content kind (Bible, Commentary,
// Dictionary or Notes) and builds its control buttons, balloons and appearance overrides.
@Composable
@Suppress("LongParameterList", "LongMethod")
internal fun WorkspaceWindowBody(
    window: WorkspaceWindow,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    dependencies: WorkspaceScreenDependencies,
    profilePrefs: ProfilePrefs,
    bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement,
    state: WorkspaceScreenState,
    favoriteMainMenuButtons: List<WindowControlButtonDescriptor>,
    favoriteMainMenuButtonIds: List<String>,
    loadBibleModuleLanguage: suspend (String, Int?) -> String?,
    appearanceStyle: AppearanceStyle,
    windows: List<WorkspaceWindow>,
    showStartupSplash: Boolean,
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    favoriteDictionaryTopicsState: State<FavoriteItemsState<String>>,
    scope: CoroutineScope,
    topicCandidatesEntryForWindow: WorkspaceOverlayEntry?,
    topicCandidatesRequestForWindow: DictionaryTopicCandidatesRequest?,
    windowPixelRect: WorkspaceWindowPixelRect,
    loadWindowModuleAppearanceStyle: suspend (String, String, Int?) -> AppearanceStyle?,
    deviceAppState: DeviceAppState?,
    menuActions: WorkspaceMenuActionHandlers,
    appearanceMode: AppearanceMode,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    density: Density,
    activeWindowId: String?,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    activeWindowIsBible: Boolean,
    maximizedWindowId: String?,
    copyingSet: String?,
    sharingSet: String?,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    lexiconModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    contentScalePreviewPercentage: Int?,
    editableNoteWindowCandidates: List<WorkspaceWindow>,
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    commentaryOverDictionaryBalloon: Boolean,
    crossReferencesInBibleTextFilter: CrossReferenceInBibleTextFilter,
    bibleActionModeButtonArrangements: BibleActionModeButtonArrangements,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int?,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowIdState: MutableState<String?>,
    wordLookupMenuAnchorButtonIdState: MutableState<String?>,
    wordLookupMenuOpenState: MutableState<Boolean>,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    favoriteCommentariesState: State<FavoriteItemsState<FavoriteCommentaryKey>>,
    handleOpenAnnotationsForVerse: (BibleReference) -> Unit,
    handleAnnotationBibleCreate: (BibleReference) -> Unit,
    handleMemorizeBibleCreate: (BibleReference) -> Unit,
    userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    shownWindowIndexById: Map<String, Int>,
    freeformMoveResize: FreeformMoveResizeChrome,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    annotationsContentReloadRequestIdState: MutableState<Long>,
    userDefinedCrossReferencesRequestState: MutableState<UserDefinedCrossReferencesRequest?>,
    crossReferencesContentReloadRequestIdState: MutableState<Long>,
    hostSizeState: MutableState<IntSize>,
    overlays: List<WorkspaceOverlayEntry>,
    studyContentScalePreviewPercentageState: MutableState<Int?>,
    studyBalloonReturnCanGoBackState: MutableState<Boolean>,
    studyBalloonReturnWindowIdState: MutableState<String?>,
    inlineControlButtonIdsByWindowIdState: MutableState<Map<String, List<String>>>,
    nightModeFollowMenuAnchorButtonIdState: MutableState<String?>,
    nightModeFollowMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonIdState: MutableState<String?>,
    profileDeviceSettingsMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuExpandedState: MutableState<Boolean>,
    bibleTtsLongPressAnchorButtonIdState: MutableState<String?>,
    bibleTtsLongPressMenuWindowIdState: MutableState<String?>,
    controlButtonBoundsByWindowIdState: MutableState<Map<String, Map<String, Rect>>>,
    contentScaleSourceWindowIdState: MutableState<String?>,
    contentScaleReleaseHoldState: MutableState<Boolean>,
    bibleContentScalePreviewPercentageState: MutableState<Int?>,
    overflowMenuLayoutReportState: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    bibleSessionState: State<BibleSessionState>,
    lastShownWindowIndex: Int,
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (String) -> String?,
    displayWindow: WorkspaceWindow?,
    currentBibleWindow: WorkspaceWindow?,
    commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
    commentaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    pendingCommentaryFindQueryState: MutableState<Pair<String, String>?>,
    dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
    firstShownDictionaryWindowId: String?,
    freeformWindowMove: FreeformWindowMoveCallbacks,
    activeBibleLanguageState: MutableState<String>,
    notesContentScalePreviewPercentageState: MutableState<Int?>,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    pendingNotesSearchFocusState: MutableState<Pair<String, Int>?>,
    pendingNotesEnterEditModeState: MutableState<Pair<String, String>?>,
    notesEditingEnabledByWindowIdState: MutableState<Map<String, Boolean>>,
) {
    // Each content kind gets its own host.
    when (val content = window.content) {
        is WorkspaceWindowContent.Bible -> {
            // Next module availability from the quick selection.
            val canGoToNextBibleModule = WindowModuleQuickSelection.nextModuleAbbreviation(
                bibleModuleQuickSelectionInput,
                content.moduleAbbreviation,
            ) != null
            // Starts false and loads in a coroutine restarted on module change; the previous
            // answer stays until the new one arrives.
            val hasModuleIntroduction by produceState(false, content.moduleAbbreviation) {
                value = dependencies.bibleModuleIntroductionLoader.hasModuleIntroduction(content.moduleAbbreviation)
            }
            // Arguments are positional, in the function's order.
            val allControlButtons = bibleWindowControlButtons(
                content.currentBibleReference(),
                content.navigationHistory,
                profilePrefs.bible.interaction.takingIntoAccountModuleInNavigationHistory,
                profilePrefs.bible.interaction.bibleWordActions.hyperlink,
                bibleWindowControlButtonArrangement.normalizedWordLookupActionTextButtonMaxStandardWidths(),
                canGoToNextBibleModule,
                hasModuleIntroduction,
                state.resolvedShownFeatures(window.id),
            )
            // Descriptors indexed by id, favorite menu buttons after the window buttons;
            // associateBy keeps the last of equal ids.
            val controlButtonsById = (allControlButtons + favoriteMainMenuButtons).associateBy { it.id }
            // Ids without a descriptor, like content_width where it is not offered, are dropped.
            val selectedControlButtons = BibleWindowControlButtonArrangements
                .orderedSelectedItemIds(bibleWindowControlButtonArrangement, favoriteMainMenuButtonIds)
                .mapNotNull(controlButtonsById::get)
            // Whether the features button is among the selected buttons.
            val featuresButtonShown = selectedControlButtons.any { it.id == "features" }
            val menuEditScopeThisWindowOnly = state.menuEditScopeThisWindowOnly(window.id)
            val bibleShownFeatures = state.resolvedShownFeatures(window.id)
            val menuShownFeatures = state.displayShownFeatures(window.id)
            val moduleShownFeatures =
                profilePrefs.bible.interaction.moduleShownFeatures[content.moduleAbbreviation]
            // This window's content scale, taking the preview percentage into account.
            val displayContentScale = state.resolvedBibleContentScalePercentage(window.id, contentScalePreviewPercentage)
            val currentBookNumber = content.currentBibleReference().bookNumber
            // Plain remember, so the previous language stays until the effect loads the new one;
            // it is empty before the first load.
            val moduleLanguageState = remember { mutableStateOf("") }
            // Reloaded on module or book change; a null language becomes empty.
            LaunchedEffect(content.moduleAbbreviation, currentBookNumber) {
                moduleLanguageState.value = loadBibleModuleLanguage(content.moduleAbbreviation, currentBookNumber).orEmpty()
            }
            // A per-window style is applied only when this window differs from the shared appearance.
            val perWindowAppearanceStyle =
                if (state.shouldOverrideWindowAppearanceStyle(
                        window.id,
                        content.moduleAbbreviation,
                        moduleLanguageState.value,
                    )
                ) {
                    // The style resolved for this window on top of the shared one.
                    state.resolvedAppearanceStyle(window.id, appearanceStyle)
                } else {
                    null
                }
            // A full-size box hosts the layer; arguments are positional.
            Box(modifier = Modifier.fillMaxSize()) {
                // A null style keeps the current appearance.
                ProvideBibleWindowAppearanceStyle(perWindowAppearanceStyle) {
                    // displayWindow falls back to window.
                    WorkspaceWindowLayer(
                        window,
                        perWindowAppearanceStyle,
                        appearanceStyle,
                        displayContentScale,
                        loadWindowModuleAppearanceStyle,
                        dependencies,
                        deviceAppState,
                        menuActions,
                        appearanceMode,
                        navigationHistoryPopupWindowId,
                        navigationHistoryPopupAnchorButtonId,
                        density,
                        content,
                        activeWindowId,
                        windows,
                        synchronizeBibleWindows,
                        workspaceActive,
                        showStartupSplash,
                        activeWindowIsBible,
                        state,
                        profilePrefs,
                        maximizedWindowId,
                        featuresButtonShown,
                        copyingSet,
                        sharingSet,
                        dictionaryModuleQuickSelectionInput,
                        lexiconModuleQuickSelectionInput,
                        contentScalePreviewPercentage,
                        menuEditScopeThisWindowOnly,
                        moduleShownFeatures,
                        editableNoteWindowCandidates,
                        commentaryArticleBalloonRequest,
                        commentaryOverDictionaryBalloon,
                        bibleShownFeatures,
                        menuShownFeatures,
                        crossReferencesInBibleTextFilter,
                        bibleModuleQuickSelectionInput,
                        bibleActionModeButtonArrangements,
                        selectedControlButtons,
                        presentBookNumbersSorted,
                        maxChapterNumberForBook,
                        positionSelectionTip,
                        positionEntryTip,
                        positionSelectionLongTouchTip,
                        positionEntryLongTouchTip,
                        onEvent,
                        pushOverlay,
                        menuCurrentBibleReference,
                        wordLookupMenuWindowIdState,
                        wordLookupMenuAnchorButtonIdState,
                        scope,
                        wordLookupMenuOpenState,
                        navigationHistoryClearItemText,
                        navigationHistoryCopyItemText,
                        navigationHistoryLastStrongUsageItemText,
                        navigationHistoryLastCrossReferencesItemText,
                        scrollShortcutRegistry,
                        horizontalSwipeHandler,
                        studyBalloonReturnHistory,
                        favoriteCommentariesState,
                        favoriteDictionaryTopicsState,
                        handleOpenAnnotationsForVerse,
                        handleAnnotationBibleCreate,
                        handleMemorizeBibleCreate,
                        userDefinedCrossReferencesViewModel,
                        freeArrangement,
                        isWorkspaceMaximized,
                        shownWindowIndexById,
                        freeformMoveResize,
                        annotationsLaidOutByWindow,
                        annotationsContentReloadRequestIdState,
                        userDefinedCrossReferencesRequestState,
                        crossReferencesContentReloadRequestIdState,
                        hostSizeState,
                        overlays,
                        studyContentScalePreviewPercentageState,
                        moduleLanguageState,
                        studyBalloonReturnCanGoBackState,
                        studyBalloonReturnWindowIdState,
                        inlineControlButtonIdsByWindowIdState,
                        nightModeFollowMenuAnchorButtonIdState,
                        nightModeFollowMenuWindowIdState,
                        profileDeviceSettingsMenuAnchorButtonIdState,
                        profileDeviceSettingsMenuWindowIdState,
                        profileDeviceSettingsMenuExpandedState,
                        bibleTtsLongPressAnchorButtonIdState,
                        bibleTtsLongPressMenuWindowIdState,
                        controlButtonBoundsByWindowIdState,
                        contentScaleSourceWindowIdState,
                        contentScaleReleaseHoldState,
                        bibleContentScalePreviewPercentageState,
                        overflowMenuLayoutReportState,
                        bibleSessionState,
                        lastShownWindowIndex,
                        navigationHistoryPopupItems,
                        navigationHistoryPopupHighlightIndex,
                        navigationHistoryPopupHasCopyItem,
                        formatNavigationHistoryForCopy,
                        displayWindow ?: window,
                    )
                }
            }
        }

        is WorkspaceWindowContent.Commentary -> {
            // Module of the first Bible window, shown or not, otherwise the profile's primary
            // module.
            val bibleModuleAbbreviation =
                windows.firstOrNull { it.content is WorkspaceWindowContent.Bible }
                    ?.let { (it.content as WorkspaceWindowContent.Bible).moduleAbbreviation }
                    ?: profilePrefs.workspace.primaryBibleModuleAbbreviation
            // The first Bible window's id, or null when none exists.
            val bibleWindowId = windows.firstOrNull { it.content is WorkspaceWindowContent.Bible }?.id
            // While the splash shows, only a background is drawn.
            if (showStartupSplash) {
                Box(Modifier.fillMaxSize().background(interfaceStyleColors().background))
            } else {
                // Balloons from this window, at the study content scale.
                WorkspaceAncillaryDictionaryBalloonHost(
                    window.id,
                    state.dictionaryArticleBalloonStack.entries.filter { it.sourceWindowId == window.id },
                    ModuleHtmlArticleBalloonHostDependencies(
                        dependencies.commentaryWindow.loader,
                        dependencies.dictionaryWindow.loader,
                        dependencies.commentaryWindow.htmlBaseUrl,
                        dependencies.dictionaryWindow.htmlBaseUrl,
                        profilePrefs.bible.strongShowing,
                    ),
                    state.studyContentScalePercentage,
                    studyContentScalePreviewPercentageState.value,
                    profilePrefs.bible.interaction.pinchChangesContentScale,
                    profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
                    wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                        profilePrefs.bible.interaction.bibleWindowTapAction,
                        profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
                    ),
                    onEvent = onEvent,
                    pushOverlay = { overlay: WorkspaceOverlay -> pushOverlay(overlay) },
                    isDictionaryFavorite = { request: DictionaryArticleBalloonRequest ->
                        isDictionaryTopicFavorite(favoriteDictionaryTopicsState, request)
                    },
                    onToggleDictionaryFavorite = { request: DictionaryArticleBalloonRequest ->
                        toggleDictionaryBalloonTopicFavorite(scope, dependencies, request)
                    },
                    topicCandidatesOverlayId = topicCandidatesEntryForWindow?.id,
                    topicCandidatesRequest = topicCandidatesRequestForWindow,
                    controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
                    hostWidthPx = windowPixelRect.width,
                    hostHeightPx = windowPixelRect.height,
                ) {
                    // Arguments are positional, in CommentaryWorkspaceWindow's order.
                    CommentaryWorkspaceWindow(
                        dependencies,
                        window,
                        content,
                        state,
                        profilePrefs,
                        currentBibleWindow,
                        shownWindowIndexById,
                        onEvent,
                        freeformMoveResize,
                        maximizedWindowId,
                        pushOverlay,
                        bibleWindowId,
                        bibleModuleAbbreviation,
                        favoriteCommentariesState,
                        scope,
                        commentaryWindowControlButtonArrangement,
                        commentaryModuleQuickSelectionInput,
                        studyContentScalePreviewPercentageState,
                        lastShownWindowIndex,
                        pendingCommentaryFindQueryState,
                    )
                }
            }
        }

        is WorkspaceWindowContent.Dictionary -> {
            // Lexicon face when the kind is LEXICON.
            val isLexiconFace = content.windowKind == DictionaryWindowKind.LEXICON
            // Dictionary balloons use the study scale too.
            WorkspaceAncillaryDictionaryBalloonHost(
                window.id,
                state.dictionaryArticleBalloonStack.entries.filter { it.sourceWindowId == window.id },
                ModuleHtmlArticleBalloonHostDependencies(
                    dependencies.commentaryWindow.loader,
                    dependencies.dictionaryWindow.loader,
                    dependencies.commentaryWindow.htmlBaseUrl,
                    dependencies.dictionaryWindow.htmlBaseUrl,
                    profilePrefs.bible.strongShowing,
                ),
                state.studyContentScalePercentage,
                studyContentScalePreviewPercentageState.value,
                profilePrefs.bible.interaction.pinchChangesContentScale,
                profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
                wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                    profilePrefs.bible.interaction.bibleWindowTapAction,
                    profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
                ),
                onEvent = onEvent,
                pushOverlay = { overlay: WorkspaceOverlay -> pushOverlay(overlay) },
                isDictionaryFavorite = { request: DictionaryArticleBalloonRequest ->
                    isDictionaryTopicFavorite(favoriteDictionaryTopicsState, request)
                },
                onToggleDictionaryFavorite = { request: DictionaryArticleBalloonRequest ->
                    toggleDictionaryBalloonTopicFavorite(scope, dependencies, request)
                },
                topicCandidatesOverlayId = topicCandidatesEntryForWindow?.id,
                topicCandidatesRequest = topicCandidatesRequestForWindow,
                controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
                hostWidthPx = windowPixelRect.width,
                hostHeightPx = windowPixelRect.height,
            ) {
                // Arguments are positional, in DictionaryWindowAdapter's order.
                DictionaryWindowAdapter(
                    dependencies,
                    window,
                    content,
                    profilePrefs,
                    scope,
                    pushOverlay,
                    maximizedWindowId,
                    state,
                    onEvent,
                    dictionaryWindowControlButtonArrangement,
                    shownWindowIndexById,
                    lastShownWindowIndex,
                    firstShownDictionaryWindowId,
                    isLexiconFace,
                    lexiconModuleQuickSelectionInput,
                    dictionaryModuleQuickSelectionInput,
                    freeformWindowMove,
                    freeformMoveResize,
                    navigationHistoryClearItemText,
                    navigationHistoryLastStrongUsageItemText,
                    navigationHistoryLastCrossReferencesItemText,
                    navigationHistoryPopupWindowId,
                    navigationHistoryPopupAnchorButtonId,
                    density,
                    favoriteDictionaryTopicsState,
                    studyContentScalePreviewPercentageState,
                    activeBibleLanguageState,
                    controlButtonBoundsByWindowIdState,
                    navigationHistoryPopupItems,
                    navigationHistoryPopupHighlightIndex,
                )
            }
        }

        is WorkspaceWindowContent.Notes -> {
            // Notes follow the active Bible window, or the first Bible window when none is active.
            val sourceBible =
                windows.firstOrNull { it.id == activeWindowId }?.content as? WorkspaceWindowContent.Bible
                    ?: windows.mapNotNull { it.content as? WorkspaceWindowContent.Bible }.firstOrNull()
            // Keyed on the module, so a module change resets the language to en.
            val notesModuleLanguageState = remember(sourceBible?.moduleAbbreviation) { mutableStateOf("en") }
            LaunchedEffect(sourceBible?.moduleAbbreviation) {
                // Without a source Bible the language stays en.
                if (sourceBible != null) {
                    // The book number is read when the effect runs but is not a key.
                    notesModuleLanguageState.value = loadBibleModuleLanguage(
                        sourceBible.moduleAbbreviation,
                        sourceBible.currentBibleReference().bookNumber,
                    ) ?: "en"
                }
            }
            // Notes windows use the notes content scale.
            val notesContentScale = state.notesContentScalePercentage
            // Balloons in notes windows use the notes scale as well.
            WorkspaceAncillaryDictionaryBalloonHost(
                window.id,
                state.dictionaryArticleBalloonStack.entries.filter { it.sourceWindowId == window.id },
                ModuleHtmlArticleBalloonHostDependencies(
                    dependencies.commentaryWindow.loader,
                    dependencies.dictionaryWindow.loader,
                    dependencies.commentaryWindow.htmlBaseUrl,
                    dependencies.dictionaryWindow.htmlBaseUrl,
                    profilePrefs.bible.strongShowing,
                ),
                notesContentScale,
                notesContentScalePreviewPercentageState.value,
                profilePrefs.bible.interaction.pinchChangesContentScale,
                profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
                wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                    profilePrefs.bible.interaction.bibleWindowTapAction,
                    profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
                ),
                onEvent = onEvent,
                pushOverlay = { overlay: WorkspaceOverlay -> pushOverlay(overlay) },
                isDictionaryFavorite = { request: DictionaryArticleBalloonRequest ->
                    isDictionaryTopicFavorite(favoriteDictionaryTopicsState, request)
                },
                onToggleDictionaryFavorite = { request: DictionaryArticleBalloonRequest ->
                    toggleDictionaryBalloonTopicFavorite(scope, dependencies, request)
                },
                topicCandidatesOverlayId = topicCandidatesEntryForWindow?.id,
                topicCandidatesRequest = topicCandidatesRequestForWindow,
                controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
                hostWidthPx = windowPixelRect.width,
                hostHeightPx = windowPixelRect.height,
            ) {
                // Named arguments, so their order does not matter.
                notesWindowContent(
                    dependencies = dependencies,
                    window = window,
                    content = content,
                    sourceBible = sourceBible,
                    profilePrefs = profilePrefs,
                    maximizedWindowId = maximizedWindowId,
                    state = state,
                    shownWindowIndexById = shownWindowIndexById,
                    onEvent = onEvent,
                    freeformMoveResize = freeformMoveResize,
                    pushOverlay = pushOverlay,
                    notesContentScale = notesContentScale,
                    noteWindowControlButtonArrangement = noteWindowControlButtonArrangement,
                    notesModuleLanguage = notesModuleLanguageState,
                    notesContentScalePreviewPercentage = notesContentScalePreviewPercentageState,
                    lastShownWindowIndex = lastShownWindowIndex,
                    pendingNotesSearchFocus = pendingNotesSearchFocusState,
                    pendingNotesEnterEditMode = pendingNotesEnterEditModeState,
                    notesEditingEnabledByWindowId = notesEditingEnabledByWindowIdState,
                )
            }
        }
    }
}

private fun tileResizeSeparatorDrag(
    onWindowResized: (String, Offset, IntSize) -> Unit,
    separator: TileSeparator,
    hostSize: IntSize
): (PointerInputChange, Offset) -> Unit =
    { _, dragAmount ->
        // Only the vertical component of the drag is forwarded.
        val windowId = separator.windowId
        onWindowResized(windowId, Offset(0f, dragAmount.y), hostSize)
    }

private fun DrawScope.drawTileSeparatorHighlight(
    thickness: Dp,
    vertical: Boolean,
    color: Color,
    separatorCenterInBoxPx: Float
) {
    val thicknessPx = thickness.toPx()
    if (vertical) {
        drawRect(
            color = color,
            topLeft = Offset(separatorCenterInBoxPx - thicknessPx / 2f, 0f),
            size = Size(thicknessPx, size.height)
        )
    } else {
        drawRect(
            color = color,
            topLeft = Offset(0f, separatorCenterInBoxPx - thicknessPx / 2f),
            size = Size(size.width, thicknessPx)
        )
    }
}

/**
 * Here spacing is the gap between marks, and the step is thickness plus spacing. Three marks with
 * thickness 2 and spacing 4 put centres at c-6, c and c+6.
 */
private fun DrawScope.drawTileResizeGripMark(
    markThickness: Dp,
    spacing: Dp,
    markLength: Dp,
    markCount: Int,
    vertical: Boolean,
    separatorCenterInBoxPx: Float,
    gripColor: Color
) {
    val thicknessPx = markThickness.toPx()
    val stepPx = thicknessPx + spacing.toPx()
    val markLengthPx = markLength.toPx()
    val middleIndex = (markCount - 1) / 2f
    val along = if (vertical) size.height else size.width
    val alongStart = (along - markLengthPx) / 2f
    val alongEnd = alongStart + markLengthPx

    // Marks are spread symmetrically around the separator center.
    for (index in 0 until markCount) {
        val centerPx = separatorCenterInBoxPx + (index - middleIndex) * stepPx
        if (vertical) {
            drawLine(
                color = gripColor,
                start = Offset(centerPx, alongStart),
                end = Offset(centerPx, alongEnd),
                strokeWidth = thicknessPx,
                cap = StrokeCap.Butt
            )
        } else {
            drawLine(
                color = gripColor,
                start = Offset(alongStart, centerPx),
                end = Offset(alongEnd, centerPx),
                strokeWidth = thicknessPx,
                cap = StrokeCap.Butt
            )
        }
    }
}

private val mergedTileSeparatorsOrder =
    compareBy<TileSeparator>({ it.positionFraction }, { it.startFraction })

@Composable
private fun exitConfirmationConfirmButton(onConfirm: () -> Unit): Unit =
    PrimaryActionButton(onConfirm) {
        Text(stringResource(Res.string.exit_action))
    }

@Composable
private fun exitConfirmationDismissButton(onDismiss: () -> Unit): Unit =
    SecondaryActionButton(onDismiss) {
        Text(stringResource(Res.string.cancel_action))
    }

@Composable private fun ExitConfirmationDialogContent(
    clearCache: Boolean,
    onClearCacheChange: (Boolean) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
    ) {
        Text(
            text = stringResource(Res.string.exit_confirm_message),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        SettingsCheckboxRow(
            checked = clearCache,
            label = stringResource(Res.string.action_clear_cache),
            onCheckedChange = onClearCacheChange,
        )
    }
}

@Composable private fun ActiveProfileCloudUpdateApply(onApply: () -> Unit) {
    PrimaryActionButton(onClick = onApply, content = { Text("Apply") })
}

@Composable private fun ActiveProfileCloudUpdateDiscard(onDiscard: () -> Unit) {
    SecondaryActionButton(onClick = onDiscard, content = { Text("Discard") })
}

/**
 * This overload tracks the press separately from the drag, so the highlight stays on while the
 * pointer is still down after a drag ends.
 */
private fun Modifier.tileSeparatorGestures(
    onHeldChange: (Boolean) -> Unit,
    onDragStart: () -> Unit,
    onDrag: (PointerInputChange, Offset) -> Unit,
    vararg keys: Any,
): Modifier = composed {
    // Session shared by the two pointer handlers below.
    val session = remember { TileSeparatorGestureSession() }
    // Latest callbacks are used without restarting the gesture coroutines.
    val latestOnHeldChange by rememberUpdatedState(onHeldChange)
    val latestOnDragStart by rememberUpdatedState(onDragStart)
    val latestOnDrag by rememberUpdatedState(onDrag)
    // Tracks the pressed state separately from drag detection.
    pointerInput(*keys) {
        awaitEachGesture {
            // requireUnconsumed is false, so the press is seen even when another handler consumed
            // it.
            awaitFirstDown(requireUnconsumed = false)
            session.pressed = true
            waitForUpOrCancellation()
            session.pressed = false
            if (!session.dragging) {
                // Released without a drag, held is reported false; a drag reports it from its own
                // end or cancel.
                latestOnHeldChange.invoke(false)
            }
        }
    }.platformDetectDragGestures(
        keys = keys,
        onDragStart = {
            session.dragging = true
            latestOnHeldChange.invoke(true)
            latestOnDragStart.invoke()
        },
        onDragEnd = {
            session.dragging = false
            latestOnHeldChange.invoke(session.pressed)
        },
        onDragCancel = {
            session.dragging = false
            latestOnHeldChange.invoke(session.pressed)
        },
        onDrag = { change, dragAmount ->
            latestOnDrag.invoke(change, dragAmount)
        },
    )
}

// Private helper functions that hold the bodies of lambdas for the window frame, the dictionary
// window host, the follow-system-dark-mode menu and the navigation history menu.
@Composable
private fun showWindowFrameContent(
    content: @Composable () -> Unit,
) {
    content()
}

private fun Density.windowFrameOffset(x: Int, y: Int): IntOffset = IntOffset(x, y)

private fun resizeWindowFrameReportingActivity(
    onResizeActivity: () -> Unit,
    onResize: (Offset, FreeformResizeAnchors) -> Unit,
    delta: Offset,
    anchors: FreeformResizeAnchors,
) {
    onResizeActivity()
    onResize(delta, anchors)
}

private fun moveFreeformWindowBy(
    freeformWindowMove: FreeformWindowMoveCallbacks,
    delta: Offset,
) {
    freeformWindowMove.onMove?.invoke(delta)
}

private fun ignoreNullableInt(it: Int?) = Unit

private fun ignoreInt(it: Int) = Unit

private fun ignoreString(it: String) = Unit

private fun ignoreAnotherString(it: String) = Unit

private fun ignoreTextWithBounds(
    text: String,
    start: Rect?,
) = Unit

/**
 * Same as changeControlPanelPlacement, replacing only the control panel placement.
 */
private fun changeDictionaryControlPanelPlacement(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    cellPlacement: ControlPanelPlacement,
) {
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            content = profilePrefs.copy(
                workspace = profilePrefs.workspace.copy(
                    controlPanel = profilePrefs.workspace.controlPanel.copy(
                        placement = cellPlacement,
                    ),
                ),
            ),
        ),
    )
}

private fun activateDictionaryFootnoteBibleHyperlink(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference,
) {
    onEvent(
        WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(
            sourceWindowId = window.id,
            reference = reference,
        ),
    )
}

private fun openDictionaryWindowTopic(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    topic: String,
    pushHistory: Boolean,
) {
    onEvent(
        WorkspaceUiEvent.DictionaryOpenTopic(
            windowId = window.id,
            topic = topic,
            pushHistory = pushHistory,
        ),
    )
}

private fun openDictionaryLinkedTopic(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    topic: String,
    activation: ModuleHtmlWordActivation?,
) {
    onEvent(
        WorkspaceUiEvent.OpenDictionaryTopic(
            topic = topic,
            preferredWindowId = window.id,
            linkAnchor = activation,
        ),
    )
}

private fun openDictionaryCommentaryArticle(
    onEvent: (WorkspaceUiEvent) -> Unit,
    moduleAbbreviation: String,
    reference: BibleReference,
) {
    onEvent(
        WorkspaceUiEvent.CommentaryOpenArticle(
            moduleAbbreviation = moduleAbbreviation,
            reference = reference,
        ),
    )
}

/**
 * A lexicon window sends LexiconModuleSelected, any other DictionaryModuleSelected.
 */
private fun selectDictionaryModule(
    isLexicon: Boolean,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    id: String,
) {
    if (isLexicon) {
        onEvent(
            WorkspaceUiEvent.LexiconModuleSelected(
                windowId = window.id,
                moduleAbbreviation = id,
            ),
        )
    } else {
        onEvent(
            WorkspaceUiEvent.DictionaryModuleSelected(
                windowId = window.id,
                moduleAbbreviation = id,
            ),
        )
    }
}

private fun closeDictionaryWindow(
    onEvent: (WorkspaceUiEvent) -> Unit,
    id: String,
) {
    onEvent(WorkspaceUiEvent.WindowClose(windowId = id))
}

private fun maximizeDictionaryWindow(
    onEvent: (WorkspaceUiEvent) -> Unit,
    id: String,
) {
    onEvent(WorkspaceUiEvent.WindowMaximize(windowId = id))
}

private fun openDictionariesSearch(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    query: String,
) {
    // Focuses the window, then pushes dictionary search through an event.
    onEvent(WorkspaceUiEvent.WindowFocus(windowId = window.id))
    onEvent(
        WorkspaceUiEvent.PushOverlay(
            WorkspaceOverlay.DictionarySearch(
                windowId = window.id,
                initialQuery = query,
            ),
        ),
    )
}

private fun activateDictionaryWord(
    onEvent: (WorkspaceUiEvent) -> Unit,
    content: WorkspaceWindowContent.Dictionary,
    window: WorkspaceWindow,
    activation: ModuleHtmlWordActivation,
) {
    // Activation carrying the dictionary's module as source.
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            word = activation.word,
            left = activation.left,
            top = activation.top,
            width = activation.width,
            height = activation.height,
            sourceModuleAbbreviation = content.moduleAbbreviation,
            preferredWindowId = window.id,
        ),
    )
}

@Composable
private fun ColumnScope.followSystemDarkModeMenuItem(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Reports the opposite of the current checked state; remembered per callback and value.
    val onClick = remember(onCheckedChange, checked) {
        { onCheckedChange(!checked) }
    }
    InterfaceDropdownCheckableMenuItem(
        text = { Text(stringResource(Res.string.profile_app_theme_follow_system_dark_mode)) },
        checked = checked,
        onClick = onClick,
    )
}

@Composable
private fun followSystemDarkModeDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    InterfaceDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        content = { followSystemDarkModeMenuItem(checked, onCheckedChange) },
    )
}

private fun Density.roundedPopupOffset(bounds: Rect): IntOffset =
    IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt())

@Composable
private fun navigationHistoryItemText(
    item: String,
) {
    // At most two lines, ending with an ellipsis.
    Text(
        text = item,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}

private fun chapterCountFor(
    maxChapterNumberForBook: (moduleAbbreviation: String, bookNumber: Int) -> Int?,
    content: WorkspaceWindowContent.Bible,
    bookNumber: Int,
): Int? = maxChapterNumberForBook(content.moduleAbbreviation, bookNumber)

private fun noBooksFor(moduleAbbreviation: String): List<Nothing> = emptyList()

private fun noChapterCountFor(moduleAbbreviation: String, bookNumber: Int): Int? = null

private fun onArrangingChanged(arranging: MutableState<Boolean>, value: Boolean) {
    arranging.value = value
}

@Composable
private fun arrangeMenuIcon(arranging: MutableState<Boolean>) {
    // Icon description and tint switch between done and arrange.
    Icon(
        imageVector = FenvoVanIcons.moreVertical,
        contentDescription = stringResource(
            if (arranging.value) Res.string.workspace_menu_done else Res.string.workspace_menu_arrange,
        ),
        modifier = Modifier.size(WorkspaceDimensions.drawerHeaderIconSize.scaledByInterface()),
        tint = if (arranging.value) {
            interfaceStyleColors().primaryActionForeground
        } else {
            interfaceStyleColors().ancillaryText
        },
    )
}

private fun LazyListScope.drawerMenuContent(
    mainItems: List<WorkspaceMenuItemDefinition>,
    groups: List<WorkspaceMenuGroupDefinition>,
    currentProfilePath: String?,
    appearanceMode: AppearanceMode,
    screenOrientationLock: ScreenOrientationLock,
    systemInDarkTheme: Boolean,
    tipOnLongTouch: Boolean,
    currentBibleReference: BibleReference?,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    arrangement: MainMenuArrangement,
    menuActions: WorkspaceMenuActionHandlers,
    reorderListState: VerticalReorderListState,
    listState: LazyListState,
    arranging: MutableState<Boolean>,
) {
    // A spacer leads the list, followed by the main items, then each group with its divider header
    // and items.
    item {
        Spacer(modifier = Modifier.height(UiDimensions.spaceSm))
    }
    // Keys are prefixed with main-, so the same item shown in both main and a group has distinct
    // keys.
    itemsIndexed(
        items = mainItems,
        key = { _, item -> "main-${item.id}" },
    ) { _, item ->
        mainMenuItemContent(
            item = item,
            currentProfilePath = currentProfilePath,
            appearanceMode = appearanceMode,
            screenOrientationLock = screenOrientationLock,
            systemInDarkTheme = systemInDarkTheme,
            tipOnLongTouch = tipOnLongTouch,
            currentBibleReference = currentBibleReference,
            mainItems = mainItems,
            onMainMenuArrangementChanged = onMainMenuArrangementChanged,
            arrangement = arrangement,
            menuActions = menuActions,
            reorderListState = reorderListState,
            listState = listState,
            arranging = arranging,
        )
    }
    // Each group adds a header item and its own items.
    groups.forEachIndexed { groupIndex, group ->
        item(key = "group-header-${group.id}") {
            Spacer(modifier = Modifier.height(WorkspaceDimensions.drawerDividerTopSpacing))
            HorizontalDivider(
                color = interfaceStyleColors().separator,
            )
            val arrangingNow = arranging.value
            // Group move callback, remembered per arrangement and group.
            val onMoveGroup = remember(onMainMenuArrangementChanged, arrangement, group) {
                { direction: Int ->
                    updateArrangement(
                        onMainMenuArrangementChanged,
                        WorkspaceMainMenuArrangements.withGroupMoved(
                            arrangement = arrangement,
                            groupId = group.id,
                            direction = direction,
                        ),
                    )
                }
            }
            WorkspaceMenuGroupHeader(
                text = group.title,
                arranging = arrangingNow,
                reorderListState = reorderListState,
                reorderListScrollState = listState,
                reorderKey = group.id,
                reorderIndex = groupIndex,
                reorderItemCount = groups.size,
                onMove = onMoveGroup,
            )
        }
        // Group item keys include the group id.
        itemsIndexed(
            items = group.items,
            key = { _, item -> "group-${group.id}-${item.id}" },
        ) { _, item ->
            groupMenuItemContent(
                item = item,
                group = group,
                currentProfilePath = currentProfilePath,
                appearanceMode = appearanceMode,
                screenOrientationLock = screenOrientationLock,
                systemInDarkTheme = systemInDarkTheme,
                tipOnLongTouch = tipOnLongTouch,
                currentBibleReference = currentBibleReference,
                arrangement = arrangement,
                onMainMenuArrangementChanged = onMainMenuArrangementChanged,
                menuActions = menuActions,
                reorderListState = reorderListState,
                listState = listState,
                arranging = arranging,
            )
        }
    }
}

// One row of the main items at the top of the drawer. While arranging it can be moved within the
// main items or taken out of them; otherwise a tap performs its action.
@Composable
private fun mainMenuItemContent(
    item: WorkspaceMenuItemDefinition,
    currentProfilePath: String?,
    appearanceMode: AppearanceMode,
    screenOrientationLock: ScreenOrientationLock,
    systemInDarkTheme: Boolean,
    tipOnLongTouch: Boolean,
    currentBibleReference: BibleReference?,
    mainItems: List<WorkspaceMenuItemDefinition>,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    arrangement: MainMenuArrangement,
    menuActions: WorkspaceMenuActionHandlers,
    reorderListState: VerticalReorderListState,
    listState: LazyListState,
    arranging: MutableState<Boolean>,
) {
    val isArranging = arranging.value
    // reorderIndex is the item's position in mainItems.
    WorkspaceMenuItemRow(
        item = item,
        selected = item.isSelected(appearanceMode, screenOrientationLock, systemInDarkTheme, tipOnLongTouch),
        enabled = item.action.isEnabled(currentBibleReference),
        arranging = isArranging,
        followSystemDarkMode = appearanceMode == AppearanceMode.SYSTEM,
        showDragHandle = isArranging,
        reorderListState = reorderListState,
        reorderListScrollState = listState,
        reorderKey = item.id,
        reorderIndex = mainItems.indexOf(item),
        reorderItemCount = mainItems.size,
        reorderGroupId = "workspace_main_menu",
        onMove = { direction ->
            updateArrangement(
                onMainMenuArrangementChanged,
                WorkspaceMainMenuArrangements.withMainItemMoved(arrangement, item.id, direction),
            )
        },
        // Only while arranging can an item be taken out of the main items.
        onRemove = if (isArranging) {
            {
                updateArrangement(
                    onMainMenuArrangementChanged,
                    WorkspaceMainMenuArrangements.withMainItemSelection(arrangement, item.id, false),
                )
            }
        } else {
            null
        },
        onClick = { performAction(menuActions, currentBibleReference, item) },
        onLongClick = menuItemLongClick(item, isArranging) { performLongAction(menuActions, currentBibleReference, item) },
        onFollowSystemDarkModeChanged = menuActions.onFollowSystemDarkModeChanged,
        onProfileDeviceSettingsAction = menuActions.onProfileDeviceSettingsAction,
        details = menuItemDetails(item, currentProfilePath),
    )
}

// One row of a drawer group. While arranging its checkbox puts it into or takes it out of the
// main items, and it can be moved within its group; otherwise a tap performs its action.
@Composable
private fun groupMenuItemContent(
    item: WorkspaceMenuItemDefinition,
    group: WorkspaceMenuGroupDefinition,
    currentProfilePath: String?,
    appearanceMode: AppearanceMode,
    screenOrientationLock: ScreenOrientationLock,
    systemInDarkTheme: Boolean,
    tipOnLongTouch: Boolean,
    currentBibleReference: BibleReference?,
    arrangement: MainMenuArrangement,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    menuActions: WorkspaceMenuActionHandlers,
    reorderListState: VerticalReorderListState,
    listState: LazyListState,
    arranging: MutableState<Boolean>,
) {
    val isArranging = arranging.value
    // Checked when the item's id is among the main items.
    WorkspaceMenuItemRow(
        item = item,
        selected = item.isSelected(appearanceMode, screenOrientationLock, systemInDarkTheme, tipOnLongTouch),
        enabled = item.action.isEnabled(currentBibleReference),
        arranging = isArranging,
        followSystemDarkMode = appearanceMode == AppearanceMode.SYSTEM,
        checked = item.id in arrangement.mainItemIds,
        showDragHandle = isArranging,
        reorderListState = reorderListState,
        reorderListScrollState = listState,
        reorderKey = item.id,
        reorderIndex = group.items.indexOf(item),
        reorderItemCount = group.items.size,
        reorderGroupId = "group-${group.id}",
        onCheckedChange = if (isArranging) {
            { checked ->
                updateArrangement(
                    onMainMenuArrangementChanged,
                    WorkspaceMainMenuArrangements.withMainItemSelection(arrangement, item.id, checked),
                )
            }
        } else {
            null
        },
        onMove = { direction ->
            updateArrangement(
                onMainMenuArrangementChanged,
                WorkspaceMainMenuArrangements.withGroupItemMoved(arrangement, group.id, item.id, direction),
            )
        },
        onClick = { performAction(menuActions, currentBibleReference, item) },
        onLongClick = menuItemLongClick(item, isArranging) { performLongAction(menuActions, currentBibleReference, item) },
        onFollowSystemDarkModeChanged = menuActions.onFollowSystemDarkModeChanged,
        onProfileDeviceSettingsAction = menuActions.onProfileDeviceSettingsAction,
        details = menuItemDetails(item, currentProfilePath),
    )
}

@Composable
private fun ColumnScope.workspaceDrawerSheetContent(
    arrangement: MainMenuArrangement,
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    systemInDarkTheme: Boolean,
    currentBibleReference: BibleReference?,
    tipOnLongTouch: Boolean,
    appearanceMode: AppearanceMode,
    screenOrientationLock: ScreenOrientationLock,
    currentProfilePath: String?,
    appVersion: String,
    menuActions: WorkspaceMenuActionHandlers,
    mainItems: List<WorkspaceMenuItemDefinition>,
    groups: List<WorkspaceMenuGroupDefinition>,
    listState: LazyListState,
    arranging: MutableState<Boolean>,
    reorderListState: VerticalReorderListState,
) {
    // Header row on top, menu list below.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxSize().padding(WorkspaceDimensions.drawerContentPadding),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().padding(WorkspaceDimensions.drawerTitleRowPadding),
        ) {
            // App name and version take the remaining width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(Res.string.app_name),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = interfaceStyleColors().foreground,
                )
                Text(
                    text = appVersion,
                    style = MaterialTheme.typography.labelSmall,
                    color = interfaceStyleColors().ancillaryText,
                )
            }
            // While arranging, a "reset" button restores the default arrangement.
            if (arranging.value) {
                TextButton(
                    onClick = { updateArrangement(onMainMenuArrangementChanged, MainMenuArrangement.DEFAULT) },
                    modifier = Modifier.nonFocusable(),
                ) {
                    Icon(
                        imageVector = Icons.Default.RestartAlt,
                        contentDescription = stringResource(Res.string.main_menu_reset_description),
                    )
                }
            }
            // Switches the arranging mode on and off; while on, the toggle gets a
            // circular primary-action background.
            val arrangingBackground = if (arranging.value) {
                interfaceStyleColors().primaryActionBackground
            } else {
                Color.Transparent
            }
            // Toggles arranging; the toggle is not focusable.
            IconToggleButton(
                checked = arranging.value,
                onCheckedChange = { arranging.value = it },
                modifier = Modifier
                    .nonFocusable()
                    .clip(CircleShape)
                    .background(arrangingBackground),
            ) {
                arrangeMenuIcon(arranging)
            }
        }
        // The scrollbar is drawn over the list inside this box.
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(WorkspaceDimensions.drawerItemSpacing),
                modifier = Modifier.fillMaxSize().platformLazyScrollDrag(listState),
            ) {
                // The drawer's items and groups, built in the lazy list scope.
                drawerMenuContent(
                    mainItems = mainItems,
                    groups = groups,
                    arranging = arranging,
                    currentProfilePath = currentProfilePath,
                    appearanceMode = appearanceMode,
                    screenOrientationLock = screenOrientationLock,
                    systemInDarkTheme = systemInDarkTheme,
                    tipOnLongTouch = tipOnLongTouch,
                    currentBibleReference = currentBibleReference,
                    onMainMenuArrangementChanged = onMainMenuArrangementChanged,
                    arrangement = arrangement,
                    menuActions = menuActions,
                    reorderListState = reorderListState,
                    listState = listState,
                )
            }
            // The scrollbar follows the same list state.
            LazyListScrollBar(listState)
        }
    }
}



// Content of one workspace menu row: the optional reorder drag handle, the icon, the title and
// details, the optional checkbox and remove button, and the follow-system and profile device
// settings menus anchored to the row.
@Composable
private fun WorkspaceMenuItemRowContent(
    minRowHeight: Dp,
    outerVerticalPadding: Dp,
    reorderState: VerticalReorderListState?,
    reorderMove: ((Int) -> Unit)?,
    reorderKey: String,
    reorderIndex: Int,
    reorderGroupId: String,
    backgroundColor: Color,
    rowClick: (() -> Unit)?,
    tipOnLongTouch: Boolean,
    rowLongClick: (() -> Unit)?,
    contentVerticalPadding: Dp,
    menuItemSpacing: Dp,
    openFollowSystemMenu: Boolean,
    onFollowSystemDarkModeChanged: (Boolean) -> Unit,
    followSystemDarkMode: Boolean,
    openProfileDeviceSettingsMenu: Boolean,
    onProfileDeviceSettingsAction: ((ProfileDeviceSettingsAction) -> Unit)?,
    details: String?,
    rowHeightPx: MutableFloatState,
    reorderItemCount: Int,
    fallbackRowHeightPx: Float,
    itemSpacingPx: Float,
    reorderListScrollState: LazyListState?,
    menuIcon: ImageVector,
    menuIconSize: Dp,
    foregroundColor: Color,
    onCheckedChange: ((Boolean) -> Unit)?,
    onRemove: (() -> Unit)?,
    item: WorkspaceMenuItemDefinition,
    arranging: Boolean,
    enabled: Boolean,
    checked: Boolean,
    followSystemMenuExpanded: MutableState<Boolean>,
    profileDeviceSettingsMenuExpanded: MutableState<Boolean>,
) {
    // Reordering measures the row, and the reorder visual moves it during a drag.
    val reorderModifier = if (reorderState != null && reorderMove != null) {
        Modifier
            .onSizeChanged { rowHeightPx.floatValue = it.height.toFloat() }
            .verticalReorderItemVisual(reorderState, reorderKey, reorderIndex, reorderGroupId)
    } else {
        Modifier
    }
    // No click when rowClick is null; a plain click when there is neither a tip nor a long click;
    // otherwise a combined click.
    val clickModifier = when {
        rowClick == null -> Modifier
        !tipOnLongTouch && rowLongClick == null -> Modifier.nonFocusableClickable(onClick = rowClick)
        else -> Modifier.nonFocusableCombinedClickable(
            // With a tip on long touch the long press itself does nothing here.
            onLongClick = if (tipOnLongTouch) {
                {}
            } else {
                rowLongClick
            },
            onClick = rowClick,
        )
    }
    // The click and its clip sit inside the outer padding, so the pressed area leaves out the
    // outer vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minRowHeight)
            .padding(PaddingValues(horizontal = UiDimensions.spaceSm, vertical = outerVerticalPadding))
            .then(reorderModifier)
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .background(backgroundColor)
            .then(clickModifier)
            .padding(PaddingValues(horizontal = UiDimensions.spaceLg, vertical = contentVerticalPadding)),
        horizontalArrangement = Arrangement.spacedBy(menuItemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The drag handle needs both reorder state and move.
        if (reorderState != null && reorderMove != null) {
            DragHandle(
                stringResource(Res.string.workspace_menu_drag_cd),
                Modifier.verticalReorderDragGesture(
                    reorderState,
                    reorderKey,
                    reorderIndex,
                    reorderItemCount,
                    reorderGroupId,
                    {
                        // Measured row height when known, otherwise the fallback, plus the spacing.
                        (rowHeightPx.floatValue.takeIf { it > 0f } ?: fallbackRowHeightPx) + itemSpacingPx
                    },
                    reorderListScrollState,
                    onMove = reorderMove,
                ),
                iconSize = WorkspaceDimensions.drawerMenuDragIconSize,
                buttonSize = WorkspaceDimensions.drawerMenuDragIconSize.scaledByInterface(),
            )
        }
        // The icon has no description; the title names the row.
        Icon(
            menuIcon,
            contentDescription = null,
            modifier = Modifier.size(menuIconSize),
            tint = foregroundColor,
        )
        // The title and details take the remaining width.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(item.title),
                color = foregroundColor,
                style = MaterialTheme.typography.titleMedium,
            )
            // Details are hidden while arranging and when blank.
            if (!details.isNullOrBlank() && !arranging) {
                Text(
                    text = details,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (enabled) {
                        interfaceStyleColors().ancillaryText
                    } else {
                        interfaceStyleColors().ancillaryText.withDisabledAlpha()
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (onCheckedChange != null) {
            // Unspecified minimum size drops the checkbox's touch padding, keeping the row
            // compact.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                Checkbox(checked = checked, onCheckedChange = onCheckedChange)
            }
        }
        // The remove button shows only when a callback is given.
        if (onRemove != null) {
            SquareIconButton(
                onRemove,
                FenvoVanIcons.close,
                stringResource(Res.string.workspace_menu_main_remove_cd),
                tint = interfaceStyleColors().ancillaryText,
            )
        }
    }
    // Composed whenever the menu is active; its visibility comes from the expanded state.
    if (openFollowSystemMenu) {
        FollowSystemDarkModeMenu(
            followSystemDarkMode,
            { followSystemMenuExpanded.value = false },
            onFollowSystemDarkModeChanged,
            followSystemMenuExpanded.value,
        )
    }
    // The profile menu uses details as the profile name, empty when null.
    if (openProfileDeviceSettingsMenu && onProfileDeviceSettingsAction != null) {
        ProfileDeviceSettingsMenu(
            profileDeviceSettingsMenuExpanded.value,
            details ?: "",
            { profileDeviceSettingsMenuExpanded.value = false },
            onProfileDeviceSettingsAction,
        )
    }
}

// Applies the interface colours and the Material theme around bible window content.
@Composable
private fun provideBibleWindowAppearanceStyleContent(
    resolvedStyle: AppearanceStyle,
    useNightMode: Boolean,
    content: @Composable () -> Unit
) {
    // Interface colours are provided outside the Material theme.
    ProvideInterfaceStyleColors {
        MaterialTheme(
            colorScheme = resolvedStyle.interfaceAppearance.colors.toMaterial3ColorScheme(useNightMode),
            content = content
        )
    }
}
