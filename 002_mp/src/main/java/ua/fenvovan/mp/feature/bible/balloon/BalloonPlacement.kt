package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import kotlin.math.max
import kotlin.math.min

/**
 * Immutable geometry for one placed balloon level: the content box, the optional [buttonsHeightPx],
 * and where the pointer glyph sits.
 * Total height ([totalHeightPx]) is the sum of [contentHeightPx] and [buttonsHeightPx].
 */
data class BalloonPlacement(
    val contentLeftPx: Float,
    val contentTopPx: Float,
    val contentWidthPx: Float,
    val contentHeightPx: Float,
    val pointerTipViewport: Offset,
    val pointerRootXPx: Float,
    val pointerFromBottom: Boolean,
    val buttonsHeightPx: Float = 0f,
) {
    /**
     * Computed on each read. For example, content 300 px plus buttons 48 px gives 348. With no
     * buttons it equals contentHeightPx.
     */
    val totalHeightPx: Float get() = contentHeightPx + buttonsHeightPx
}

/** Доля высоты viewport по умолчанию под статью в [calculateBalloonArticlePlacement]. */
const val BalloonArticleMaxHeightFraction = 0.45f

/**
 * Полезная ширина host или compact-слоя (фон карточки).
 * Если отступы съедают всю ширину, compact используется вся рамка без отступов.
 */
fun balloonCompactArea(
    frameWidthPx: Int,
    hostMargins: BalloonHostMargins,
): BalloonCompactArea {
    val widthPx = frameWidthPx - hostMargins.leftPx - hostMargins.rightPx
    return if (widthPx > 0) {
        BalloonCompactArea(
            leftPx = hostMargins.leftPx,
            widthPx = widthPx,
        )
    } else {
        // If the margins leave no positive width, margins are ignored and the whole frame is used.
        BalloonCompactArea(leftPx = 0, widthPx = frameWidthPx)
    }
}

/**
 * Максимальная ширина frame balloon для текущей host-области.
 *
 * Не меньше [hostMaxContentWidthPx]; масштабируется пропорционально отношению [frameAreaWidthPx] к [hostWidthPx].
 */
fun balloonFrameMaxContentWidthPx(
    hostMaxContentWidthPx: Int,
    hostWidthPx: Int,
    frameAreaWidthPx: Int,
): Int {
    // The host maximum is scaled by frame/host width, with a divisor of at least 1. For example,
    // 600 · 1200 / 800 = 900. The result never drops below the host maximum.
    return maxOf(
        hostMaxContentWidthPx,
        hostMaxContentWidthPx * frameAreaWidthPx / hostWidthPx.coerceAtLeast(1),
    )
}

/**
 * Расчитывает позицию compact-слоя (фон карточки), chrome и указатель из целевой x-позиции.
 *
 * Вертикально выбирается сторона, где хватает места; если места хватает с обеих сторон или ни с одной —
 * сторона с большим запасом.
 * Горизонтально карточка центрируется по [anchorCenterXViewport] в пределах viewport с отступами, корень указателя
 * прижимается к [anchorCenterXViewport] в пределах скруглений. При непустом [avoidRects] перебираются варианты
 * стороны и сдвига, выбирается вариант с наименьшим штрафом.
 *
 * @param anchorCenterXViewport Абсолютный x центра слова во viewport.
 * @param contentWidthPx Желаемая ширина карточки.
 * @param contentHeightPx Высота контента body.
 * @param viewportWidthPx Ширина viewport.
 * @param viewportHeightPx Высота viewport.
 * @param horizontalMarginPx Горизонтальный отступ от краев viewport.
 * @param verticalMarginPx Вертикальный отступ от краев viewport.
 * @param cornerRadiusPx Радиус скругления карточки.
 * @param pointerRootHalfWidthPx Половина ширины корня указателя на краю карточки.
 * @param pointerHeightPx Высота указателя.
 * @param pointerVisibilityGapPx Зазор между указателем и точкой касания.
 * @param anchorLineTopViewportY Вертикальный верх line слова во viewport.
 * @param anchorLineHeightPx Высота line слова во viewport.
 * @param buttonsHeightPx Высота нижней строки кнопок (0, если не нужна).
 * @param anchorTipYViewport Желаемая Y кончика указателя в viewport или `null` для центра line.
 * @param wordHeightPx Высота расчётной remeasured-строки слова для [remarkBalloonPointerTipY].
 * @param pointerTipInsetPx Отступ кончика указателя от верха/низа word box для [remarkBalloonPointerTipY].
 * @param bottomMarginPx Минимальный отступ chrome от нижней границы viewport; не меньше [verticalMarginPx].
 * @param avoidRects Прямоугольники, перекрытие которых карточкой и указателем штрафуется при выборе позиции.
 * @param placeTipOutsideWordBox Ставить кончик за пределами word box: выше [anchorLineTopViewportY] или ниже низа line.
 * @return Расчитанная [BalloonPlacement].
 */
internal fun calculateBalloonPlacement(
    anchorCenterXViewport: Float,
    contentWidthPx: Int,
    contentHeightPx: Int,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    horizontalMarginPx: Int,
    verticalMarginPx: Int,
    cornerRadiusPx: Float,
    pointerRootHalfWidthPx: Float,
    pointerHeightPx: Float,
    pointerVisibilityGapPx: Float,
    anchorLineTopViewportY: Float?,
    anchorLineHeightPx: Int,
    buttonsHeightPx: Int = 0,
    anchorTipYViewport: Float? = null,
    wordHeightPx: Float? = null,
    pointerTipInsetPx: Float = 0f,
    bottomMarginPx: Int = verticalMarginPx,
    avoidRects: List<Rect> = emptyList(),
    placeTipOutsideWordBox: Boolean = false,
    viewportLeftPx: Int = 0,
): BalloonPlacement {
    // Width and body height are at least 1 and buttons at least 0, so every later size is
    // positive.
    val safeContentWidthPx = contentWidthPx.coerceAtLeast(1)
    val safeBodyHeightPx = contentHeightPx.coerceAtLeast(1)
    val safeButtonsHeightPx = buttonsHeightPx.coerceAtLeast(0)
    val safeTotalHeightPx = safeBodyHeightPx + safeButtonsHeightPx
    val minContentLeft = (viewportLeftPx + horizontalMarginPx).toFloat()
    // This is below minContentLeft when the card is wider than the viewport minus both margins.
    // centeredLeft and the candidate list check for that case.
    val maxContentLeft = (
        viewportLeftPx + viewportWidthPx - horizontalMarginPx - safeContentWidthPx
        ).toFloat()
    // A missing line top counts as 0, so baseTipY falls back to half the line height.
    val lineTop = anchorLineTopViewportY ?: 0f
    val baseTipY = anchorTipYViewport ?: (lineTop + anchorLineHeightPx / 2f)
    val topMarginPx = verticalMarginPx.coerceAtLeast(0)
    // The bottom margin is never smaller than the top margin. For example, top 16 with bottom 8
    // resolves to 16.
    val resolvedBottomMarginPx = bottomMarginPx.coerceAtLeast(topMarginPx)
    val requiredAbove = safeTotalHeightPx + pointerHeightPx + pointerVisibilityGapPx
    val requiredBelow = safeTotalHeightPx + pointerHeightPx + pointerVisibilityGapPx
    val spaceAboveTip = baseTipY - topMarginPx
    val spaceBelowTip = viewportHeightPx - baseTipY - resolvedBottomMarginPx
    // When exactly one side fits, that side is used. When both or neither fit, the larger space
    // wins, and a tie goes above.
    val defaultPlaceAbove = when {
        spaceAboveTip >= requiredAbove && spaceBelowTip < requiredBelow -> true
        spaceBelowTip >= requiredBelow && spaceAboveTip < requiredAbove -> false
        else -> spaceAboveTip >= spaceBelowTip
    }

    // Without avoid rects no scoring is needed: the result is the default side with the
    // anchor-centered left.
    if (avoidRects.isEmpty()) {
        return placementFor(
            safeContentWidthPx, cornerRadiusPx, pointerRootHalfWidthPx, anchorCenterXViewport,
            safeBodyHeightPx, safeButtonsHeightPx, placeTipOutsideWordBox,
            anchorLineTopViewportY, anchorLineHeightPx, pointerTipInsetPx, anchorTipYViewport,
            wordHeightPx, baseTipY, viewportHeightPx, resolvedBottomMarginPx, pointerVisibilityGapPx,
            pointerHeightPx, safeTotalHeightPx, topMarginPx, defaultPlaceAbove,
            contentLeftPx = centeredLeft(
                maxContentLeft = maxContentLeft,
                minContentLeft = minContentLeft,
                viewportLeftPx = viewportLeftPx,
                viewportWidthPx = viewportWidthPx,
                safeContentWidthPx = safeContentWidthPx,
                anchorCenterXViewport = anchorCenterXViewport,
            ),
        )
    }

    // Only sides with enough room are tried. If neither fits, only the default side is tried, so
    // sideCandidates is never empty.
    val sideCandidates = when {
        spaceAboveTip >= requiredAbove && spaceBelowTip >= requiredBelow -> listOf(true, false)
        spaceAboveTip >= requiredAbove -> listOf(true)
        spaceBelowTip >= requiredBelow -> listOf(false)
        else -> listOf(defaultPlaceAbove)
    }

    val candidates = sideCandidates.flatMap { placeAbove ->
        stackedBalloonContentLeftCandidates(
            centeredLeft = centeredLeft(
                maxContentLeft = maxContentLeft,
                minContentLeft = minContentLeft,
                viewportLeftPx = viewportLeftPx,
                viewportWidthPx = viewportWidthPx,
                safeContentWidthPx = safeContentWidthPx,
                anchorCenterXViewport = anchorCenterXViewport,
            ),
            minContentLeft = minContentLeft,
            maxContentLeft = maxContentLeft,
            contentWidthPx = safeContentWidthPx.toFloat(),
            tipX = anchorCenterXViewport,
            cornerRadiusPx = cornerRadiusPx,
            pointerRootHalfWidthPx = pointerRootHalfWidthPx,
        ).map { contentLeftPx ->
            placementFor(
                safeContentWidthPx, cornerRadiusPx, pointerRootHalfWidthPx, anchorCenterXViewport,
                safeBodyHeightPx, safeButtonsHeightPx, placeTipOutsideWordBox,
                anchorLineTopViewportY, anchorLineHeightPx, pointerTipInsetPx, anchorTipYViewport,
                wordHeightPx, baseTipY, viewportHeightPx, resolvedBottomMarginPx,
                pointerVisibilityGapPx, pointerHeightPx, safeTotalHeightPx, topMarginPx, placeAbove,
                contentLeftPx,
            )
        }
    }
    // minByOrNull returns the first of equal scores, so ties go to the above side first, and
    // within a side to the centered left.
    return candidates.minByOrNull {
        stackedBalloonPlacementScore(it, avoidRects, anchorCenterXViewport, defaultPlaceAbove)
    } ?: placementFor(
        safeContentWidthPx, cornerRadiusPx, pointerRootHalfWidthPx, anchorCenterXViewport,
        safeBodyHeightPx, safeButtonsHeightPx, placeTipOutsideWordBox,
        anchorLineTopViewportY, anchorLineHeightPx, pointerTipInsetPx, anchorTipYViewport,
        wordHeightPx, baseTipY, viewportHeightPx, resolvedBottomMarginPx, pointerVisibilityGapPx,
        pointerHeightPx, safeTotalHeightPx, topMarginPx, defaultPlaceAbove,
        contentLeftPx = centeredLeft(
            maxContentLeft = maxContentLeft,
            minContentLeft = minContentLeft,
            viewportLeftPx = viewportLeftPx,
            viewportWidthPx = viewportWidthPx,
            safeContentWidthPx = safeContentWidthPx,
            anchorCenterXViewport = anchorCenterXViewport,
        ),
    )
}

/**
 * Варианты левого края карточки, при которых корень указателя может дотянуться до [tipX].
 */
fun stackedBalloonContentLeftCandidates(
    centeredLeft: Float,
    minContentLeft: Float,
    maxContentLeft: Float,
    contentWidthPx: Float,
    tipX: Float,
    cornerRadiusPx: Float,
    pointerRootHalfWidthPx: Float,
): List<Float> {
    // The card is wider than the space between the margins, so centeredLeft already handles it and
    // no alternatives exist.
    if (maxContentLeft < minContentLeft) {
        return listOf(centeredLeft)
    }
    val half = contentWidthPx / 2f
    // This is the leftmost card position where the tip still sits at the right end of the root
    // range: tipX = left + width - radius - halfRoot. With width 300, radius 16, halfRoot 10 and
    // tipX 500, this gives 226.
    val leftMinForTip = tipX - (contentWidthPx - cornerRadiusPx - pointerRootHalfWidthPx)
    // This is the rightmost position, with the tip at the left end of the root range: tipX = left
    // + radius + halfRoot. With the same numbers it gives 474.
    val leftMaxForTip = tipX - (cornerRadiusPx + pointerRootHalfWidthPx)
    val lo = max(minContentLeft, leftMinForTip)
    val hi = min(maxContentLeft, leftMaxForTip)
    // If no margin-respecting left lets the root reach the tip, the centered position clamped to
    // the margins is the only candidate.
    if (hi < lo) {
        return listOf(centeredLeft.coerceIn(minContentLeft, maxContentLeft))
    }
    // The last two entries put the tip at 17.5% and 82.5% of the card width. With width 300 (half
    // 150), left = tipX - 52.5 and tipX - 247.5.
    val biased = listOf(
        centeredLeft.coerceIn(lo, hi),
        lo,
        hi,
        (tipX - half * 0.35f).coerceIn(lo, hi),
        (tipX - half * 1.65f).coerceIn(lo, hi),
    )
    // Clamping can collapse entries onto lo or hi, and distinct drops the repeats while keeping
    // the order.
    return biased.distinct()
}

/**
 * Штраф варианта размещения: перекрытие карточки и коридора указателя с [avoidRects],
 * смена стороны относительно [defaultPlaceAbove] и отклонение центра карточки от [tipX].
 */
fun stackedBalloonPlacementScore(
    placement: BalloonPlacement,
    avoidRects: List<Rect>,
    tipX: Float,
    defaultPlaceAbove: Boolean,
): Float {
    // With nothing to avoid, all candidates score equally.
    if (avoidRects.isEmpty()) return 0f
    val body = Rect(
        Offset(placement.contentLeftPx, placement.contentTopPx),
        Size(placement.contentWidthPx, placement.totalHeightPx),
    )
    val tip = placement.pointerTipViewport
    // This is a 16×16 square around the tip, used to find which avoid rect contains it.
    val tipPad = Rect(tip.x - 8f, tip.y - 8f, tip.x + 8f, tip.y + 8f)
    // maxByOrNull keeps the first rect among equal overlaps; this is null when no rect touches
    // the tip square. The winner is treated as the rect the tip points into.
    val tipHost = avoidRects.filter { intersectionArea(tipPad, it) > 0f }
        .maxByOrNull { intersectionArea(tipPad, it) }
    val edgeY = if (placement.pointerFromBottom) body.bottom else body.top
    val corridorTop = min(edgeY, tip.y)
    val corridorBottom = max(edgeY, tip.y)
    // The corridor spans from the card edge to the tip and is widened by 12 px on each side around
    // the root and the tip.
    val corridorLeft = min(placement.pointerRootXPx, tip.x) - 12f
    val corridorRight = max(placement.pointerRootXPx, tip.x) + 12f
    val corridor = Rect(corridorLeft, corridorTop, corridorRight, corridorBottom)

    var bodyOverlap = 0f
    var foreignCorridorOverlap = 0f
    for (avoid in avoidRects) {
        bodyOverlap += intersectionArea(body, avoid)
        // The pointer has to reach into the rect under its tip, so that rect (and any rect equal
        // to it, since Rect compares by value) adds no corridor penalty. It still counts toward
        // body overlap.
        if (tipHost != null && avoid == tipHost) continue
        foreignCorridorOverlap += intersectionArea(corridor, avoid)
    }
    // placementFor sets pointerFromBottom to placeAbove, so a mismatch with defaultPlaceAbove
    // means the card moved to the other side. That costs a flat 40.
    val sidePenalty = if (placement.pointerFromBottom == defaultPlaceAbove) 0f else 40f
    // Each pixel between the card center and tipX costs 0.02, so a 100 px offset adds 2. This only
    // matters as a tie-breaker between candidates with equal overlap.
    val centerBias = kotlin.math.abs((placement.contentLeftPx + placement.contentWidthPx / 2f) - tipX) * 0.02f
    // Corridor overlap weighs five times body overlap. For example, 200 px² of body overlap plus
    // 30 px² of corridor overlap, a side switch and a 100 px center offset give 200 + 150 + 40 + 2
    // = 392.
    return bodyOverlap + foreignCorridorOverlap * 5f + sidePenalty + centerBias
}

fun intersectionArea(a: Rect, b: Rect): Float {
    val left = max(a.left, b.left)
    val top = max(a.top, b.top)
    val right = min(a.right, b.right)
    val bottom = min(a.bottom, b.bottom)
    // Disjoint rects give 0 because each negative extent is clamped to 0.
    return ((right - left).coerceAtLeast(0f)) * ((bottom - top).coerceAtLeast(0f))
}

/**
 * Расчитывает позицию карточки редактирования: на всю ширину viewport за вычетом отступов,
 * высотой до половины viewport или во всю доступную высоту при [fillAvailableHeight].
 */
internal fun calculateBalloonEditingPlacement(
    anchorCenterXViewport: Float,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    horizontalMarginPx: Int,
    verticalMarginPx: Int,
    cornerRadiusPx: Float,
    pointerRootHalfWidthPx: Float,
    pointerHeightPx: Float,
    pointerVisibilityGapPx: Float,
    anchorLineTopViewportY: Float?,
    anchorLineHeightPx: Int,
    forcePlaceAbove: Boolean,
    pointerTipViewport: Offset,
    fillAvailableHeight: Boolean = false,
): BalloonPlacement {
    val placeAbove = forcePlaceAbove
    val contentWidthPx = (viewportWidthPx - horizontalMarginPx * 2).coerceAtLeast(1)
    // For a viewport of 1000, margin 16, pointer 10 and gap 4, the filled height is 1000 - 32 - 14
    // = 954 and the half height is 500 - 16 - 14 = 470. The toInt truncation is clamped to at
    // least 1.
    val bodyHeightPx = if (fillAvailableHeight) {
        (
            viewportHeightPx -
                verticalMarginPx * 2 -
                pointerHeightPx -
                pointerVisibilityGapPx
            )
            .toInt()
            .coerceAtLeast(1)
    } else {
        (
            viewportHeightPx / 2f -
                verticalMarginPx -
                pointerHeightPx -
                pointerVisibilityGapPx
            )
            .toInt()
            .coerceAtLeast(1)
    }
    val contentLeftPx = horizontalMarginPx.toFloat()
    // Above, the card hugs the top margin; otherwise it hugs the bottom margin. The tip is taken
    // from pointerTipViewport as given.
    val contentTopPx = if (placeAbove) {
        verticalMarginPx.toFloat()
    } else {
        (viewportHeightPx - verticalMarginPx - bodyHeightPx).toFloat()
    }
    val pointerRootMinX = contentLeftPx + cornerRadiusPx + pointerRootHalfWidthPx
    val pointerRootMaxX = contentLeftPx + contentWidthPx - cornerRadiusPx - pointerRootHalfWidthPx
    // This requires contentWidthPx ≥ 2·(cornerRadiusPx + pointerRootHalfWidthPx), because coerceIn
    // throws on an empty range.
    val pointerRootXPx = anchorCenterXViewport.coerceIn(pointerRootMinX, pointerRootMaxX)

    return BalloonPlacement(
        contentLeftPx = contentLeftPx,
        contentTopPx = contentTopPx,
        contentWidthPx = contentWidthPx.toFloat(),
        contentHeightPx = bodyHeightPx.toFloat(),
        pointerTipViewport = pointerTipViewport,
        pointerRootXPx = pointerRootXPx,
        pointerFromBottom = placeAbove,
    )
}

/**
 * Точка касания кончика указателя в viewport для remark balloon.
 *
 * @param tipInContentSpace Координаты кончика в системе слоя balloon.
 * @param drawOffsetPx Смещение по Y, вычитаемое из координаты кончика.
 * @param pointerFromBottom Указатель снизу карточки, кончик у верха слова (true), или сверху, кончик у низа слова (false).
 * @param wordHeightPx Высота расчётной remeasured-строки слова.
 * @param tipInsetPx Отступ кончика от края word box.
 * @return Точка касания во viewport.
 */
internal fun remarkBalloonPointerTipViewport(
    tipInContentSpace: Offset,
    drawOffsetPx: Float,
    pointerFromBottom: Boolean,
    wordHeightPx: Float,
    tipInsetPx: Float,
): Offset {
    val x = tipInContentSpace.x
    val y = remarkBalloonPointerTipY(
        baselineY = tipInContentSpace.y - drawOffsetPx,
        pointerFromBottom = pointerFromBottom,
        wordHeightPx = wordHeightPx,
        tipInsetPx = tipInsetPx,
    )
    return Offset(x, y)
}

internal fun remarkBalloonPointerTipY(
    baselineY: Float,
    pointerFromBottom: Boolean,
    wordHeightPx: Float,
    tipInsetPx: Float,
): Float =
    if (pointerFromBottom) {
        // Both branches add the inset downward. For example, baseline 200, word height 24 and
        // inset 2 give 202 with the pointer from the bottom and 226 otherwise.
        baselineY + tipInsetPx
    } else {
        baselineY + wordHeightPx + tipInsetPx
    }

/**
 * Сторона карточки: по центру слова относительно 50% viewport.
 * Слово на середине или ниже → карточка сверху, указатель снизу; выше → карточка снизу, указатель сверху.
 */
fun remarkBalloonEditingPlaceAbove(
    anchorLineTopViewportY: Float,
    anchorLineHeightPx: Int,
    viewportHeightPx: Int,
): Boolean {
    val anchorCenterY = anchorLineTopViewportY + anchorLineHeightPx / 2f
    // A word centered exactly at mid-viewport counts as lower, so the card goes on top.
    return anchorCenterY >= viewportHeightPx / 2f
}

fun remarkBalloonEditingPlacementPlaceAbove(
    keyboardVisible: Boolean,
    anchorLineTopViewportY: Float,
    anchorLineHeightPx: Int,
    viewportHeightPx: Int,
): Boolean {
    // With the keyboard visible, the card is always on top and the word position is ignored.
    if (keyboardVisible) return true
    return remarkBalloonEditingPlaceAbove(
        anchorLineTopViewportY = anchorLineTopViewportY,
        anchorLineHeightPx = anchorLineHeightPx,
        viewportHeightPx = viewportHeightPx,
    )
}

/**
 * Сторона compact chrome для remark balloon: выше кончика, если сверху места не меньше, чем снизу; иначе ниже.
 *
 * @param tipYViewport Y кончика указателя во viewport.
 * @param viewportHeightPx Высота viewport.
 * @param verticalMarginPx Вертикальный отступ для зазора.
 * @param bottomMarginPx Минимальный отступ chrome от нижней границы viewport; не меньше [verticalMarginPx].
 * @return true — chrome над кончиком, false — под.
 */
fun balloonCompactPlaceAbove(
    tipYViewport: Float,
    viewportHeightPx: Int,
    verticalMarginPx: Int,
    bottomMarginPx: Int = verticalMarginPx,
): Boolean {
    val topMarginPx = verticalMarginPx.coerceAtLeast(0)
    val resolvedBottomMarginPx = bottomMarginPx.coerceAtLeast(topMarginPx)
    val spaceAboveTip = tipYViewport - topMarginPx
    val spaceBelowTip = viewportHeightPx - tipYViewport - resolvedBottomMarginPx
    // If the space is equal on both sides, the chrome goes above.
    return spaceAboveTip >= spaceBelowTip
}

/**
 * Доступная высота chrome карточки: свободное место на выбранной стороне от кончика до края viewport
 * за вычетом указателя и зазора.
 *
 * @param placeAbove true — chrome над кончиком.
 * @param tipYViewport Y кончика указателя во viewport.
 * @param viewportHeightPx Высота viewport.
 * @param verticalMarginPx Вертикальный отступ от краёв.
 * @param pointerHeightPx Высота указателя.
 * @param pointerVisibilityGapPx Зазор указателя до chrome.
 * @param bottomMarginPx Минимальный отступ chrome от нижней границы viewport.
 * @return Доступная высота для chrome в пикселях (не меньше 1).
 */
fun availableBalloonChromeHeightPx(
    placeAbove: Boolean,
    tipYViewport: Float,
    viewportHeightPx: Int,
    verticalMarginPx: Int,
    pointerHeightPx: Float,
    pointerVisibilityGapPx: Float,
    bottomMarginPx: Int = verticalMarginPx,
): Int {
    val topMarginPx = verticalMarginPx.coerceAtLeast(0)
    val resolvedBottomMarginPx = bottomMarginPx.coerceAtLeast(topMarginPx)
    val freeSidePx = if (placeAbove) {
        val maxChromeBottomPx = (viewportHeightPx - resolvedBottomMarginPx).toFloat()
        // A tip below the bottom margin is pulled up to it, so it cannot yield more height than
        // the viewport allows. For example, viewport 1000, bottom margin 50 and tip 980 use 950.
        val usableTipY = tipYViewport.coerceAtMost(maxChromeBottomPx)
        usableTipY - topMarginPx
    } else {
        viewportHeightPx - tipYViewport - resolvedBottomMarginPx
    }
    // The fraction is truncated toward zero and the result is at least 1, even when there is no
    // free space.
    return (freeSidePx - pointerHeightPx - pointerVisibilityGapPx).toInt().coerceAtLeast(1)
}

/**
 * Минимальный просвет над нижним краем рамки для полноэкранной host-области.
 *
 * @param verticalMarginPx Вертикальный отступ.
 * @param bottomSystemInsetPx Высота нижнего system inset.
 * @return Пиксели от нижнего края рамки до card.
 */
fun balloonHostFillBottomClearancePx(
    verticalMarginPx: Int,
    bottomSystemInsetPx: Int,
): Int = maxOf(
    verticalMarginPx.coerceAtLeast(0),
    bottomSystemInsetPx.coerceAtLeast(0),
)

/**
 * Bottom system inset still left after subtracting the part already taken by the difference
 * between [viewportHeightPx] and [layoutHeightPx]; never negative.
 */
fun remainingBalloonBottomSystemInsetPx(
    fullSystemInsetPx: Int,
    viewportHeightPx: Int,
    layoutHeightPx: Int,
): Int {
    // For example, full inset 48, viewport 800 and layout 780: 20 px is already taken, so 28
    // remains.
    val alreadyInsetPx = (viewportHeightPx - layoutHeightPx).coerceAtLeast(0)
    return (fullSystemInsetPx.coerceAtLeast(0) - alreadyInsetPx).coerceAtLeast(0)
}

/**
 * Карточка на всю ширину viewport, начиная от [verticalMarginPx] сверху; кончик указателя в нуле.
 * Под карточкой и кнопками остаётся [balloonHostFillBottomClearancePx] до нижнего края viewport.
 */
fun calculateBalloonHostFillPlacement(
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    verticalMarginPx: Int,
    buttonsHeightPx: Int = 0,
    bottomSystemInsetPx: Int = 0,
): BalloonPlacement {
    val safeButtonsHeightPx = buttonsHeightPx.coerceAtLeast(0)
    val bottomClearancePx = balloonHostFillBottomClearancePx(verticalMarginPx, bottomSystemInsetPx)
    val contentWidthPx = viewportWidthPx.coerceAtLeast(1)
    // For example, viewport 2000, margin 16, clearance 48 and buttons 100 give 1836. The result is
    // at least 1.
    val contentHeightPx = (viewportHeightPx - verticalMarginPx - bottomClearancePx - safeButtonsHeightPx)
        .coerceAtLeast(1)
    return BalloonPlacement(
        contentLeftPx = 0f,
        contentTopPx = verticalMarginPx.toFloat(),
        contentWidthPx = contentWidthPx.toFloat(),
        contentHeightPx = contentHeightPx.toFloat(),
        pointerTipViewport = Offset.Zero,
        pointerRootXPx = contentWidthPx / 2f,
        pointerFromBottom = true,
        buttonsHeightPx = safeButtonsHeightPx.toFloat(),
    )
}

/**
 * Расчитывает позицию balloon статьи/подсказки на всю ширину viewport;
 * высота контента ограничивается долей [maxHeightFraction] высоты viewport.
 *
 * @param anchorCenterXViewport Абсолютный x центра слова во viewport.
 * @param viewportWidthPx Ширина viewport.
 * @param viewportHeightPx Высота viewport.
 * @param verticalMarginPx Отступ от краёв viewport.
 * @param cornerRadiusPx Радиус скругления карточки.
 * @param pointerRootHalfWidthPx Половина ширины корня указателя на краю карточки.
 * @param pointerHeightPx Высота указателя.
 * @param pointerVisibilityGapPx Зазор между указателем и точкой касания.
 * @param anchorLineTopViewportY Вертикальный верх line слова во viewport.
 * @param anchorLineHeightPx Высота line слова во viewport.
 * @param contentHeightPx Измеренная высота контента статьи/подсказки.
 * @param maxHeightFraction Максимальная доля высоты viewport для высоты контента.
 * @param placeAbove `true`, если карточка и указатель над словом.
 * @param showPointer `true`, если указатель нужен в текущем состоянии.
 * @param anchorTipYViewport Желаемая Y кончика указателя в viewport или `null` для центра line.
 * @param wordHeightPx Высота расчётной remeasured-строки слова для [remarkBalloonPointerTipY].
 * @param pointerTipInsetPx Отступ кончика указателя от верха/низа word box для [remarkBalloonPointerTipY].
 * @return Расчитанная [BalloonPlacement].
 */
internal fun calculateBalloonArticlePlacement(
    anchorCenterXViewport: Float,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    verticalMarginPx: Int,
    cornerRadiusPx: Float,
    pointerRootHalfWidthPx: Float,
    pointerHeightPx: Float,
    pointerVisibilityGapPx: Float,
    anchorLineTopViewportY: Float,
    anchorLineHeightPx: Int,
    contentHeightPx: Int,
    maxHeightFraction: Float = BalloonArticleMaxHeightFraction,
    placeAbove: Boolean,
    showPointer: Boolean,
    anchorTipYViewport: Float? = null,
    wordHeightPx: Float? = null,
    pointerTipInsetPx: Float = 0f,
): BalloonPlacement {
    val contentWidthPx = viewportWidthPx.toFloat()
    // For example, 2000 · 0.45 - 32 - 10 - 4 = 854. The measured content is clamped to 1..854.
    val maxBodyHeightPx = (
        viewportHeightPx * maxHeightFraction -
            verticalMarginPx * 2 -
            pointerHeightPx -
            pointerVisibilityGapPx
        ).toInt().coerceAtLeast(1)
    val safeContentHeightPx = contentHeightPx.coerceIn(1, maxBodyHeightPx)
    val contentTopPx = if (placeAbove) {
        verticalMarginPx.toFloat()
    } else {
        (viewportHeightPx - verticalMarginPx - safeContentHeightPx).toFloat()
    }
    val pointerTipViewport = if (showPointer) {
        val baseTipY = anchorTipYViewport ?: (anchorLineTopViewportY + anchorLineHeightPx / 2f)
        val tipY = when {
            // The remark-style tip applies only when both an explicit tip Y and a word height are
            // given; otherwise baseTipY is used as is.
            anchorTipYViewport != null && wordHeightPx != null -> remarkBalloonPointerTipY(
                baselineY = baseTipY,
                pointerFromBottom = placeAbove,
                wordHeightPx = wordHeightPx,
                tipInsetPx = pointerTipInsetPx,
            )
            else -> baseTipY
        }
        Offset(anchorCenterXViewport, tipY)
    } else {
        // Without a pointer, the tip keeps the anchor x with y = 0.
        Offset(anchorCenterXViewport, 0f)
    }
    val pointerRootMinX = cornerRadiusPx + pointerRootHalfWidthPx
    val pointerRootMaxX = contentWidthPx - cornerRadiusPx - pointerRootHalfWidthPx
    // The card spans from 0 to the viewport width, so the root limits are measured from 0.
    // coerceIn throws if the viewport is narrower than two corners plus the root width.
    val pointerRootXPx = anchorCenterXViewport.coerceIn(pointerRootMinX, pointerRootMaxX)

    return BalloonPlacement(
        contentLeftPx = 0f,
        contentTopPx = contentTopPx,
        contentWidthPx = contentWidthPx,
        contentHeightPx = safeContentHeightPx.toFloat(),
        pointerTipViewport = pointerTipViewport,
        pointerRootXPx = pointerRootXPx,
        pointerFromBottom = placeAbove,
    )
}

/**
 * Сторона balloon статьи/подсказки: без якоря слова — сверху; иначе как [remarkBalloonEditingPlaceAbove].
 *
 * @param anchorLineTopViewportY Верх line слова во viewport.
 * @param anchorLineHeightPx Высота line слова.
 * @param viewportHeightPx Высота viewport.
 * @param hasPointerAnchor Якорь слова существует.
 * @return `true`, если карточка сверху.
 */
fun articleBalloonPlaceAbove(
    anchorLineTopViewportY: Float,
    anchorLineHeightPx: Int,
    viewportHeightPx: Int,
    hasPointerAnchor: Boolean,
): Boolean {
    if (!hasPointerAnchor) return true
    return remarkBalloonEditingPlaceAbove(
        anchorLineTopViewportY = anchorLineTopViewportY,
        anchorLineHeightPx = anchorLineHeightPx,
        viewportHeightPx = viewportHeightPx,
    )
}

private fun tipYFor(
    placeTipOutsideWordBox: Boolean,
    anchorLineTopViewportY: Float?,
    anchorLineHeightPx: Int,
    pointerTipInsetPx: Float,
    anchorTipYViewport: Float?,
    wordHeightPx: Float?,
    baseTipY: Float,
    placeAbove: Boolean,
): Float = when {
    // Placing the tip outside the word box takes priority over the remark tip. It needs a known
    // line top and a positive line height. Above, the tip is inset above the line top; below, it
    // is inset past the line bottom.
    placeTipOutsideWordBox && anchorLineTopViewportY != null && anchorLineHeightPx > 0 -> {
        if (placeAbove) {
            anchorLineTopViewportY - pointerTipInsetPx
        } else {
            anchorLineTopViewportY + anchorLineHeightPx + pointerTipInsetPx
        }
    }
    anchorTipYViewport != null && wordHeightPx != null -> remarkBalloonPointerTipY(
        baselineY = baseTipY,
        pointerFromBottom = placeAbove,
        wordHeightPx = wordHeightPx,
        tipInsetPx = pointerTipInsetPx,
    )
    else -> baseTipY
}

private fun contentTopFor(
    viewportHeightPx: Int,
    resolvedBottomMarginPx: Int,
    pointerVisibilityGapPx: Float,
    pointerHeightPx: Float,
    safeTotalHeightPx: Int,
    topMarginPx: Int,
    placeAbove: Boolean,
    tipY: Float,
): Float {
    // Above: the chrome bottom sits gap plus pointer above the tip, but never below the bottom
    // margin. The top margin then overrides both. For example, tip 300, gap 4, pointer 10 and
    // total 200 give top 86.
    if (placeAbove) {
        val maxChromeBottomPx = (viewportHeightPx - resolvedBottomMarginPx).toFloat()
        val naturalChromeBottomPx = tipY - pointerVisibilityGapPx - pointerHeightPx
        val chromeBottomPx = minOf(naturalChromeBottomPx, maxChromeBottomPx)
        return (chromeBottomPx - safeTotalHeightPx).coerceAtLeast(topMarginPx.toFloat())
    }
    // Below: the top sits gap plus pointer under the tip, but it is pushed up so the chrome bottom
    // stays above the bottom margin.
    return (tipY + pointerVisibilityGapPx + pointerHeightPx).coerceAtMost(
        (viewportHeightPx - resolvedBottomMarginPx - safeTotalHeightPx).toFloat(),
    )
}

private fun centeredLeft(
    maxContentLeft: Float,
    minContentLeft: Float,
    viewportLeftPx: Int,
    viewportWidthPx: Int,
    safeContentWidthPx: Int,
    anchorCenterXViewport: Float,
): Float {
    // When the card does not fit between the margins, it is centered in the full viewport width,
    // and its left edge is never before viewportLeftPx.
    return if (maxContentLeft < minContentLeft) {
        viewportLeftPx + ((viewportWidthPx - safeContentWidthPx) / 2f).coerceAtLeast(0f)
    } else {
        (anchorCenterXViewport - safeContentWidthPx / 2f).coerceIn(minContentLeft, maxContentLeft)
    }
}

private fun placementFor(
    safeContentWidthPx: Int,
    cornerRadiusPx: Float,
    pointerRootHalfWidthPx: Float,
    anchorCenterXViewport: Float,
    safeBodyHeightPx: Int,
    safeButtonsHeightPx: Int,
    placeTipOutsideWordBox: Boolean,
    anchorLineTopViewportY: Float?,
    anchorLineHeightPx: Int,
    pointerTipInsetPx: Float,
    anchorTipYViewport: Float?,
    wordHeightPx: Float?,
    baseTipY: Float,
    viewportHeightPx: Int,
    resolvedBottomMarginPx: Int,
    pointerVisibilityGapPx: Float,
    pointerHeightPx: Float,
    safeTotalHeightPx: Int,
    topMarginPx: Int,
    placeAbove: Boolean,
    contentLeftPx: Float,
): BalloonPlacement {
    val tipY = tipYFor(
        placeTipOutsideWordBox = placeTipOutsideWordBox,
        anchorLineTopViewportY = anchorLineTopViewportY,
        anchorLineHeightPx = anchorLineHeightPx,
        pointerTipInsetPx = pointerTipInsetPx,
        anchorTipYViewport = anchorTipYViewport,
        wordHeightPx = wordHeightPx,
        baseTipY = baseTipY,
        placeAbove = placeAbove,
    )
    val contentTopPx = contentTopFor(
        viewportHeightPx = viewportHeightPx,
        resolvedBottomMarginPx = resolvedBottomMarginPx,
        pointerVisibilityGapPx = pointerVisibilityGapPx,
        pointerHeightPx = pointerHeightPx,
        safeTotalHeightPx = safeTotalHeightPx,
        topMarginPx = topMarginPx,
        placeAbove = placeAbove,
        tipY = tipY,
    )
    val pointerRootMinX = contentLeftPx + cornerRadiusPx + pointerRootHalfWidthPx
    val pointerRootMaxX = contentLeftPx + safeContentWidthPx - cornerRadiusPx - pointerRootHalfWidthPx
    // If the card is narrower than two corners plus the root width, the root range is empty. The
    // root then sits at the card center instead of going through coerceIn.
    val pointerRootXPx = if (pointerRootMaxX < pointerRootMinX) {
        contentLeftPx + safeContentWidthPx / 2f
    } else {
        anchorCenterXViewport.coerceIn(pointerRootMinX, pointerRootMaxX)
    }

    return BalloonPlacement(
        contentLeftPx = contentLeftPx,
        contentTopPx = contentTopPx,
        contentWidthPx = safeContentWidthPx.toFloat(),
        contentHeightPx = safeBodyHeightPx.toFloat(),
        pointerTipViewport = Offset(anchorCenterXViewport, tipY),
        pointerRootXPx = pointerRootXPx,
        pointerFromBottom = placeAbove,
        buttonsHeightPx = safeButtonsHeightPx.toFloat(),
    )
}
