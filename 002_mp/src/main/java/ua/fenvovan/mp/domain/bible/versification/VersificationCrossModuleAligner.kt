/*
 * Maps Bible references and verse selections between two modules whose verse numbering may differ.
 * Module names are trimmed and resolved to versification ids by the injected function. Blank
 * names, identical names, or ids that canonicalize equal skip conversion. Otherwise alignToModule
 * hands the reference to VersificationAligner.convert. alignVerseSelection calls alignToModule
 * once per numbered verse and rebuilds the selection within one book.
 */
package ua.fenvovan.mp.domain.bible.versification

import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

class VersificationCrossModuleAligner(
    private val aligner: VersificationAligner,
    private val versificationIdForModule: (moduleAbbreviation: String) -> String,
) {
    fun alignToModule(
        sourceModuleAbbreviation: String,
        targetModuleAbbreviation: String,
        reference: BibleReferenceNative,
    ): BibleReferenceNative {
        val sourceModule = sourceModuleAbbreviation.trim()
        val targetModule = targetModuleAbbreviation.trim()

        // Resolved and applied before the early exits, so even an unconverted result carries the
        // target versification id; a blank target gives a null module abbreviation.
        val targetVersificationId = versificationIdForModule(targetModule)
        val withTargetModule = reference.copy(
            versificationId = targetVersificationId,
            moduleAbbreviation = targetModule.takeIf { it.isNotEmpty() },
        )

        if (sourceModule.isEmpty() || targetModule.isEmpty() || sourceModule == targetModule) {
            return withTargetModule
        }

        val sourceVersificationId = versificationIdForModule(sourceModule)
        if (sameVersificationId(sourceVersificationId, targetVersificationId)) {
            return withTargetModule
        }

        // Relabel the input with the source id and module so convert receives a reference
        // consistent with sourceVersificationId, whatever labels the caller passed.
        val sourceNative =
            reference.copy(
                versificationId = sourceVersificationId,
                moduleAbbreviation = sourceModule,
            )
        // When convert yields no reference, the unconverted source position is kept instead of
        // failing.
        val normalized =
            aligner
                .convert(
                    source = sourceNative,
                    sourceVersificationId = sourceVersificationId,
                    targetVersificationId = targetVersificationId,
                ).reference ?: sourceNative

        return normalized.copy(
            versificationId = targetVersificationId,
            moduleAbbreviation = targetModule,
        )
    }

    fun alignVerseSelection(
        sourceModuleAbbreviation: String,
        targetModuleAbbreviation: String,
        bookNumber: Int,
        selection: BibleVerseSelection,
    ): BibleVerseSelection {
        val sourceModule = sourceModuleAbbreviation.trim()
        val targetModule = targetModuleAbbreviation.trim()
        // An empty selection, a blank module or the same module on both sides returns the original
        // selection instance untouched.
        if (selection.versesAndWords.isEmpty() || sourceModule.isEmpty() || targetModule.isEmpty() || sourceModule == targetModule) {
            return selection
        }

        val sourceVersificationId = versificationIdForModule(sourceModule)
        val targetVersificationId = versificationIdForModule(targetModule)
        if (sameVersificationId(sourceVersificationId, targetVersificationId)) {
            return selection
        }

        // Keeps the input order; two source verses that map to one target verse collapse into a
        // single key.
        val aligned = LinkedHashMap<BibleChapterVerse, Set<Int>>()
        // Only the verse keys are read; the word sets are discarded and each output entry gets an
        // empty set.
        selection.versesAndWords.forEach { (verse, _) ->
            val verseNumber = verse.verseNumber ?: run {
                aligned[verse] = emptySet()
                return@forEach
            }
            val converted =
                alignToModule(
                    sourceModuleAbbreviation = sourceModule,
                    targetModuleAbbreviation = targetModule,
                    reference =
                        BibleReferenceNative(
                            bookNumber = bookNumber,
                            chapterNumber = verse.chapterNumber,
                            verseNumber = verseNumber,
                            versificationId = sourceVersificationId,
                            moduleAbbreviation = sourceModule,
                        ),
                )
            // A verse that the mapping moves into another book is dropped, because the result only
            // describes bookNumber.
            if (converted.bookNumber != bookNumber) {
                return@forEach
            }
            aligned[
                BibleChapterVerse(
                    chapterNumber = converted.chapterNumber,
                    verseNumber = converted.verseNumber,
                )
            ] = emptySet()
        }
        return BibleVerseSelection(aligned)
    }

    /**
     * Uses the canonical id when canonicalizeVersificationId gives one, else the raw id if it is
     * not blank; null and blank both become null, so two unset ids count as equal.
     */
    private fun sameVersificationId(
        a: String?,
        b: String?,
    ): Boolean {
        val left = canonicalizeVersificationId(a) ?: a?.takeIf { it.isNotBlank() }
        val right = canonicalizeVersificationId(b) ?: b?.takeIf { it.isNotBlank() }
        return left == right
    }
}
