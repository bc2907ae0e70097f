package ua.fenvovan.mp.feature.dictionary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

/** A dictionary link opens a stacked balloon when it has a word anchor or no Bible anchor. */
fun dictionaryLinkOpensStackedBalloon(
    htmlWordAnchor: ModuleHtmlWordActivation?,
    bibleAnchorPresent: Boolean,
): Boolean = htmlWordAnchor != null || !bibleAnchorPresent

/**
 * Builds a word anchor in window coordinates around the last pointer position in [host] for a
 * dictionary hyperlink that carries only its [topic]. Returns `null` when the position is
 * unspecified or [host] is missing or detached.
 */
fun dictionaryHyperlinkAnchorInWindow(
    topic: String,
    pointerInParent: Offset,
    host: LayoutCoordinates?,
): ModuleHtmlWordActivation? {
    // An unspecified offset has NaN components and would give a NaN box, and Compose coordinate
    // conversion is only valid while host is attached, so both cases return null before
    // localToWindow runs.
    if (!pointerInParent.isSpecified || host == null || !host.isAttached) return null
    // The pointer is relative to host, so it is mapped into window space, the space this anchor is
    // built in.
    val window = host.localToWindow(pointerInParent)
    // The anchor is a 24 by 18 px box centred on the pointer; for a pointer at window (100, 50) it
    // spans x 88, y 41, width 24, height 18.
    val halfWidth = 12f
    val halfHeight = 9f
    // Passed as topic, then the box's top-left corner (centre minus half sizes), then its full
    // width and height.
    return ModuleHtmlWordActivation(
        topic,
        window.x - halfWidth,
        window.y - halfHeight,
        halfWidth * 2f,
        halfHeight * 2f,
    )
}

// Read and write helpers for the overlay's state cells.

private fun MutableState<String>.readModuleFilterQuery(): String = value

/**
 * Assigning value on a MutableState notifies snapshot readers, so composables that read this cell
 * recompose.
 */
private fun MutableState<String>.writeModuleFilterQuery(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.readCanGoBack(): Boolean = value

private fun MutableState<Boolean>.writeCanGoBack(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readExpectRequestChange(): Boolean = value

private fun MutableState<Boolean>.writeExpectRequestChange(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.readDocumentHtml(): String = value

private fun MutableState<String>.writeDocumentHtml(value: String) {
    this.value = value
}

private fun MutableState<String>.readHtmlStyle(): String = value

private fun MutableState<String>.writeHtmlStyle(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.readArticleLoaded(): Boolean = value

private fun MutableState<Boolean>.writeArticleLoaded(value: Boolean) {
    this.value = value
}

private fun MutableState<Rect>.readBalloonBounds(): Rect = value

private fun MutableState<Rect>.writeBalloonBounds(value: Rect) {
    this.value = value
}

private fun MutableState<LayoutCoordinates?>.readHostCoordinates(): LayoutCoordinates? = value

private fun MutableState<LayoutCoordinates?>.writeHostCoordinates(value: LayoutCoordinates?) {
    this.value = value
}

private fun MutableState<Offset>.readLastPointerInParent(): Offset = value

private fun MutableState<Offset>.writeLastPointerInParent(value: Offset) {
    this.value = value
}

private fun MutableState<ModuleHtmlWordActivation?>.readTappedLinkAnchor(): ModuleHtmlWordActivation? = value

private fun MutableState<ModuleHtmlWordActivation?>.writeTappedLinkAnchor(
    value: ModuleHtmlWordActivation?,
) {
    this.value = value
}

private fun MutableState<Boolean>.readModuleSelectionExpanded(): Boolean = value

/**
 * Internal rather than private, unlike its reader, so other code in the module can set this flag.
 */
internal fun MutableState<Boolean>.writeModuleSelectionExpanded(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readModuleSelectionDismissEnabled(): Boolean = value

internal fun MutableState<Boolean>.writeModuleSelectionDismissEnabled(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readShowAllDownloaded(): Boolean = value

private fun MutableState<Boolean>.writeShowAllDownloaded(value: Boolean) {
    this.value = value
}

// Default no-op callbacks of the overlay.

private val ignoreNullableInt: (Int?) -> Unit = {}

private val ignoreInt: (Int) -> Unit = {}

private val ignoreWordActivation: (ModuleHtmlWordActivation) -> Unit = {}

private val ignoreBibleReference: (String?, BibleReference) -> Unit = { _, _ -> }

private val ignoreTopicActivation: (String, ModuleHtmlWordActivation?) -> Unit = { _, _ -> }

private val ignoreFirstRequest: (DictionaryArticleBalloonRequest) -> Unit = {}

private val ignoreString: (String) -> Unit = {}

private val ignoreSecondRequest: (DictionaryArticleBalloonRequest) -> Unit = {}

private val ignoreRequestWithString: (DictionaryArticleBalloonRequest, String) -> Unit = { _, _ -> }

private val ignoreThirdRequest: (DictionaryArticleBalloonRequest) -> Unit = {}

private val ignoreFirstWindowKindString: (DictionaryWindowKind, String) -> Unit = { _, _ -> }

private val ignoreSecondWindowKindString: (DictionaryWindowKind, String) -> Unit = { _, _ -> }

private val ignoreFourthRequest: (DictionaryArticleBalloonRequest) -> Unit = {}

private val ignoreRect: (Rect) -> Unit = {}

/**
 * Placement values are already in pixels and pass through with no density scaling.
 */
private fun Density.menuPlacementOffset(placement: DictionaryBalloonModuleMenuPlacement): IntOffset =
    IntOffset(placement.leftPx, placement.topPx)
