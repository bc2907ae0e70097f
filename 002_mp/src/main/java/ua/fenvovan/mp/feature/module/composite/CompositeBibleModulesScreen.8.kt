package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import fenvovan_mp.shared.generated.resources.*
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.AbbreviationDescriptionLanguageFields
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs

// Body of the editor dialog: the abbreviation and description fields above a lazily
// built, reorderable list of modules with its scroll bar.
@Composable
private fun EditorScreen(
    editor: CompositeBibleModuleEditorState,
    onEvent: (CompositeBibleModuleEditorEvent) -> Unit,
    reorderListState: VerticalReorderListState,
    listState: LazyListState,
    physicalModules: List<PhysicalBibleModuleInfo>,
    profilePrefs: ProfilePrefs,
    bookInfos: List<EditBookInfo>,
    fallbackRowHeightPx: Float,
    spacingPx: Float,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The language field is switched off here, so only abbreviation and description are
        // edited.
        AbbreviationDescriptionLanguageFields(
            abbreviation = editor.abbreviation,
            onAbbreviationChange = { onEvent(CompositeBibleModuleEditorEvent.AbbreviationChanged(it)) },
            description = editor.description,
            onDescriptionChange = { onEvent(CompositeBibleModuleEditorEvent.DescriptionChanged(it)) },
            selectedLanguage = "",
            onLanguageSelected = {},
            abbreviationLabel = { Text(stringResource(Res.string.label_abbreviation)) },
            descriptionLabel = { Text(stringResource(Res.string.label_description)) },
            languageLabel = { Text(stringResource(Res.string.label_language)) },
            primaryLanguageText = "",
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            abbreviationSupportingText = if (editor.abbreviationTaken) {
                { Text(stringResource(Res.string.label_name_taken)) }
            } else {
                // Supporting text appears only while the abbreviation is taken.
                null
            },
            showLanguageField = false,
        )
        // weight(1f) gives the list all the height left below the fields.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = UiDimensions.space2xl),
        ) {
            // User scrolling is turned off during a reorder drag, so the list does not scroll
            // under the row being dragged.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                userScrollEnabled = !reorderListState.isReorderDragging,
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            ) {
                // Item keys come from ref.toKey() and must be unique within the list, because
                // LazyColumn rejects duplicate keys. The index is the position in moduleRefs: rows
                // show it 1-based, and RemoveModule uses it as is.
                editor.moduleRefs.forEachIndexed { index, ref ->
                    item(key = ref.toKey()) {
                        val manualDraggedKey = reorderListState.manualDraggedKey
                        // Only physical refs are looked up among the installed modules. For any
                        // other ref, info stays null.
                        val physicalRef = ref as? CompositeBibleModuleRef.PhysicalModuleRef
                        val info = physicalRef?.shortName?.let { shortName ->
                            physicalModules.firstOrNull {
                                it.shortName == shortName
                            }
                        }
                        val fileName = info?.fileName
                        // Prefers the installed module's file name and falls back to the ref's
                        // short name. It is null for refs that are not physical.
                        val moduleName = fileName ?: physicalRef?.shortName
                        key(ref.toKey()) {
                            // Book filters are keyed by the module name when it is not blank,
                            // otherwise by compositeRefKey(ref). This lets refs without a module
                            // name keep their own filter.
                            DraggableCompositeModuleRow(
                                title = moduleName?.let { moduleName ->
                                    info?.name?.takeIf { moduleName.isNotBlank() }
                                },
                                shortName = if (info != null) {
                                    // Drops the extension for display, so "abc.fenvovan" becomes
                                    // "abc".
                                    info.fileName?.removeSuffix(".fenvovan")
                                } else {
                                    moduleName?.removeSuffix(".fenvovan")
                                },
                                isMissing = info == null && fileName != null,
                                compatible = info?.let {
                                    // Only modules that were found are checked against the default
                                    // profile. Refs with no info count as compatible.
                                    isCompatibleWithDefaultProfile(
                                        module = info,
                                        profilePrefs = profilePrefs,
                                    )
                                } ?: true,
                                displayNumber = index + 1,
                                bookFilter = editor.bookFilters[moduleName?.takeIf { it.isNotBlank() }
                                    ?: compositeRefKey(ref)],
                                currentBookNumber = (ref as? CompositeBibleModuleRef.BiblePageRef)
                                    ?.bookNumber,
                                bookInfos = bookInfos,
                                showReorderHandle = true,
                                isBeingDragged = manualDraggedKey == ref.toKey(),
                                restingOffsetPx = reorderListState.restingTranslateFor(ref.toKey()),
                                onBookFilterSelected = { key, value ->
                                    onEvent(
                                        CompositeBibleModuleEditorEvent.BookFilterChanged(
                                            key,
                                            value
                                        )
                                    )
                                },
                                onRemove = if (ref is CompositeBibleModuleRef.PhysicalModuleRef) {
                                    { onEvent(CompositeBibleModuleEditorEvent.RemoveModule(index)) }
                                } else {
                                    // Only physical modules get a remove action.
                                    null
                                },
                                onDragStart = { pointerStartY ->
                                    reorderListState.start(ref.toKey(), pointerStartY)
                                },
                                onDrag = { deltaY -> reorderListState.drag(deltaY) },
                                onDragEnd = { reorderListState.end() },
                                onDragCancel = { reorderListState.cancel() },
                                itemKey = ref.toKey(),
                            )
                        }
                    }
                }
            }
            // Declared after the list in the same Box, so it is drawn over the list.
            LazyListScrollBar(
                listState = listState,
            )
        }
    }
}
