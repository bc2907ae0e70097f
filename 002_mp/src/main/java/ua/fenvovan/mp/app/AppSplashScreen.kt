/*
 * Draws the app's splash screen in Compose and picks one of two layouts from whether initial
 * download progress is present. Without progress, a scrollable column keeps the header (icon,
 * title, subtitle, version) centered, with an optional operation line under it. With progress, the
 * header first appears centered, is measured, then animates up to a parked spot near the top while
 * the download checklist fills the space below it. The measured header height is held in state in
 * AppSplashScreenContent, so the checklist layout can start from a height the centered layout
 * already reported instead of zero.
 */
package ua.fenvovan.mp.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.style.ProvideUnscaledInterface
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadProgress
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_name
import ua.fenvovan.mp.shared.generated.resources.fenvovan_mp

/**
 * Public entry point that wraps the content in ProvideUnscaledInterface. When the caller omits
 * displayLanguageCode, it is the current locale's language tag, taken at each call.
 */
@Composable
fun AppSplashScreen(
    appVersion: String,
    operationText: String? = null,
    initialDownloadProgress: InitialModuleDownloadProgress? = null,
    languageDisplayNameProvider: LanguageDisplayNameProvider? = null,
    displayLanguageCode: String? = Locale.current.toLanguageTag(),
    onCancelInitialDownloadForLocalImport: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    ProvideUnscaledInterface {
        AppSplashScreenContent(
            appVersion = appVersion,
            operationText = operationText,
            initialDownloadProgress = initialDownloadProgress,
            languageDisplayNameProvider = languageDisplayNameProvider,
            displayLanguageCode = displayLanguageCode,
            onCancelInitialDownloadForLocalImport = onCancelInitialDownloadForLocalImport,
            modifier = modifier,
        )
    }
}

@Composable
private fun AppSplashScreenContent(
    appVersion: String,
    operationText: String?,
    initialDownloadProgress: InitialModuleDownloadProgress?,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    displayLanguageCode: String?,
    onCancelInitialDownloadForLocalImport: (() -> Unit)?,
    modifier: Modifier,
) {
    // Zero means the header has not been measured yet. Both branches write it through
    // onHeaderHeightChanged, but only the checklist branch reads it.
    var headerHeightPx by remember { mutableIntStateOf(0) }
    // A null progress object is the only thing that selects the centered layout. Any non-null
    // progress switches to the checklist layout.
    if (initialDownloadProgress == null) {
        CenteredAppSplashScreen(
            appVersion = appVersion,
            operationText = operationText,
            onHeaderHeightChanged = { headerHeightPx = it.height },
            modifier = modifier,
        )
    } else {
        // A null cancel callback becomes a no-op, so the checklist always gets a callable lambda.
        ChecklistAppSplashScreen(
            appVersion = appVersion,
            initialDownloadProgress = initialDownloadProgress,
            languageDisplayNameProvider = languageDisplayNameProvider,
            displayLanguageCode = displayLanguageCode,
            headerHeightPx = headerHeightPx,
            onHeaderHeightChanged = { headerHeightPx = it.height },
            onCancelInitialDownloadForLocalImport = onCancelInitialDownloadForLocalImport ?: {},
            modifier = modifier,
        )
    }
}

@Composable
private fun CenteredAppSplashScreen(
    appVersion: String,
    operationText: String?,
    onHeaderHeightChanged: (IntSize) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    val scrollState = rememberScrollState()
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        // With heightIn(min = maxHeight) and Arrangement.Center, the column centers its content
        // when it fits. When the content is taller than the screen, the column grows and
        // verticalScroll lets it scroll. headerTopPadding is applied to both top and bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = maxHeight)
                .verticalScroll(scrollState)
                .padding(vertical = AppSplashDimensions.headerTopPadding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reports the header size upward so a later switch to the checklist layout can start
            // from this height.
            AppSplashHeader(
                appVersion = appVersion,
                modifier = Modifier.onSizeChanged(onHeaderHeightChanged),
            )
            if (operationText != null) {
                Text(
                    text = operationText,
                    modifier = Modifier.padding(top = AppSplashDimensions.infoSectionTopIndent),
                    color = colors.ancillaryText,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun ChecklistAppSplashScreen(
    appVersion: String,
    initialDownloadProgress: InitialModuleDownloadProgress,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    displayLanguageCode: String?,
    headerHeightPx: Int,
    onHeaderHeightChanged: (IntSize) -> Unit,
    onCancelInitialDownloadForLocalImport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    // Seeded once from the parent's height. remember has no key, so later parent values are
    // ignored, and from then on only this screen's own onSizeChanged updates it.
    var measuredHeaderHeightPx by remember { mutableIntStateOf(headerHeightPx) }
    // Header top position in pixels. The 0f start is never shown, because the effect snaps it to
    // the centered position before the flag below turns true.
    val headerTopOffsetPx = remember { Animatable(0f) }
    // Stays false until the animatable has been snapped to center. Until then, the offset is
    // computed directly from the layout.
    val headerAnimationStarted = remember { mutableStateOf(false) }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        val headerHeightDp = with(density) { measuredHeaderHeightPx.toDp() }
        // Top edge that centers the header. For example, maxHeight 800dp and a 200dp header give
        // 300dp, converted to pixels.
        val centeredHeaderTopPx = with(density) { (((maxHeight - headerHeightDp)) / 2).toPx() }
        val safeDrawingTopPx = WindowInsets.safeDrawing
            .only(WindowInsetsSides.Top)
            .getTop(density)
        val headerTopPaddingPx = with(density) { AppSplashDimensions.headerTopPadding.toPx() }
        // The parked top is capped at the centered top, so the header never moves down. On a
        // screen where the centered top is already above inset plus padding, the animation target
        // equals the start and the header stays put.
        val topParkedHeaderTopPx = (safeDrawingTopPx + headerTopPaddingPx)
            .coerceAtMost(centeredHeaderTopPx)
        // Not measured yet: keep the header centered by layout until its height is known
        val headerYOffsetDp = when {
            // Null tells the layout below to center the header with align instead of an offset.
            measuredHeaderHeightPx == 0 -> null
            // Before the animation starts, the offset equals the centered top, so switching from
            // aligned to offset placement does not jump.
            !headerAnimationStarted.value -> with(density) { centeredHeaderTopPx.toDp() }
            else -> with(density) { headerTopOffsetPx.value.toDp() }
        }
        // Moves the header from the centered position up to its parked position at the top
        LaunchedEffect(measuredHeaderHeightPx, maxHeight, topParkedHeaderTopPx) {
            // Nothing to animate until a real height is known. The effect restarts when the height
            // arrives, because the height is one of its keys.
            if (measuredHeaderHeightPx == 0) return@LaunchedEffect
            if (!headerAnimationStarted.value) {
                // Snapping before setting the flag means the first offset frame reads the centered
                // value. withFrameNanos then waits one frame so that centered frame is drawn
                // before the move begins. On a later restart, for example when maxHeight changes,
                // this block is skipped and the header animates from wherever it is to the new
                // target.
                headerTopOffsetPx.snapTo(centeredHeaderTopPx)
                headerAnimationStarted.value = true
                withFrameNanos { }
            }
            headerTopOffsetPx.animateTo(topParkedHeaderTopPx)
        }
        if (headerYOffsetDp == null) {
            // Measurement pass: the header is centered by alignment, and its height feeds
            // measuredHeaderHeightPx. The early return keeps the checklist hidden until the header
            // position is known.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .onSizeChanged { measuredHeaderHeightPx = it.height },
                verticalArrangement = Arrangement.spacedBy(AppSplashDimensions.itemSpacing),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppSplashHeader(
                    appVersion = appVersion,
                    modifier = Modifier.onSizeChanged(onHeaderHeightChanged),
                )
            }
            return@BoxWithConstraints
        }
        // The header column is placed by an explicit y offset. That offset is recomposed on every
        // animation frame, because it reads the animatable's value.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = headerYOffsetDp)
                .onSizeChanged { measuredHeaderHeightPx = it.height },
            verticalArrangement = Arrangement.spacedBy(AppSplashDimensions.itemSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppSplashHeader(
                appVersion = appVersion,
                modifier = Modifier.onSizeChanged(onHeaderHeightChanged),
            )
        }
        val safeDrawingBottomDp = with(density) {
            WindowInsets.safeDrawing
                .only(WindowInsetsSides.Bottom)
                .getBottom(density)
                .toDp()
        }
        // The top padding follows the header as it moves. For example, an offset of 30dp plus a
        // 200dp header plus the indent puts the checklist just below the header on every frame.
        // The bottom padding adds the safe-drawing bottom inset to bottomPadding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    top = headerYOffsetDp +
                        headerHeightDp +
                        AppSplashDimensions.infoSectionTopIndent,
                    bottom = AppSplashDimensions.bottomPadding + safeDrawingBottomDp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null language code is passed as an empty string. widthIn comes before
            // fillMaxWidth, so the content fills the width only up to infoSectionMaxWidth.
            // weight(1f) gives it all remaining height in the column.
            InitialModuleDownloadSplashContent(
                progress = initialDownloadProgress,
                displayLanguageCode = displayLanguageCode.orEmpty(),
                languageDisplayNameProvider = languageDisplayNameProvider,
                onCancelImportLocally = { onCancelInitialDownloadForLocalImport.invoke() },
                modifier = Modifier
                    .widthIn(max = AppSplashDimensions.infoSectionMaxWidth)
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = AppSplashDimensions.horizontalPadding),
            )
        }
    }
}

/**
 * Shared header block used by both layouts. The caller's modifier goes on the outer column, so
 * onSizeChanged measures icon, title, subtitle and version together.
 */
@Composable
private fun AppSplashHeader(
    appVersion: String,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppSplashDimensions.itemSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            modifier = Modifier.size(AppSplashDimensions.iconSize),
            painter = painterResource(Res.drawable.fenvovan_mp),
            contentDescription = null,
        )
        // The title is stretched or squeezed horizontally by titleScaleX at draw time. Scale does
        // not change the measured layout size, so the reported header height ignores it.
        Text(
            text = stringResource(Res.string.app_name),
            modifier = Modifier.scale(
                scaleX = AppSplashDimensions.titleScaleX,
                scaleY = 1f,
            ),
            color = colors.foreground,
            maxLines = 1,
            style = MaterialTheme.typography.displayLarge.copy(
                fontSize = AppSplashDimensions.titleFontSize,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.sp,
            ),
        )
        // This subtitle is a literal string, not a string resource.
        Text(
            text = "Multiplatform",
            color = colors.hyperlink,
            maxLines = 1,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontFamily = FontFamily.Cursive,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.sp,
            ),
        )
        // The version text is shown exactly as the caller passes it.
        Text(
            text = appVersion,
            color = colors.ancillaryText,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
