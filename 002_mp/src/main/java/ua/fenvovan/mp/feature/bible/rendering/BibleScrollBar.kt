package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.control.rememberAutoFadeScrollBarAlpha
import ua.fenvovan.mp.common.ui.gesture.platformDetectDragGestures
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Вертикальна шкала прокрутки тексту: повзунок, що автоматично згасає, коли немає
 * ні прокрутки, ні перетягування. Не малюється, якщо контент повністю вміщається.
 *
 * Перетягування повзунка ([platformDetectDragGestures]) прокручує текст через
 * [BibleScrollController.scrollToUser] і повідомляє про фактичний зсув через `onUserScroll`.
 */
@Composable
fun BibleScrollBar(
    scrollController: BibleScrollController,
    contentHeightPx: Int,
    viewportHeightPx: Int,
    modifier: Modifier = Modifier,
    onUserScroll: (Float) -> Float = { 0f },
    onUserScrollStarted: () -> Unit = {},
) {
    val extent = remember { BibleScrollExtent() }
    // Стан жесту зберігається в Compose-State, щоб переживати рекомпозицію.
    var dragStartScrollY by remember { mutableStateOf(0) }
    var dragAccumY by remember { mutableStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val minThumb = with(density) { UiDimensions.scrollBarThumbMinLength.toPx() }

    // Геометрія для перетягування: рахується за висотою в'юпорта без урахування поточного скролу.
    val geometry = remember(
        contentHeightPx,
        viewportHeightPx,
        minThumb,
    ) {
        // Scroll is fixed at 0 and the track equals the viewport, so this geometry changes only
        // with sizes. The drag handler uses only its thumb height, not its position.
        BibleScrollBarState.compute(0, contentHeightPx, viewportHeightPx, viewportHeightPx.toFloat(), minThumb, extent)
    }
    // Returning before the Canvas also removes the touch strip, so no drag can start on
    // unscrollable content.
    if (!geometry.scrollable) return

    val thumbColor = interfaceStyleColors().separator
    val thumbAlpha = rememberAutoFadeScrollBarAlpha(dragging || scrollController.scrollInProgress)

    Canvas(
        modifier
            .width(UiDimensions.scrollBarTouchWidth)
            .fillMaxHeight()
            .graphicsLayer { alpha = thumbAlpha }
            .platformDetectDragGestures(
                contentHeightPx,
                viewportHeightPx,
                onDragStart = {
                    dragging = true
                    // Спершу сповіщаємо про початок прокрутки, потім запам'ятовуємо стартову позицію.
                    onUserScrollStarted()
                    dragStartScrollY = scrollController.value
                    dragAccumY = 0f
                },
                onDragEnd = { dragging = false },
                onDragCancel = { dragging = false },
            ) { _, dragAmount ->
                // Позиція рахується від зсуву, накопиченого з початку жесту, а не від окремих дельт,
                // тож повзунок лишається під пальцем.
                dragAccumY += dragAmount.y
                val maxScroll = extent.maxScrollY(contentHeightPx, viewportHeightPx)
                val travel = viewportHeightPx - geometry.thumbHeightPx
                // This guards the division below. With no free track or nothing to scroll, the
                // drag is ignored.
                if (travel <= 0f || maxScroll <= 0) return@platformDetectDragGestures
                // Scroll is scaled from the finger's travel along the free track. For example,
                // with travel 800 px and maxScroll 4000 px, a 100 px drag scrolls 500 px from the
                // start position.
                val scrollDelta = dragAccumY / travel * maxScroll
                val newY = (dragStartScrollY + scrollDelta).roundToInt().coerceIn(0, maxScroll)
                // This is measured before scrollToUser changes the value. At the ends it can be 0
                // because newY is clamped, and then no callback is sent.
                val applied = newY - scrollController.value
                scrollController.scrollToUser(newY)
                // Повідомляємо про фактично застосований зсув тексту.
                if (applied != 0) onUserScroll(-applied.toFloat())
            },
    ) {
        // A fully faded thumb is not drawn at all.
        if (thumbAlpha <= 0.01f) return@Canvas
        // Читання тіку під час малювання перемальовує повзунок при зміні позиції без рекомпозиції.
        @Suppress("UNUSED_EXPRESSION")
        scrollController.drawInvalidationTick
        val live = BibleScrollBarState.compute(
            scrollController.value,
            contentHeightPx, viewportHeightPx,
            size.height, minThumb, extent,
        )
        val barWidth = UiDimensions.scrollBarThumbWidth.toPx()
        val x = size.width - barWidth
        // The thumb is clamped to the canvas, so top stays within 0..height-h even if the computed
        // geometry overshoots.
        val h = live.thumbHeightPx.coerceIn(0f, size.height)
        val top = live.thumbTopPx.coerceIn(0f, size.height - h)
        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(x, top),
            size = Size(barWidth, h),
            cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f),
        )
    }
}
