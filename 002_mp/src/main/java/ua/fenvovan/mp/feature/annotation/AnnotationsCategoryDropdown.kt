/*
 * Shows the selected annotation category in a combo-box field and, on click, a popup with a search
 * box and a scrollable list of categories, each with a colored index badge and an optional usage
 * count. AnnotationsCategoryDropdown holds the open flag, the filter text and the loaded counts.
 * Opening the menu calls onNeedUsageCounts, and counts appear only after the caller's map has been
 * seen as null and then non-null while the menu is open. Menu rows go through
 * CategoryDropdownMenuRow into AnnotationCategorySelectionRow, which draws the badge with
 * AnnotationCategoryColorIndexBadge. filterAnnotationCategories narrows the list, and the same
 * filtered list sets the scroll target.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.yield

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxField
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.rememberDebouncedFilterQuery
import ua.fenvovan.mp.common.ui.control.withBoldSelectionColorSearchMatches
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceAnchoredPopupMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_category_all
import ua.fenvovan.mp.shared.generated.resources.annotations_category_filter_cd
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * Caps only the measured content width; the list still grows to the field width when the field is
 * wider (see dropdownListWidth).
 */
private val CategoryDropdownMaxWidth = 360.dp

private val CategoryColorBadgeCorner = 2.dp

private val CategoryUsageCountGap = UiDimensions.space2xl

private val CategoryColorBadgeSize = 28.dp

private val CategoryMenuRowContentPadding = PaddingValues(
    horizontal = UiDimensions.spaceXl,
    vertical = UiDimensions.spaceDense,
)

private val CategoryFieldContentPadding = PaddingValues(
    start = UiDimensions.spaceXl,
    top = UiDimensions.spaceDense,
    end = UiDimensions.comboBoxFieldContentPadding.calculateEndPadding(LayoutDirection.Ltr),
    bottom = UiDimensions.spaceDense,
)

/**
 * The usage column is sized by measuring this text, not the real counts, so its width stays the
 * same before and after counts load.
 */
private const val CategoryUsageCountPlaceholder: String = "0000"

/**
 * Dropdown for annotation categories with a colored index badge and optional usage counts.
 *
 * - **Dropdown list** — scrolls so the selected category is visible on open (list index offset by 1 when
 *   [includeAllOption] adds the "All categories" row).
 * - **Dropdown width** — wide enough for one line in the longest category label **and** the field,
 *   with the content width capped at [CategoryDropdownMaxWidth].
 * - **Row layout** — color index badge, name, then a fixed-width usage column.
 * - **Counts** — [annotationCountByCategoryId] starts `null`; [onNeedUsageCounts] loads them on open.
 */
@Composable
fun AnnotationsCategoryDropdown(
  selectedCategoryId: String,
  categories: List<AnnotationCategory>,
  annotationCountByCategoryId: Map<String, Int>?,
  onCategorySelected: (String) -> Unit,
  modifier: Modifier = Modifier,
  label: String? = null,
  includeAllOption: Boolean = false,
  totalAnnotationCount: Int = 0,
  selectedLabelOverride: String? = null,
  onNeedUsageCounts: () -> Unit = {},
) {
  val interfaceColors: InterfaceStyleColors = interfaceStyleColors()
  val density = LocalDensity.current
  val textMeasurer = rememberTextMeasurer()
  val labelFont = rememberInterfaceSearchTextStyle()
  val rowHeight = rememberCategoryRowHeight()
  val countFont = MaterialTheme.typography.bodySmall

  val allCategoriesLabel = stringResource(Res.string.annotations_category_all)
  // An id that matches no category gives null here, so the field shows an empty name with color
  // index 0.
  val selectedCategory: AnnotationCategory? = categories.firstOrNull { it.id == selectedCategoryId }
  // A non-null override wins over both the "all" label and the category name.
  val selectedText = selectedLabelOverride
    ?: when {
      includeAllOption && selectedCategoryId == "all" -> allCategoriesLabel
      else -> selectedCategory?.name.orEmpty()
    }
  // The "all" sentinel uses index 0, the same value an unknown id falls back to.
  val selectedColorIndex = if (includeAllOption && selectedCategoryId == "all") {
    0
  } else {
    selectedCategory?.colorIndex ?: 0
  }

  var expanded by remember { mutableStateOf(false) }
  var filterTextFieldValue by remember { mutableStateOf("") }
  // The debounced value decides list membership and scroll target, while rows highlight matches
  // with the raw filterTextFieldValue as it is typed.
  val filterText = rememberDebouncedFilterQuery(filterTextFieldValue)

  // Null means counts are hidden; this is set only from the second LaunchedEffect below.
  var loadedUsageCountByCategoryId by remember { mutableStateOf<Map<String, Int>?>(null) }
  // True once onNeedUsageCounts has been called for the current opening.
  var usageCountRepositoryRefreshCompleted by remember { mutableStateOf(false) }
  // Set when the caller's map is seen as null during this opening; only then is a later non-null
  // map copied into loadedUsageCountByCategoryId.
  var usageCountResetWhileMenuOpen by remember { mutableStateOf(false) }

  // Recomputed only when the category list or the debounced filter changes.
  val scrollAnchoredCategories = remember(categories, filterText) {
    filterAnnotationCategories(
      categories = categories,
      filterText = filterText,
    )
  }

  val scrollState = rememberLazyListState()
  // Maps the selected id to a LazyColumn index. For example, with includeAllOption and the
  // selection third in the filtered list (index 2), the target is 3 because the "all" row is item
  // 0. A selection filtered out gives -1, which skips the scroll.
  val scrollTargetListIndex = remember(selectedCategoryId, includeAllOption, scrollAnchoredCategories) {
    when {
      includeAllOption && selectedCategoryId == "all" -> 0
      else -> {
        val categoryIx = scrollAnchoredCategories.indexOfFirst { it.id == selectedCategoryId }
        when {
          !includeAllOption -> categoryIx
          categoryIx >= 0 -> categoryIx + 1
          else -> -1
        }
      }
    }
  }

  // Measured once per text measurer, font and density, and shared by every row so the count
  // columns line up.
  val usageCountColumnWidth = remember(textMeasurer, countFont, density) {
    val measuredPx = textMeasurer.measure(
      CategoryUsageCountPlaceholder,
      style = countFont,
      softWrap = false,
      maxLines = 1,
    ).size.width
    with(density) { measuredPx.toDp() }
  }

  // Starts at 0.dp, so before the field is first measured the list uses the content width alone.
  var selectFieldWidthDp by remember { mutableStateOf(0.dp) }
  // Measures all categories rather than the filtered ones, so the popup width does not change
  // while the user types.
  val dropdownContentWidth = remember(
    categories,
    includeAllOption,
    allCategoriesLabel,
    labelFont,
    usageCountColumnWidth,
    textMeasurer,
    density,
  ) {
    with(density) {
      val labels = buildList {
        if (includeAllOption) add(allCategoriesLabel)
        categories.forEach { add(it.name) }
      }
      val longestLabelPx = labels.maxOfOrNull { line ->
        textMeasurer.measure(line, style = labelFont, softWrap = false, maxLines = 1).size.width
      } ?: 0

      // Adds the row's horizontal padding on both sides, the badge and its end padding, the two
      // spacedBy gaps (badge–label and label–count), the gap before the count, and the count
      // column. A sum of 400.dp is cut to 360.dp.
      val totalDp =
        UiDimensions.spaceXl * 2 +
          CategoryColorBadgeSize +
          UiDimensions.spaceMd +
          UiDimensions.spaceSm +
          longestLabelPx.toDp() +
          UiDimensions.spaceSm +
          CategoryUsageCountGap +
          usageCountColumnWidth
      totalDp.coerceAtMost(CategoryDropdownMaxWidth)
    }
  }
  // For example, content of 240.dp under a 300.dp field gives a 300.dp list.
  val dropdownListWidth = maxOf(dropdownContentWidth, selectFieldWidthDp)

  // Clears the raw filter so the next opening starts with the full list.
  fun dismissMenu() {
    filterTextFieldValue = ""
    expanded = false
  }

  // Closes the menu before reporting the choice to the caller.
  fun chooseCategory(categoryId: String) {
    filterTextFieldValue = ""
    expanded = false
    onCategorySelected(categoryId)
  }

  // Restarts on every change of expanded; closing cancels a scroll that is still waiting for
  // layout and clears all count state.
  LaunchedEffect(expanded) {
    if (!expanded) {
      filterTextFieldValue = ""
      usageCountRepositoryRefreshCompleted = false
      usageCountResetWhileMenuOpen = false
      loadedUsageCountByCategoryId = null
      return@LaunchedEffect
    }

    // Reset on opening so counts from an earlier opening are not shown before the new request.
    usageCountRepositoryRefreshCompleted = false
    usageCountResetWhileMenuOpen = false
    loadedUsageCountByCategoryId = null

    // Suspends once so other work queued on the dispatcher can run before the counts request.
    yield()
    onNeedUsageCounts()
    // Enables the second effect; until now it ignores changes to the caller's map.
    usageCountRepositoryRefreshCompleted = true

    // Nothing to scroll to when the selection is absent from the list.
    if (scrollTargetListIndex < 0) return@LaunchedEffect
    // Wait until the list has been laid out before scrolling to the selected row.
    snapshotFlow { scrollState.layoutInfo.viewportSize.height }
      .first { it > 0 }
    scrollState.scrollToItem(index = scrollTargetListIndex)
  }

  // Runs again whenever the request flag or the caller's map reference changes.
  LaunchedEffect(usageCountRepositoryRefreshCompleted, annotationCountByCategoryId) {
    if (!usageCountRepositoryRefreshCompleted) return@LaunchedEffect

    // A null map means the caller has cleared its counts for reloading; this arms the copy below.
    if (annotationCountByCategoryId == null) {
      usageCountResetWhileMenuOpen = true
      return@LaunchedEffect
    }

    // A non-null map that arrives without a null first is not shown, so values from before the
    // request are not displayed.
    if (usageCountResetWhileMenuOpen) {
      loadedUsageCountByCategoryId = annotationCountByCategoryId
    }
  }

  // Extra top padding keeps the floating label from being clipped when a label is given.
  Box(
    modifier = modifier.then(
      if (label != null) {
        Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance)
      } else {
        Modifier
      },
    ),
    contentAlignment = Alignment.TopStart,
  ) {
    // The measured width feeds selectFieldWidthDp, which sets the minimum list width.
    InterfaceComboBoxField(
      onClick = { expanded = true },
      modifier = Modifier.onSizeChanged { size ->
        selectFieldWidthDp = with(density) { size.width.toDp() }
      },
      label = label?.let(::AnnotatedString),
      contentPadding = CategoryFieldContentPadding,
      minHeight = rowHeight,
      dropdownContentDescription = stringResource(Res.string.annotations_category_filter_cd),
    ) {
      // The field row passes no filter text and no count, so it has no count column.
      AnnotationCategorySelectionRow(
        label = selectedText,
        colorIndex = selectedColorIndex,
        labelFontWeight = FontWeight.Normal,
        modifier = Modifier.fillMaxWidth(),
      )
    }

    InterfaceAnchoredPopupMenu(
      expanded = expanded,
      onDismissRequest = { dismissMenu() },
      anchorPosition = InterfaceDropdownAnchorPosition.BELOW,
      modifier = Modifier.wrapContentWidth(),
      containerColor = interfaceColors.panelBackground,
      shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
      elevation = panelElevationDp(),
    ) {
      // A fixed width keeps the search field and all rows equally wide whatever the label lengths.
      Column(modifier = Modifier.width(dropdownListWidth)) {
        SearchFilterTextField(
          value = filterTextFieldValue,
          onValueChange = { filterTextFieldValue = it },
          clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
          modifier = Modifier
            .fillMaxWidth()
            .padding(
              horizontal = UiDimensions.spaceSm,
              vertical = UiDimensions.spaceXs,
            ),
        )

        // Uses the same state that the opening effect scrolls.
        LazyColumn(
          modifier = Modifier.fillMaxWidth(),
          state = scrollState,
        ) {
          if (includeAllOption) {
            item(key = "all") {
              CategoryDropdownMenuRow(
                label = allCategoriesLabel,
                filterText = filterTextFieldValue,
                colorIndex = 0,
                usageCount = loadedUsageCountByCategoryId?.let { totalAnnotationCount },
                usageCountColumnWidth = usageCountColumnWidth,
                selected = selectedCategoryId == "all",
                onClick = { chooseCategory("all") },
              )
            }
          }
          items(
            scrollAnchoredCategories,
            key = { category -> category.id },
          ) { category ->
            CategoryDropdownMenuRow(
              label = category.name,
              filterText = filterTextFieldValue,
              colorIndex = category.colorIndex,
              usageCount = loadedUsageCountByCategoryId?.let { counts ->
                counts[category.id] ?: 0
              },
              usageCountColumnWidth = usageCountColumnWidth,
              selected = category.id == selectedCategoryId,
              onClick = { chooseCategory(category.id) },
            )
          }
        }
      }
    }
  }
}

/**
 * Menu row with a fixed height, a highlight when selected and a reserved count column, so rows
 * line up while counts are still null.
 */
@Composable
internal fun CategoryDropdownMenuRow(
  label: String,
  filterText: String,
  colorIndex: Int,
  usageCount: Int?,
  usageCountColumnWidth: Dp,
  selected: Boolean,
  onClick: () -> Unit,
) {
  val interfaceColors = interfaceStyleColors()
  // Min and max are equal, so every row has exactly this height whatever the label font.
  val rowHeight = rememberCategoryRowHeight()
  AnnotationCategorySelectionRow(
    label = label,
    colorIndex = colorIndex,
    filterText = filterText,
    usageCount = usageCount,
    reserveUsageCountSlot = true,
    usageCountGap = CategoryUsageCountGap,
    usageCountColumnWidth = usageCountColumnWidth,
    labelFontWeight = FontWeight.Normal,
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = rowHeight, max = rowHeight)
      .then(
        if (selected) {
          // The background comes before the padding, so the highlight fills the whole row, padding
          // included; clickable is also outside the padding, so the padded area responds to taps.
          Modifier.background(interfaceColors.selectionBackground)
        } else {
          Modifier
        },
      )
      .clickable(onClick = onClick)
      .padding(CategoryMenuRowContentPadding),
  )
}

/**
 * Row height is the larger of a compact search field height and the badge plus vertical padding,
 * so rows match the search field and the badge is never squeezed.
 */
@Composable
private fun rememberCategoryRowHeight(): Dp {
  val contentPadding = CategoryMenuRowContentPadding
  val searchFieldHeight = rememberCompactSearchFieldHeight(rememberInterfaceSearchTextStyle(), contentPadding)
  val badgeRowHeight = CategoryColorBadgeSize + contentPadding.calculateTopPadding() + contentPadding.calculateBottomPadding()
  return maxOf(searchFieldHeight, badgeRowHeight)
}

/**
 * Shared row layout for the closed field and the menu rows: badge, label that fills the remaining
 * width, then an optional count and dropdown icon.
 */
@Composable
fun AnnotationCategorySelectionRow(
  label: String,
  colorIndex: Int,
  modifier: Modifier = Modifier,
  filterText: String = "",
  usageCount: Int? = null,
  reserveUsageCountSlot: Boolean = false,
  usageCountGap: Dp = UiDimensions.spaceSm,
  usageCountColumnWidth: Dp = 0.dp,
  showDropdownIcon: Boolean = false,
  dropdownIconContentDescription: String? = null,
  labelFontWeight: FontWeight? = FontWeight.SemiBold,
) {
  val interfaceColors = interfaceStyleColors()
  val labelAnnotated = when {
    // A blank filter skips match highlighting; otherwise matching parts are drawn bold in the
    // selection color.
    filterText.isBlank() -> AnnotatedString(label)
    else -> label.withBoldSelectionColorSearchMatches(
      filterText,
      interfaceColors.foreground,
      interfaceColors.selectionForeground,
    )
  }
  // The count Text is drawn even when the count is null if the slot is reserved, so label widths
  // stay aligned across rows.
  val showUsageCount = reserveUsageCountSlot || usageCount != null

  Row(
    modifier = modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    AnnotationCategoryColorIndexBadge(
      colorIndex = colorIndex,
      modifier = Modifier
        .padding(end = UiDimensions.spaceMd)
        .size(CategoryColorBadgeSize),
    )
    Text(
      text = labelAnnotated,
      style = rememberInterfaceSearchTextStyle(),
      color = interfaceColors.foreground,
      fontWeight = labelFontWeight,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.weight(1f),
    )
    if (showUsageCount) {
      Text(
        text = usageCount?.toString().orEmpty(),
        style = MaterialTheme.typography.bodySmall,
        color = interfaceColors.ancillaryText,
        textAlign = TextAlign.End,
        maxLines = 1,
        modifier = Modifier
          .padding(start = usageCountGap)
          .then(
            if (usageCountColumnWidth > 0.dp) {
              Modifier.width(usageCountColumnWidth)
            } else {
              Modifier
            },
          ),
      )
    }
    if (showDropdownIcon) {
      Icon(
        imageVector = FenvoVanIcons.dropdown,
        contentDescription = dropdownIconContentDescription,
        modifier = Modifier.size(UiDimensions.smallIconSize),
        tint = interfaceColors.ancillaryText,
      )
    }
  }
}

/**
 * Badge showing a 1-based index on a palette color that depends on day or night appearance.
 */
@Composable
fun AnnotationCategoryColorIndexBadge(
  colorIndex: Int,
  modifier: Modifier = Modifier,
) {
  val appearanceStyle = LocalAppearanceStyle.current
  val isNightAppearance = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
  val paletteEntries = appearanceStyle.bible.annotationCategoryColors
  // Clamps into the palette. For example, index 9 with 5 entries becomes 4 and shows "#5"; an
  // empty palette gives 0 and a transparent background.
  val safeIndex = when {
    paletteEntries.isEmpty() -> 0
    else -> colorIndex.coerceIn(0, paletteEntries.lastIndex)
  }
  val backgroundOpacityPercent = appearanceStyle.bible.backgroundColorOpacity
  val backgroundColor = remember(
    safeIndex,
    paletteEntries,
    isNightAppearance,
    backgroundOpacityPercent,
  ) {
    // Only an empty palette reaches the transparent fallback, since safeIndex is otherwise in
    // range.
    val entry = paletteEntries.getOrNull(safeIndex) ?: return@remember Color.Transparent
    // Opacity is stored as a percent and clamped: 40 gives alpha 0.4, and 150 gives 1.0.
    val alpha = backgroundOpacityPercent.coerceIn(0, 100) / 100f
    toComposeColorFromArgb(entry.resolveArgb(isNightAppearance)).copy(alpha = alpha)
  }
  // Text color depends only on the appearance mode, not on the palette entry.
  val foregroundColor = if (isNightAppearance) Color.White else Color.Black

  Box(
    modifier = modifier
      .clip(RoundedCornerShape(CategoryColorBadgeCorner))
      .background(backgroundColor),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = annotationCategoryColorIndexLabel(safeIndex),
      style = MaterialTheme.typography.labelLarge,
      color = foregroundColor,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
      maxLines = 1,
    )
  }
}

/**
 * Turns the zero-based index into the shown label: 0 gives "#1".
 */
fun annotationCategoryColorIndexLabel(colorIndex: Int): String = "#${colorIndex + 1}"

/**
 * A blank query returns the input list itself; otherwise categories are matched on their name
 * only.
 */
fun filterAnnotationCategories(
  categories: List<AnnotationCategory>,
  filterText: String,
): List<AnnotationCategory> {
  val query = SearchQuery.parse(filterText)
  return when {
    query.blank -> categories
    else -> categories.filterBySearchQuery(query) { category -> listOf(category.name) }
  }
}
