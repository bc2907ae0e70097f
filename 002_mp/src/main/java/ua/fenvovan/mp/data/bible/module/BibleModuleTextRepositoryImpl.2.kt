package ua.fenvovan.mp.data.bible.module

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.VersificationVerseSplitPlan

/**
 * Only moduleDataSource is required. With the other defaults there are no footnotes or logging, no
 * current versification, an empty module versification id, both display flags false, and split
 * plans resolved through BibleBooksVersificationManager.
 */
@StabilityInferred(parameters = 0)
class BibleModuleTextRepositoryImpl(
    private val moduleDataSource: BibleModuleRepository,
    private val footnotesDataSource: BibleFootnotesModuleDataSource? = null,
    private val blocksBuilder: BibleContentBlocksBuilder = BibleContentBlocksBuilder(),
    private val logger: Logger? = null,
    /**
     * Provider for the current versification, or null if there is none.
     */
    private val currentVersification: () -> CurrentVersification? = { null },
    /**
     * Returns the default versification id of a given module.
     */
    private val moduleVersificationId: (String?, Int) -> String = { _, _ -> "" },
    private val showModuleVersificationWhereDiffers: () -> Boolean = { false },
    private val usingNationalDigits: () -> Boolean = { false },
    private val segmentSplitPlanFor: suspend (
        moduleFileNameWithoutExtension: String?,
        chapterNumber: Int,
        chapterVerseCount: Int,
        cachedModuleVerseCount: Int?,
    ) -> VersificationVerseSplitPlan? = { moduleFileNameWithoutExtension, chapterNumber, chapterVerseCount, cachedModuleVerseCount ->
        BibleBooksVersificationManager.resolveSegmentSplitPlan(
            SegmentSplitPlanRequest(
                moduleFileNameWithoutExtension = moduleFileNameWithoutExtension,
                chapterNumber = chapterNumber,
                chapterVerseCount = chapterVerseCount,
                cachedModuleVerseCount = cachedModuleVerseCount,
            )
        )
    },
) : BibleModuleTextRepository {

    private companion object {
        const val BACKGROUND_CACHE_EMIT_CHAPTER_INTERVAL = 2
    }

    // Every part is nullable and defaults to null, so a descriptor can carry only the parts that
    // are known.
    private data class VersificationDescriptor(
        val subParentBookId: Int? = null,
        val chapterNumber: Int? = null,
        val verseNumber: Int? = null,
    )

    // Groups the display flag with both versification ids; either id may be null.
    data class VersificationModuleInfo(
        val showModuleVersificationWhereDiffers: Boolean,
        val moduleVersificationId: String?,
        val currentVersificationId: String?,
    )

}
