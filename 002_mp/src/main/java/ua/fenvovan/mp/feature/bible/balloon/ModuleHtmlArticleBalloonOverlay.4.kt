package ua.fenvovan.mp.feature.bible.balloon

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.feature.bible.window.FindInBibleBookPanel
import ua.fenvovan.mp.feature.bible.window.FindInBibleBookState
import ua.fenvovan.mp.feature.bible.window.findInBibleBookPanelEstimatedHeight
import ua.fenvovan.mp.feature.bible.window.findInBibleBookPanelWidth
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.balloon_search_in_modules_cd

@Composable
fun ModuleHtmlArticleBalloonOverlay(
    stack: ModuleHtmlBalloonStack,
    outsideTapTarget: BalloonOutsideTapTarget?,
    currentArticlePTag: String?,
    innerArticleViewBackgroundColor: Int,
    frameHorizontalOffsetPx: Int,
    contentWidthPx: Int,
    viewportHeightPx: Int,
    scope: CoroutineScope,
    showActionButtons: Boolean,
    articleViewFactory: (Context) -> ModuleHtmlArticleView?,
    onDismiss: () -> Unit,
    keepCurrentModule: () -> Unit,
    applyFindInArticle: (ModuleHtmlFindAction, String?) -> String?,
    readSelectedText: () -> String?,
    translateSelectedText: (String) -> Unit,
    onSearchInModules: (String) -> Unit,
    modifier: Modifier = Modifier
    ) {
    val density = LocalDensity.current

    val searchInModulesIcon = FenvovanMaterialIcons.search()

    val findOpen = remember { mutableStateOf(false) }
    val findQuery = remember { mutableStateOf("") }

    // The counter starts at 0, so the first request carries id 1.
    val findRequestId = remember {
        mutableLongStateOf(0L)
    }
    val findRequest = remember { mutableStateOf(null as ModuleHtmlFindRequest?) }
    val findQueryDebounceJob = remember { mutableStateOf(null as Job?) }
    val findMatchCount = remember { mutableStateOf(null as Int?) }
    val findActiveMatchIndex = remember { mutableStateOf(null as Int?) }
    val articleCoordinates = remember { mutableStateOf(null as LayoutCoordinates?) }
    val balloonBounds = remember { mutableStateOf(Rect.Zero) }
    val actionsMenuExpanded = remember { mutableStateOf(false) }
    // The panel starts with the estimated size. onSizeChanged replaces it with the measured size
    // once the panel is laid out.
    val findPanelSize = remember {
        val sizeInitial = with(density) {
            IntSize(
                width = findInBibleBookPanelWidth().roundToPx(),
                height = findInBibleBookPanelEstimatedHeight().roundToPx()
            )
        }
        mutableStateOf(sizeInitial)
    }

    // Null means the panel sits at the computed default position. Once the user drags it, the
    // dragged position wins for as long as this composable is remembered.
    val findPanelDraggedPositionPx = remember { mutableStateOf(null as androidx.compose.ui.geometry.Offset?) }

    // Publishes a new find request; the id grows so that repeated identical requests are still seen as new.
    fun issueFind(action: ModuleHtmlFindAction, query: String = findQuery.value) {
        findRequestId.longValue = findRequestId.longValue + 1
        findRequest.value = ModuleHtmlFindRequest(
            action = action,
            query = query,
            requestId = findRequestId.longValue
        )
    }

    // Only a balloon that is not on top of the stack gets this overlay. It sits above the balloon
    // at zIndex 1 and routes taps on it to handleTapInNeutral, so the tap does not reach the
    // covered content.
    if (!stack.isStackTop && outsideTapTarget != null) {
        val balloonRect = balloonBounds.value
        // balloonBounds starts as Rect.Zero, so the overlay waits until the balloon has reported a
        // non-empty width.
        if (balloonRect.width > 0f) {
            Box(modifier = Modifier
                .offset { IntOffset(balloonBounds.value.left.roundToInt(), balloonBounds.value.top.roundToInt()) }
                .size(
                    width = with(density) { balloonRect.width.toDp() },
                    height = with(density) { balloonRect.height.toDp() }
                )
                .zIndex(1f)
                .pointerInput(outsideTapTarget) {
                    detectTapGestures {
                        outsideTapTarget.handleTapInNeutral()
                    }
                }
            )
        }
    }

    val balloonFindOpen = findOpen.value
    // The find panel shows only while find is open and action buttons are enabled.
    if (balloonFindOpen && showActionButtons) {
        val findPanelSizeValue = findPanelSize.value
        // Fall back to the estimated panel size until the panel has been measured.
        val usableSize = findPanelSizeValue.width > 0 && findPanelSizeValue.height > 0
        val panelSizeForPlacement: IntSize
        if (usableSize) {
            panelSizeForPlacement = findPanelSizeValue
        } else {
            panelSizeForPlacement = IntSize(
                width = with(density) { findInBibleBookPanelWidth().roundToPx() },
                height = with(density) { findInBibleBookPanelEstimatedHeight().roundToPx() }
            )
        }

        val rect = balloonBounds.value
        val defaultTopLeft = balloonFindPanelTopLeft(
            rect,
            panelSizeForPlacement.width,
            panelSizeForPlacement.height,
            contentWidthPx,
            viewportHeightPx
        )

        val dragged = findPanelDraggedPositionPx.value
        val topLeftX: Float
        val topLeftY: Float
        if (dragged != null) {
            topLeftX = dragged.x
            topLeftY = dragged.y
        } else {
            topLeftX = defaultTopLeft.x.toFloat()
            topLeftY = defaultTopLeft.y.toFloat()
        }

        FindInBibleBookPanel(
            state = FindInBibleBookState(
                isActive = true,
                searchQuery = findQuery.value
            ),
            modifier = Modifier
                .offset {
                    IntOffset(
                        x = topLeftX.roundToInt(),
                        y = topLeftY.roundToInt()
                    )
                }
                .onSizeChanged { findPanelSize.value = it }
                .zIndex(2f),
            onMove = { delta ->
                val currentX: Float =
                    if (findPanelDraggedPositionPx.value != null) {
                        // The first drag starts from the default placement. Later drags add to the
                        // stored position.
                        findPanelDraggedPositionPx.value!!.x
                    } else {
                        defaultTopLeft.x.toFloat()
                    }
                val currentY: Float =
                    if (findPanelDraggedPositionPx.value != null) {
                        findPanelDraggedPositionPx.value!!.y
                    } else {
                        defaultTopLeft.y.toFloat()
                    }
                val newX: Float = currentX + delta.x
                val newY: Float = currentY + delta.y
                val maxTop: Int = viewportHeightPx - panelSizeForPlacement.height
                val clampedY: Float = newY.coerceAtMost(maxTop.toFloat()).coerceAtLeast(0f)
                val maxLeft = contentWidthPx - panelSizeForPlacement.width
                val clampedX = newX.coerceAtMost(maxLeft.toFloat()).coerceAtLeast(0f)
                findPanelDraggedPositionPx.value = Offset(clampedX, clampedY)
            },
            onSearchQueryChange = { text ->
                findQuery.value = text
                findMatchCount.value = null
                findActiveMatchIndex.value = null
                // Debounce: only the last edit within the delay issues a find request.
                findQueryDebounceJob.value?.cancel()
                findQueryDebounceJob.value = scope.launch {
                    // The search waits 300 ms. An edit within that time cancels this job, so only
                    // the last text is searched.
                    kotlinx.coroutines.delay(300)
                    val index: Int = 1
                    // The id is raised by 1, the same as in issueFind, so every request id stays
                    // unique and increasing.
                    findRequestId.longValue = findRequestId.longValue + index
                    findRequest.value = ModuleHtmlFindRequest(
                        action = ModuleHtmlFindAction.UPDATE,
                        query = text,
                        requestId = findRequestId.longValue
                    )
                }
            },
            onSearchModeOptionSelect = {},
            onFindPrevious = { issueFind(ModuleHtmlFindAction.PREVIOUS) },
            onFindNext = { issueFind(ModuleHtmlFindAction.NEXT) },
            onSearchSubmit = { updatedQuery ->
                findQuery.value = updatedQuery
                findQueryDebounceJob.value?.cancel()
                findQueryDebounceJob.value = null
                issueFind(ModuleHtmlFindAction.UPDATE, updatedQuery)
            },
            onClose = {
                findQueryDebounceJob.value?.cancel()
                findQueryDebounceJob.value = null
                findOpen.value = false
                issueFind(action = ModuleHtmlFindAction.CLEAR, query = "")
            },
            showSearchAllModulesToggle = false,
            matchCount = findMatchCount.value,
            activeMatchIndex1Based = findActiveMatchIndex.value,
            onSearchInModulesClick = {
                onSearchInModules(findQuery.value.trim())
            },
            searchInModulesIcon = searchInModulesIcon,
            searchInModulesContentDescription = stringResource(Res.string.balloon_search_in_modules_cd)
        )
    }
}
