package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize

/**
 * Overlay layer that keeps a list of balloon entries to draw, plus the geometry
 * helpers needed to translate positions between a host composable, the layer
 * and the root.
 */
@Stable
class BalloonLayer {
    /**
     * Coordinates of the layer's overlay [Box], captured by its
     * `onGloballyPositioned` callback.
     */
    private var coordinates by mutableStateOf<LayoutCoordinates?>(null)

    /** Size of the overlay Box, captured by `Modifier.onGloballyPositioned`. */
    var sizePx by mutableStateOf(IntSize.Zero)
        /**
         * Written only by Render's positioning callback; stays IntSize.Zero until the layer is
         * first laid out.
         */
        private set

    /** A balloon registered with the layer: its captured locals and its content. */
    @Stable
    class Entry {
        /** Composition locals provided around the entry's content when it is drawn. */
        var locals by mutableStateOf<CompositionLocalContext?>(null)
        /**
         * Render skips the entry while either this or locals is null.
         */
        var content by mutableStateOf<(@Composable () -> Unit)?>(null)
    }

    /** Registered entries; rendered in insertion order, later on top. */
    private val entries = mutableStateListOf<Entry>()

    fun add(entry: Entry) {
        // Adding an entry that is already registered is ignored, so each entry renders once and
        // its key in Render stays unique.
        if (entry !in entries) entries.add(entry)
    }

    fun remove(entry: Entry) {
        entries.remove(entry)
    }

    /**
     * Origin of [hostCoordinates] expressed in the layer's own coordinate space.
     *
     * Returns null until the layer's coordinates have been captured, or when
     * either the layer or the host is detached.
     */
    fun originOf(hostCoordinates: LayoutCoordinates): Offset? {
        val myCoordinates = coordinates ?: return null
        if (!myCoordinates.isAttached || !hostCoordinates.isAttached) return null
        // The host's top-left corner mapped into the layer; for example, a host placed 40px below
        // the layer's top gives y = 40.
        return myCoordinates.localPositionOf(hostCoordinates, Offset.Zero)
    }

    /**
     * Y of the layer's top edge in root coordinates. Returns null until
     * coordinates are captured or while the layer is detached.
     *
     * The call reads the [coordinates] mutable-state field, so any composable
     * that invokes it during composition subscribes to layer geometry changes.
     */
    fun topInRootPx(): Float? = coordinates?.takeIf { it.isAttached }?.localToRoot(Offset.Zero)?.y

    /**
     * Height of the root layout, found by walking the layer's parent chain to
     * the root. Returns null until coordinates are captured or while the layer
     * is detached.
     *
     * Like [topInRootPx], this reads the [coordinates] mutable-state field and
     * so subscribes any composing caller.
     */
    fun rootHeightPx(): Int? {
        val c = coordinates?.takeIf { it.isAttached } ?: return null
        var curr: LayoutCoordinates = c
        while (true) {
            // The root is the only coordinates with no parent, so the loop ends there and returns
            // the root's height.
            curr = curr.parentLayoutCoordinates ?: return curr.size.height
        }
    }

    /**
     * Renders every registered entry's content inside a full-size `Box` overlay
     * that captures the layer's coordinates and size; subsequent calls to
     * [originOf] / [topInRootPx] / [rootHeightPx] read from those coordinates.
     * Entries are drawn only once both their locals and content are set, with
     * their captured locals provided around the content.
     */
    @Composable
    fun Render(modifier: Modifier = Modifier) {
        // Keyed on the layer so the same callback instance is reused across recompositions.
        val onGloballyPositioned = remember(this) {
            { c: LayoutCoordinates ->
                coordinates = c
                // Both fields are written in the same callback, so size and coordinates come from
                // the same layout pass.
                sizePx = c.size
            }
        }
        Box(modifier = modifier.fillMaxSize().onGloballyPositioned(onGloballyPositioned)) {
            // Iterating the snapshot list makes Render recompose when entries are added or
            // removed.
            entries.forEach { entry ->
                key(entry) {
                    // Reading these state fields inside the keyed block means later assignments
                    // recompose this entry's block.
                    val locals = entry.locals
                    val content = entry.content
                    if (locals != null && content != null) {
                        CompositionLocalProvider(locals) { content() }
                    }
                }
            }
        }
    }
}
