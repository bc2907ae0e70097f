/*
 * Derives, from the window state, the blocks each loaded chapter is laid out from and per-chapter
 * signatures of the inputs to that layout. layoutBlocks adds remark markers first and cross
 * references second, and falls back to the unchanged blocks at each step when the chapter has no
 * markup or no cross references. Each signature map has one entry per loaded chapter, and callers
 * compare the stored maps with fresh ones to find chapters that need new lines.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

/**
 * Per-chapter layout signatures of the loaded chapters, keyed by chapter number. A chapter whose
 * signature changed needs its lines laid out again.
 */
internal object BibleScrollChapterLayoutPlanner {
    /**
     * Every loaded chapter gets an entry, including chapters without markup, whose signature is
     * built from a null markup and the showRemarks flag.
     */
    fun remarkSignatures(state: BibleWindowState): Map<Int, String> =
        state.chapterContents.associate { chapter ->
            chapter.chapterNumber to chapterRemarkSignature(
                state.chapterMarkup[chapter.chapterNumber],
                state.appliedShownFeatures.showRemarks,
            )
        }

    /** The chapter's blocks as laid out: with its remark markers and in-text cross references. */
    fun layoutBlocks(
        state: BibleWindowState,
        content: BibleChapterContent,
        appearance: BibleTextAppearance,
    ): List<BibleContentBlock> {
        // features is the applied shown-features set, so the remarks flag and the cross-reference
        // options both come from the same state.
        val chapterNumber = content.chapterNumber
        val features = state.appliedShownFeatures
        // Remark markers go in first, so the cross-reference step receives blocks that already
        // carry them; a chapter without markup keeps its raw blocks.
        val withRemarks = state.chapterMarkup[chapterNumber]
            ?.let { layoutBlocksWithRemarkMarkers(content.blocks, chapterNumber, it, features.showRemarks, appearance) }
            ?: content.blocks
        // A chapter without cross references returns the blocks from the remark step unchanged.
        return state.chapterCrossReferences[chapterNumber]
            ?.let { layoutBlocksWithCrossReferences(withRemarks, chapterNumber, it, features, appearance) }
            ?: withRemarks
    }

    /**
     * Cross-reference signatures depend on the chapter's cross references and on the applied shown
     * features, so changing a feature flag changes every chapter's signature.
     */
    fun crossReferenceSignatures(state: BibleWindowState): Map<Int, String> =
        state.chapterContents.associate { chapter ->
            chapter.chapterNumber to chapterCrossReferencesSignature(
                state.chapterCrossReferences[chapter.chapterNumber],
                state.appliedShownFeatures,
            )
        }

    /**
     * Annotations are stored per book, so each chapter's signature is built from the whole book's
     * annotations together with its chapter number and the shown features.
     */
    fun annotationSignatures(state: BibleWindowState): Map<Int, AnnotationChapterLayoutSignature> =
        state.chapterContents.associate { chapter ->
            chapter.chapterNumber to annotationsInBibleTextChapterLayoutSignature(
                state.bookAnnotations,
                chapter.chapterNumber,
                state.appliedShownFeatures,
            )
        }

    /**
     * This uses the same signature function that insertChapter records for the blocks it lays out,
     * so a difference between this map and the recorded one marks an inserted chapter whose
     * content changed.
     */
    fun chapterContentSignatures(state: BibleWindowState): Map<Int, String> =
        state.chapterContents.associate { chapter ->
            chapter.chapterNumber to chapterContentBlocksSignature(chapter.blocks)
        }
}
