package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.InterfaceAppearance

/**
 * Interface settings page that also edits the book-group colours. Each edit reports a display
 * label and a full updated copy of the edited appearance, never a partial change.
 */
@Composable
private fun InterfaceEditPage(
    interfaceAppearance: InterfaceAppearance,
    previewAppearanceMode: AppearanceMode,
    onInterfaceChange: (String, InterfaceAppearance) -> Unit,
    books: BooksAppearance,
    modulesByFileName: Map<String, BibleModuleManifestEntry>,
    onBooksChange: (String, BooksAppearance) -> Unit
) {
    val pageScroll = rememberScrollState()
    // Each label is resolved once so the same text is shown in the row and passed as the change
    // label.
    val windowMarginLabel = stringResource(R.string.appearance_interface_window_margin_label)
    val windowMarginDescription = stringResource(R.string.appearance_interface_window_margin_description)
    val panelElevationLabel = stringResource(R.string.appearance_interface_panel_elevation_label)
    val windowControlsHeightLabel = stringResource(R.string.appearance_interface_window_controls_height_label)
    val windowControlButtonWidthLabel = stringResource(R.string.appearance_interface_window_control_button_width_label)
    val bookGroupColorsEnabledLabel = stringResource(R.string.appearance_books_group_colors_enabled_label)
    Column(
        modifier = Modifier.verticalScroll(pageScroll),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        InterfaceColorsEditor(
            colors = interfaceAppearance.colors,
            previewAppearanceMode = previewAppearanceMode,
            onColorsChange = { label, colors ->
                onInterfaceChange(label, interfaceAppearance.copy(colors = colors))
            }
        )
        // The value is kept between 0 and 48 in steps of 1. toInt truncates, so a stored 12.7
        // displays as 12.
        AppearanceStyleFloatValueRow(
            label = windowMarginLabel,
            value = interfaceAppearance.windowMarginDp,
            onValueChange = { value ->
                onInterfaceChange(windowMarginLabel, interfaceAppearance.copy(windowMarginDp = value))
            },
            step = 1f,
            minValue = 0f,
            maxValue = 48f,
            description = windowMarginDescription,
            formatValue = { value -> value.toInt().toString() }
        )
        AppearanceStyleFloatValueRow(
            label = panelElevationLabel,
            value = interfaceAppearance.panelElevationDp,
            onValueChange = { value ->
                onInterfaceChange(panelElevationLabel, interfaceAppearance.copy(panelElevationDp = value))
            },
            step = 1f,
            minValue = 0f,
            maxValue = 24f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.PanelElevation
        )
        // Height and button width share the 20–100 range and preview the same control strip.
        AppearanceStyleFloatValueRow(
            label = windowControlsHeightLabel,
            value = interfaceAppearance.windowControlsHeightDp,
            onValueChange = { value ->
                onInterfaceChange(windowControlsHeightLabel, interfaceAppearance.copy(windowControlsHeightDp = value))
            },
            step = 1f,
            minValue = 20f,
            maxValue = 100f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.WindowControlStrip
        )
        AppearanceStyleFloatValueRow(
            label = windowControlButtonWidthLabel,
            value = interfaceAppearance.windowControlButtonWidthDp,
            onValueChange = { value ->
                onInterfaceChange(
                    windowControlButtonWidthLabel,
                    interfaceAppearance.copy(windowControlButtonWidthDp = value)
                )
            },
            step = 1f,
            minValue = 20f,
            maxValue = 100f,
            formatValue = { value -> value.toInt().toString() },
            previewTarget = AppearanceStylePreviewTarget.WindowControlStrip
        )
        // This flag belongs to BooksAppearance, so it is reported through onBooksChange, not
        // onInterfaceChange.
        ChoiceChipsRow(
            title = bookGroupColorsEnabledLabel,
            currentValue = books.bookGroupColorsEnabled,
            options = listOf(
                true to stringResource(R.string.common_enabled),
                false to stringResource(R.string.common_disabled)
            ),
            onSelected = { checked ->
                onBooksChange(bookGroupColorsEnabledLabel, books.copy(bookGroupColorsEnabled = checked))
            }
        )
        // Turning the flag off only hides these rows. The stored group colours stay in books.
        if (books.bookGroupColorsEnabled) {
            val cardShape = RoundedCornerShape(20.dp)
            Column(modifier = Modifier.fillMaxWidth()) {
                // Unknown is left out, so its colour gets no row here.
                BibleBookGroup.entries
                    .filterNot { group -> group == BibleBookGroup.Unknown }
                    .forEachIndexed { index, group ->
                        val label = localizedBibleBookGroupLabel(group)
                        val isFirst = index == 0
                        // This matches the last row only while Unknown is the final entry of
                        // BibleBookGroup, because the filtered list is one shorter than entries.
                        val isLast = index == BibleBookGroup.entries.indexOf(BibleBookGroup.Unknown) - 1
                        // Rows stack with no spacing and only the outer rows round their corners,
                        // so together they read as one 20dp card. showCard is false so no row
                        // draws a card of its own.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    when {
                                        // Both are true only when a single group remains, so that
                                        // row takes all four rounded corners.
                                        isFirst && isLast -> Modifier.clip(cardShape)
                                        isFirst -> Modifier.clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                                        isLast -> Modifier.clip(RoundedCornerShape(bottomStart = 20.dp, bottomEnd = 20.dp))
                                        else -> Modifier
                                    }
                                )
                        ) {
                            AppearanceStyleColorRow(
                                label = label,
                                value = books.groupForegroundColorFor(group),
                                onValueChange = { updated ->
                                    onBooksChange(label, books.withGroupForegroundColor(group, updated))
                                },
                                modulesByFileName = modulesByFileName,
                                previewAppearanceMode = previewAppearanceMode,
                                enhancedGoldEnabled = books.additionalGoldThemeEnabled,
                                showCard = false
                            )
                        }
                    }
            }
        }
    }
}
