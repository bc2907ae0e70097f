package ua.fenvovan.mp.feature.bible.rendering

/** Drag painting must start horizontally unless the pointer is precise. */
internal fun dragPaintRequiresHorizontalStart(isPrecise: Boolean): Boolean = !isPrecise

/** A precise pointer may paint by dragging before the long press. */
internal fun dragPaintAllowsBeforeLongPress(isPrecise: Boolean): Boolean = isPrecise

private const val ACTION_MODE_DRAG_PAINT_LONG_PRESS_DELAY_MS = 650L

/** In selection mode drag painting needs no long-press delay. */
internal fun actionModeDragPaintLongPressDelayMs(actionModeActive: Boolean): Long? =
    if (actionModeActive) null else ACTION_MODE_DRAG_PAINT_LONG_PRESS_DELAY_MS

/**
 * No scroll content gives null; outside selection mode every click enters selection, whatever the
 * touch flags.
 */
internal fun resolveBibleModifierClickAction(
    ctrlPressed: Boolean,
    hasScrollContent: Boolean,
    actionModeActive: Boolean,
    selectVerseTouches: Boolean,
    selectWordTouches: Boolean,
): BibleModifierClickAction? = when {
    !hasScrollContent -> null
    !actionModeActive -> BibleModifierClickAction.ENTER_SELECTION
    // Verse touches take priority over word touches when both are set.
    selectVerseTouches && ctrlPressed -> BibleModifierClickAction.TOGGLE_VERSE
    selectVerseTouches -> BibleModifierClickAction.EXTEND_VERSE_RANGE
    // Word clicks act only with Ctrl; without it the result is null.
    selectWordTouches && ctrlPressed -> BibleModifierClickAction.TOGGLE_WORD
    else -> null
}
