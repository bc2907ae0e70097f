package ua.fenvovan.mp.data.bible.module

import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock

// Flushes the paragraph block being built into the given block list when invoked.
internal class ContinuousTextVersesBreakAfterExternal(
    private val flushParagraphBlock: (
        Ref.ObjectRef<BibleContentBlocksBuilder.VerseBlockBuilder?>,
        List<BibleContentBlock>,
    ) -> Unit,
    private val paragraphBuilder: Ref.ObjectRef<BibleContentBlocksBuilder.VerseBlockBuilder?>,
    private val blocks: List<BibleContentBlock>,
) : () -> Unit {
    /**
     * The holder object is passed, not the builder in it, so the flush acts on whatever builder
     * the holder contains at call time.
     */
    override fun invoke() {
        flushParagraphBlock(paragraphBuilder, blocks)
    }
}
