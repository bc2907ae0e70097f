/*
 * Shows base64 data-URI images from module HTML on desktop, with an optional marker pin drawn over
 * the image, plus a full-screen view that can be zoomed and panned. DesktopModuleHtmlImage decodes
 * the source once per src and draws it through MarkedImage; a click opens a Dialog whose scale and
 * offset states are shared by three pointer handlers and by the graphicsLayer that applies them.
 * applyZoomFactor and resetZoom update such a scale and offset pair, keeping zoom within
 * MinImageZoom..MaxImageZoom and re-centering at the minimum.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.io.encoding.Base64
import kotlin.math.roundToInt
import org.jetbrains.skia.Image as SkiaImage
import ua.fenvovan.mp.common.text.HtmlImageMarker
import ua.fenvovan.mp.common.ui.control.FullScreenNormalizationButton
import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * Zoom 1 is the image at its laid-out full width, so clamping here never lets zoom shrink the
 * image below that size.
 */
private const val MinImageZoom = 1f
private const val MaxImageZoom = 8f

/**
 * A `data:image/...;base64,` image of module HTML at full width, with its optional [marker] pin.
 * A click opens it full screen, where it can be zoomed and panned. An undecodable source shows
 * nothing.
 */
@Composable
internal fun DesktopModuleHtmlImage(
    src: String,
    modifier: Modifier = Modifier,
    marker: HtmlImageMarker? = null,
) {
    // When decoding fails the early return composes nothing at all, not even the click target;
    // keying on src decodes once per source string.
    val bitmap = remember(src) { decodeDataImage(src) } ?: return
    // Keyed on the marker source so a changed marker is decoded again; a marker that fails to
    // decode yields null and MarkedImage then skips the pin.
    val markerBitmap = remember(marker?.src) { marker?.src?.let(::decodeDataImage) }
    var fullscreen by remember { mutableStateOf(false) }
    MarkedImage(
        bitmap = bitmap,
        marker = marker,
        markerBitmap = markerBitmap,
        modifier = modifier.clickable { fullscreen = true },
    )
    if (fullscreen) {
        // Remembered inside the if, so both states leave composition when the dialog closes and
        // each opening starts at zoom 1 with zero offset.
        val scale = remember { mutableFloatStateOf(1f) }
        val offset = remember { mutableStateOf(Offset.Zero) }
        // usePlatformDefaultWidth = false lets the dialog content fill the window instead of the
        // platform dialog width.
        Dialog(
            onDismissRequest = { fullscreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Each pointerInput is keyed on Unit, so its handler is kept for the Box's lifetime;
            // all three handlers read and write the same scale and offset states.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .pointerInput(Unit, DesktopModuleHtmlImageFullscreenTapHandler(scale, offset))
                    .pointerInput(Unit, DesktopModuleHtmlImageFullscreenTransformHandler(scale, offset))
                    .pointerInput(Unit, DesktopModuleHtmlImageFullscreenScrollZoomHandler(scale, offset)),
                contentAlignment = Alignment.Center,
            ) {
                // Zoom and pan are applied as a graphicsLayer transform, so layout keeps the
                // full-width size while drawing is scaled and shifted; the pin is drawn inside
                // MarkedImage, so it scales and moves with the image.
                MarkedImage(
                    bitmap = bitmap,
                    marker = marker,
                    markerBitmap = markerBitmap,
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer(
                            scaleX = scale.floatValue,
                            scaleY = scale.floatValue,
                            translationX = offset.value.x,
                            translationY = offset.value.y,
                        ),
                )
                // Placed after the image in the Box, so it draws on top of the zoomed image and
                // stays at the top end corner.
                FullScreenNormalizationButton(
                    onClick = { fullscreen = false },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(UiDimensions.spaceMd),
                    highContrast = true,
                )
            }
        }
    }
}

// The image scaled to the width, with the pin drawn at the marker's point.
@Composable
private fun MarkedImage(
    bitmap: ImageBitmap,
    marker: HtmlImageMarker?,
    markerBitmap: ImageBitmap?,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
        // Checking bitmap.width > 0 keeps the height calculation below from dividing by zero.
        if (marker != null && markerBitmap != null && bitmap.width > 0) {
            val density = LocalDensity.current
            val boxWidthPx = constraints.maxWidth.toFloat()
            // Height keeps the bitmap aspect ratio at the box width, e.g. a 600 px box with a
            // 1200x800 bitmap gives 600 * 800 / 1200 = 400 px.
            val boxHeightPx = boxWidthPx * bitmap.height / bitmap.width
            val pinWidthPx = boxWidthPx * HtmlImageMarker.WIDTH_FRACTION
            // Pin width is a fixed fraction of the box width and its height follows the marker
            // aspect ratio; coerceAtLeast(1) avoids dividing by a zero marker width.
            val pinHeightPx = pinWidthPx * markerBitmap.height / markerBitmap.width.coerceAtLeast(1)
            // Both the displayed box size and the source bitmap size are passed, so pinTopLeft can
            // map the marker point from source pixels into box pixels.
            val (left, top) = marker.pinTopLeft(
                boxWidthPx, boxHeightPx,
                bitmap.width, bitmap.height,
                pinWidthPx, pinHeightPx,
            )
            // The offset lambda places the pin in whole pixels, and the pixel width is converted
            // to dp through the current density.
            Image(
                bitmap = markerBitmap,
                contentDescription = null,
                modifier = Modifier
                    .offset { IntOffset(left.roundToInt(), top.roundToInt()) }
                    .width(with(density) { pinWidthPx.toDp() }),
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}

// Null when the source is not a base64 data URI or its bytes are no decodable image.
private fun decodeDataImage(src: String): ImageBitmap? {
    // The prefix check ignores case, so a source such as DATA:IMAGE/PNG;base64,... is accepted
    // too.
    if (!src.startsWith("data:image/", ignoreCase = true)) return null
    // Takes everything after the first "base64,"; a source without that delimiter yields an empty
    // string and returns null.
    val base64 = src.substringAfter("base64,", missingDelimiterValue = "")
    if (base64.isEmpty()) return null
    // runCatching turns invalid base64 or bytes Skia cannot decode into null; the Mime decoder
    // also skips line separators inside the data.
    return runCatching {
        val bytes = Base64.Mime.decode(base64)
        SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()
}

/** Multiplies the zoom by [zoom] within 1..8 and moves the image by [pan]; back at 1 it re-centers. */
internal fun applyZoomFactor(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    zoom: Float,
    pan: Offset = Offset.Zero,
) {
    // The product is clamped, e.g. scale 6 with zoom 2 gives 12, clamped to 8, and scale 1.5 with
    // zoom 0.5 gives 0.75, clamped to 1.
    val nextScale = (scale.floatValue * zoom).coerceIn(MinImageZoom, MaxImageZoom)
    scale.floatValue = nextScale
    // Landing on the minimum drops the accumulated pan so the unzoomed image sits centered;
    // otherwise the pan is added to the current offset.
    offset.value = if (nextScale == MinImageZoom) Offset.Zero else offset.value + pan
}

/** Back to the unzoomed, centered image. */
internal fun resetZoom(scale: MutableFloatState, offset: MutableState<Offset>) {
    // Same end state as applyZoomFactor reaching the minimum zoom.
    scale.floatValue = MinImageZoom
    offset.value = Offset.Zero
}
