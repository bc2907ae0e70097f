/*
 * Turns a point in content space into a word activation. The snapshot's hit test, given the
 * activation type and the touch paddings, finds the word under the point. That word's key, kind,
 * whole text, Strong fields, marker, commentary link and line/word location are then packed into a
 * WordActivated event. One path filters by word kind, one reports only remark markers, and one
 * skips the hit test for a hit that was already found.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Возвращает true, если была обработана активация слова. [extraTap] прокидывается в
 * `WordActivated.extraTap`.
 */
internal fun activateBibleScrollWordAt(
    snapshot: BibleScrollLinesSnapshot,
    contentOffsetX: Float,
    contentOffsetY: Float,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    activationType: BibleContentWordActivationType,
    onEvent: (BibleWindowUiEvent) -> Unit,
    extraTap: Boolean = false,
    wordKindFilter: BibleContentWordKind? = null,
    allowedWordKinds: Set<BibleContentWordKind>? = null,
): Boolean {
    // The paddings are passed on to the snapshot's hit test; a miss returns false and sends no
    // event.
    val hit = snapshot.findWordAtContentOffset(
        contentOffsetX,
        contentOffsetY,
        activationType,
        horizontalPaddingPx,
        verticalPaddingPx,
    ) ?: return false
    val word = hit.word
    when {
        // When both filters are set, the word must pass both. A word rejected by either filter
        // returns false, the same as a miss, and no event is sent.
        wordKindFilter != null && word.kind != wordKindFilter -> return false
        allowedWordKinds != null && word.kind !in allowedWordKinds -> return false
    }
    // fullText is sent, so a word split over two rows reports its whole text, while the location
    // still names the row part that was tapped.
    onEvent(
        BibleWindowUiEvent.WordActivated(
            wordKey = word.key,
            activationType = activationType,
            wordKind = word.kind,
            extraTap = extraTap,
            wordText = word.fullText,
            attachedStrongNumbers = word.attachedStrongNumbers,
            strongNumberTopic = word.strongNumberTopic,
            markerContent = word.markerContent,
            commentaryHyperlink = word.commentaryHyperlink,
            scrollWordLocation = hit.location,
        ),
    )
    return true
}

/**
 * Активация маркера замечания (по умолчанию DOUBLE_TAP): возвращает true только если под
 * координатами был маркер REMARK_MARKER.
 */
internal fun activateBibleScrollRemarkMarkerAt(
    snapshot: BibleScrollLinesSnapshot,
    contentOffsetX: Float,
    contentOffsetY: Float,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    activationType: BibleContentWordActivationType = BibleContentWordActivationType.DOUBLE_TAP,
    onRemarkMarker: (BibleScrollWord) -> Unit,
): Boolean {
    // Uses the same hit test as the word path, but a hit of any other kind is not treated as an
    // activation here.
    val word = snapshot.findWordAtContentOffset(
        contentOffsetX,
        contentOffsetY,
        activationType,
        horizontalPaddingPx,
        verticalPaddingPx,
    )?.word ?: return false
    // For example, a double tap on a plain word returns false and onRemarkMarker is not called.
    if (word.kind != BibleContentWordKind.REMARK_MARKER) return false
    onRemarkMarker(word)
    return true
}

/**
 * Activates a word that was already hit-tested (for example inside a balloon) and emits the same
 * WordActivated event as [activateBibleScrollWordAt].
 */
internal fun activateBibleScrollWordHit(
    hit: BibleScrollWordHit,
    activationType: BibleContentWordActivationType,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    // There is no kind filter and no hit test here, and extraTap is not passed, so the event's own
    // default for it applies.
    val word = hit.word
    onEvent(
        BibleWindowUiEvent.WordActivated(
            wordKey = word.key,
            activationType = activationType,
            wordKind = word.kind,
            wordText = word.fullText,
            attachedStrongNumbers = word.attachedStrongNumbers,
            strongNumberTopic = word.strongNumberTopic,
            markerContent = word.markerContent,
            commentaryHyperlink = word.commentaryHyperlink,
            scrollWordLocation = hit.location,
        ),
    )
}
