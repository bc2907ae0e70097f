package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.widget.WidgetAnnotationOrder
import ua.fenvovan.mp.feature.annotation.AnnotationsCategoryDropdown
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_annotation_order_by_description
import ua.fenvovan.mp.shared.generated.resources.widget_annotation_order_by_position
import ua.fenvovan.mp.shared.generated.resources.widget_annotation_order_label
import ua.fenvovan.mp.shared.generated.resources.widget_annotation_order_random
import ua.fenvovan.mp.shared.generated.resources.widget_category_id
import ua.fenvovan.mp.shared.generated.resources.widget_collection_id

/**
 * Settings block for an annotation-sourced widget: collection, category and display order, each
 * change sent as a WidgetSettingsUiEvent.
 */
@Composable
private fun AnnotationSettings(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
) {
    val collectionIds = state.annotationCollectionIds
    // A blank collection id is shown as "bookmarks", so the combo box always has a selection.
    val selectedCollectionId = state.instance.annotationCollectionId.ifBlank { "bookmarks" }
    // The selected collection stays selectable even when it is not among the known ones
    val collectionOptions = if (collectionIds.any { it.equals(selectedCollectionId, ignoreCase = true) }) {
        collectionIds
    } else {
        // Matching is case-insensitive, so "Bookmarks" is not added again beside "bookmarks". When
        // appended, the selection goes last. For example, ["notes"] with "bookmarks" selected
        // gives ["notes", "bookmarks"].
        collectionIds + selectedCollectionId
    }
    // Trimming first means both an empty and a whitespace-only category id show as "all".
    val selectedCategoryIdForUi = state.instance.annotationCategoryId.trim().ifEmpty {
        "all"
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
    ) {
        // This can differ in casing from selectedCollectionId, because it is taken from the
        // options list. For example, "BOOKMARKS" selected against a known "bookmarks" yields
        // "bookmarks".
        val matchedCollectionId = collectionOptions.firstOrNull { it.equals(selectedCollectionId, ignoreCase = true) }
        // collectionOptions always holds at least the selected id, even when no collections are
        // known.
        val canUseDropdown = collectionOptions.isNotEmpty()

        InterfaceComboBox(
            selectedCollectionId,
            collectionOptions,
            { it },
            { onEvent(WidgetSettingsUiEvent.SetAnnotationCollection(it)) },
            AnnotatedString(stringResource(Res.string.widget_collection_id)),
            Modifier.fillMaxWidth(),
            matchedCollectionId,
            canUseDropdown,
        )

        AnnotationsCategoryDropdown(
            selectedCategoryId = selectedCategoryIdForUi,
            categories = state.annotationCategories,
            countByCategoryId = state.annotationCountByCategoryId,
            onCategorySelected = { categoryId -> onEvent(WidgetSettingsUiEvent.SetAnnotationCategory(categoryId)) },
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(Res.string.widget_category_id),
            includeAllOption = true,
            totalCount = state.totalAnnotationCount,
            onRequestUsageCounts = { onEvent(WidgetSettingsUiEvent.RequestAnnotationCategoryUsageCounts) },
        )

        Text(
            text = stringResource(Res.string.widget_annotation_order_label),
            modifier = Modifier.padding(top = UiDimensions.spaceXl),
            style = MaterialTheme.typography.titleSmall,
        )
        // selectableGroup marks the radio rows below as one single-choice group for accessibility
        // services.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsRadioRow(
                selected = state.instance.annotationOrder == WidgetAnnotationOrder.RANDOM,
                text = stringResource(Res.string.widget_annotation_order_random),
                onClick = { onEvent(WidgetSettingsUiEvent.SetAnnotationOrder(WidgetAnnotationOrder.RANDOM)) },
            )
            SettingsRadioRow(
                selected = state.instance.annotationOrder == WidgetAnnotationOrder.BY_POSITION,
                text = stringResource(Res.string.widget_annotation_order_by_position),
                onClick = { onEvent(WidgetSettingsUiEvent.SetAnnotationOrder(WidgetAnnotationOrder.BY_POSITION)) },
            )
            SettingsRadioRow(
                selected = state.instance.annotationOrder == WidgetAnnotationOrder.BY_DESCRIPTION,
                text = stringResource(Res.string.widget_annotation_order_by_description),
                onClick = { onEvent(WidgetSettingsUiEvent.SetAnnotationOrder(WidgetAnnotationOrder.BY_DESCRIPTION)) },
            )
        }
    }
}
