package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.rendering.getPlatformWordHyphenator
import ua.fenvovan.mp.shared.generated.resources.*

private fun textualHeightFor(
    minTextualHeightPx: Int,
    maxTextualHeightPx: Int,
    availablePx: Int,
): Int = availablePx.coerceIn(minTextualHeightPx, maxTextualHeightPx)

/**
 * Rows come out in display order. Each nested row is added right after its parent, so it appears
 * beneath it. Conditional rows follow the current feature flags, so the list must be rebuilt when
 * those flags change.
 */
fun buildBibleWindowMenuRows(
    shownFeatures: BibleShownFeatures,
    moduleContainsStrongNumbers: Boolean,
): List<BibleWindowMenuRow> =
    buildList {
        add(BibleWindowMenuRow("single_chapter", Res.string.bible_window_menu_single_chapter, keepOpen = true))
        add(BibleWindowMenuRow("chapters_numbering", Res.string.bible_window_menu_show_chapters_numbering))
        add(BibleWindowMenuRow("verses_numbering", Res.string.bible_window_menu_show_verses_numbering))
        add(BibleWindowMenuRow("subheadings", Res.string.bible_window_menu_show_subheadings, keepOpen = true))
        add(BibleWindowMenuRow("paragraphs", Res.string.bible_window_menu_show_paragraphs))
        add(BibleWindowMenuRow("continuous_text", Res.string.bible_window_menu_show_continuous_text))
        if (moduleContainsStrongNumbers) {
            add(BibleWindowMenuRow("interlinear", Res.string.bible_window_menu_interlinear_format, keepOpen = true))
        }
        add(BibleWindowMenuRow("justify_text", Res.string.bible_window_menu_justify_text))
        // Word wrapping only applies to justified text, and only where this platform supplies a
        // hyphenator. Otherwise the row is left out.
        if (shownFeatures.justifyText && getPlatformWordHyphenator() != null) {
            add(BibleWindowMenuRow("wrap_words", Res.string.bible_window_menu_wrap_words, nested = true))
        }
        add(BibleWindowMenuRow("footnotes", Res.string.bible_window_menu_show_footnotes))
        add(BibleWindowMenuRow("commentary_links", Res.string.bible_window_menu_show_commentary_links, keepOpen = true))
        add(BibleWindowMenuRow("cross_references", Res.string.bible_window_menu_show_cross_references, keepOpen = true))
        if (shownFeatures.showCrossReferences) {
            add(
                BibleWindowMenuRow(
                    "cross_references_in_balloon",
                    Res.string.bible_window_menu_show_cross_references_in_balloon,
                    nested = true,
                ),
            )
            // The module-info row shows only when both cross references and the popup flag are on.
            if (shownFeatures.showCrossReferencesInPopup) {
                add(
                    BibleWindowMenuRow(
                        "cross_references_module_info",
                        Res.string.bible_window_menu_show_cross_references_module_info,
                        nested = true,
                    ),
                )
            }
        }
        add(BibleWindowMenuRow("strong_numbers", Res.string.bible_window_menu_show_strong_numbers, keepOpen = true))
        add(BibleWindowMenuRow("jesus_words", Res.string.bible_window_menu_show_jesus_words))
        // Explanations are hidden only while interlinear is in effect, which needs both Strong
        // numbers in the module and the interlinear flag. If the module has no Strong numbers, a
        // set interlinear flag does not hide them.
        if (!moduleContainsStrongNumbers || !shownFeatures.showInterlinear) {
            add(BibleWindowMenuRow("explanations", Res.string.bible_window_menu_show_explanations))
        }
        add(BibleWindowMenuRow("annotations", Res.string.bible_window_menu_show_annotations))
        // Nested rows for the annotation options currently applicable.
        for (annotationSubmenuId in visibleAnnotationSubmenuIds(shownFeatures)) {
            // Any id other than the three listed gets the active-category-only label, so a new
            // annotation id needs its own branch here.
            val label = when (annotationSubmenuId) {
                "annotation_categories" -> Res.string.bible_window_menu_show_annotation_categories
                "annotation_comments" -> Res.string.bible_window_menu_show_annotation_comments
                "annotation_background" -> Res.string.bible_window_menu_show_annotation_background
                else -> Res.string.bible_window_menu_show_active_annotation_category_only
            }
            add(BibleWindowMenuRow(annotationSubmenuId, label, nested = true))
        }
        add(BibleWindowMenuRow("reading_places", Res.string.bible_window_menu_show_reading_places))
        add(BibleWindowMenuRow("highlighting", Res.string.bible_window_menu_show_highlighting))
        add(BibleWindowMenuRow("remarks", Res.string.bible_window_menu_show_remarks))
        if (shownFeatures.showRemarks) {
            add(
                BibleWindowMenuRow(
                    "remark_timestamps",
                    Res.string.bible_window_menu_show_remark_timestamps,
                    nested = true,
                ),
            )
        }
        add(BibleWindowMenuRow("accents", Res.string.bible_window_menu_show_accents))
        add(BibleWindowMenuRow("vowelizations", Res.string.bible_window_menu_show_vowelizations))
    }
