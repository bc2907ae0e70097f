package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent

/**
 * Content signature for the chapter text layout. Built only from the blocks' kinds, layout flags,
 * word counts, subheading words and verse numbers, so it changes only when that content changes.
 */
internal fun chapterContentBlocksSignature(blocks: List<BibleContentBlock>): String =
    blocks.joinToString("|") { block ->
        buildString {
            append(block.kind.name)
            append(':')
            append(if (block.paragraphStart) '1' else '0')
            append(':')
            append(if (block.indent) '1' else '0')
            append(':')
            append(if (block.forceNewLine) '1' else '0')
            append(':')
            append(block.words.size)
            append(':')
            // Subheading words add their kind and text, so editing a subheading changes the
            // signature.
            if (block.kind == BibleContentWordKind.SUBHEADING) {
                block.words.forEach { word ->
                    append(word.kind.name)
                    append('.')
                    append(word.text)
                    append(',')
                }
            } else {
                // Only distinct verse numbers are added, so words in verses 3, 3, 4 give "3,4".
                // Word text outside subheadings never changes the signature.
                append(block.words.map { it.verseNumber }.distinct().joinToString(","))
            }
        }
    }

/**
 * Chapters are sorted by number first, so the same chapters in any input order give the same
 * signature.
 */
internal fun chapterContentsLayoutSignature(chapterContents: List<BibleChapterContent>): String =
    chapterContents
        .sortedBy { it.chapterNumber }
        .joinToString(";") { chapter ->
            "${chapter.chapterNumber}:${chapterContentBlocksSignature(chapter.blocks)}"
        }
