/*
 * Keeps a note's plain text and selection together with inline style runs, paragraph style runs,
 * an HTML flag and a pending typing style, and derives everything else from them. Stored content
 * enters through fromStoredContent or fromDocument. Text edits go through withTextFieldValue,
 * which diffs old and new text with TextEdit and shifts both span lists to follow it. Formatting
 * commands expand spans into one style per char, change the selected range and rebuild runs from
 * the result. formattedDisplay turns the state into a Compose AnnotatedString with list markers
 * and an offset mapping, and serializedContent writes it back; every method returns a new copy.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density

import ua.fenvovan.mp.domain.note.html.NoteFormattedSpan
import ua.fenvovan.mp.domain.note.html.NoteHtmlDocument
import ua.fenvovan.mp.domain.note.html.NoteHtmlParser
import ua.fenvovan.mp.domain.note.html.NoteHtmlSerializer
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle
import ua.fenvovan.mp.domain.note.html.NoteListKind
import ua.fenvovan.mp.domain.note.html.NoteParagraphSpan
import ua.fenvovan.mp.domain.note.html.NoteParagraphStyle
import ua.fenvovan.mp.domain.note.html.NoteTextAlign
import ua.fenvovan.mp.domain.note.html.NoteThemeSnapshot
import ua.fenvovan.mp.domain.note.html.NoteTtsLanguageMeta
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference

/**
 * Holds the editor's [TextFieldValue] (text + selection) together with the
 * inline [NoteFormattedSpan] list and the paragraph spans of the note.
 * This class is an immutable value object.
 */
data class NoteEditorState(
    val textFieldValue: TextFieldValue,
    val spans: List<NoteFormattedSpan> = emptyList(),
    val paragraphSpans: List<NoteParagraphSpan> = emptyList(),
    val isHtml: Boolean = false,
    val typingStyle: NoteInlineStyle = NoteInlineStyle.Default,
) {
    /**
     * Every span offset indexes into this text; the selection may be reversed or out of range, so
     * callers coerce min and max before use.
     */
    val plainText: String get() = textFieldValue.text
    val selection: TextRange get() = textFieldValue.selection

    /**
     * True when [other] has different inline spans, paragraph spans or HTML
     * mode than this state. Text and selection are not compared.
     */
    fun hasDifferentFormattingThan(other: NoteEditorState): Boolean =
        spans != other.spans ||
            paragraphSpans != other.paragraphSpans ||
            isHtml != other.isHtml

    /**
     * The formatted display text of [formattedDisplay], including list markers.
     */
    fun annotatedText(
        contentScale: Float = 1f,
        density: Density = Density(1f),
    ): AnnotatedString = formattedDisplay(contentScale, density).text

    /**
     * Builds the display text and its offset mapping. List markers are
     * inserted at the start of list paragraphs.
     */
    fun formattedDisplay(
        contentScale: Float = 1f,
        density: Density = Density(1f),
    ): TransformedText {
        val hasSpans = spans.isNotEmpty()
        val hasParagraphSpans = paragraphSpans.isNotEmpty()
        // With no spans at all, the raw text is shown unstyled and display offsets equal text
        // offsets.
        if (!hasSpans && !hasParagraphSpans) {
            return TransformedText(AnnotatedString(plainText), OffsetMapping.Identity)
        }
        // Returns an empty list for empty text, so an empty note always takes the identity path
        // below.
        val paragraphMarkers = listMarkersForParagraphs()
        val hasListMarkers = paragraphMarkers.any { it.marker.isNotEmpty() }
        // Without markers the display text has the same length as plainText, so span offsets need
        // no mapping.
        if (!hasListMarkers) {
            return TransformedText(
                annotatedTextWithoutListMarkers(contentScale, density),
                OffsetMapping.Identity,
            )
        }
        // One slot per text offset plus one for the end. For "a\nb" with a numbered second
        // paragraph (marker "1. "), the display text is "a\n1. b", originalToTransformed is
        // [0,1,5,6] and transformedToOriginal is [0,1,2,2,2,2,3].
        val originalToTransformed = IntArray(plainText.length + 1)
        val transformedToOriginal = ArrayList<Int>(plainText.length + paragraphMarkers.sumOf { it.marker.length } + 1)
        val builder = AnnotatedString.Builder()
        var originalIndex = 0
        for (paragraph in paragraphMarkers) {
            // Copies the chars between the previous paragraph and this one, which is the '\n' that
            // separates them.
            while (originalIndex < paragraph.start) {
                originalToTransformed[originalIndex] = builder.length
                transformedToOriginal.add(originalIndex)
                builder.append(plainText[originalIndex])
                originalIndex += 1
            }
            if (paragraph.marker.isNotEmpty()) {
                // Each marker char maps back to the paragraph start, so a tap or caret inside a
                // marker lands at the start of the paragraph text.
                repeat(paragraph.marker.length) {
                    transformedToOriginal.add(paragraph.start)
                }
                builder.append(paragraph.marker)
            }
            // Needed for an empty paragraph, where the loop below never runs: a caret at its start
            // must be shown after the marker, not before it.
            originalToTransformed[originalIndex] = builder.length
            while (originalIndex < paragraph.end) {
                originalToTransformed[originalIndex] = builder.length
                transformedToOriginal.add(originalIndex)
                builder.append(plainText[originalIndex])
                originalIndex += 1
            }
        }
        while (originalIndex < plainText.length) {
            originalToTransformed[originalIndex] = builder.length
            transformedToOriginal.add(originalIndex)
            builder.append(plainText[originalIndex])
            originalIndex += 1
        }
        // The end slot lets a caret after the last char map to the end of the display text.
        originalToTransformed[plainText.length] = builder.length
        transformedToOriginal.add(plainText.length)

        for (span in spans) {
            if (span.isEmpty) continue
            // A span starting at a marked paragraph start maps past the marker, so the marker is
            // not styled.
            val start = originalToTransformed[span.start.coerceIn(0, plainText.length)]
            val spanEnd = span.end.coerceIn(0, plainText.length)
            // The end goes through the last char inside the span plus one, not through the end
            // offset itself. For a span over "a\n" in the example above, this gives 2 instead of
            // 5, so the following "1. " stays unstyled.
            val end = if (spanEnd > 0) originalToTransformed[spanEnd - 1] + 1 else 0
            if (start < end) {
                builder.addStyle(
                    NoteInlineSpanStyleMapper.spanStyle(
                        span.style,
                        contentScale = contentScale,
                        density = density,
                    ),
                    start,
                    end,
                )
            }
        }
        // Alignment runs map both ends directly, so an end at a marked paragraph start lands after
        // that paragraph's marker.
        for (span in paragraphSpans) {
            if (span.isEmpty) continue
            val alignment = span.style.alignment ?: continue
            val start = originalToTransformed[span.start.coerceIn(0, plainText.length)]
            val end = originalToTransformed[span.end.coerceIn(0, plainText.length)]
            if (start < end) {
                builder.addStyle(paragraphAlignmentStyle(alignment), start, end)
            }
        }
        // Both lookups clamp their input, so out-of-range queries from the text field return an
        // end position instead of throwing.
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                originalToTransformed[offset.coerceIn(0, plainText.length)]

            override fun transformedToOriginal(offset: Int): Int =
                transformedToOriginal[offset.coerceIn(0, transformedToOriginal.lastIndex)]
        }
        return TransformedText(builder.toAnnotatedString(), offsetMapping)
    }

    /**
     * Used only when no paragraph has a marker, so span offsets index the display text directly.
     * Each end is clamped to at least its start, so a reversed span becomes empty and is skipped.
     */
    private fun annotatedTextWithoutListMarkers(
        contentScale: Float,
        density: Density,
    ): AnnotatedString = buildAnnotatedString {
        append(plainText)
        for (span in spans) {
            if (span.isEmpty) continue
            val start = span.start.coerceIn(0, plainText.length)
            val end = span.end.coerceIn(start, plainText.length)
            if (start < end) {
                addStyle(
                    NoteInlineSpanStyleMapper.spanStyle(
                        span.style,
                        contentScale = contentScale,
                        density = density,
                    ),
                    start = start,
                    end = end,
                )
            }
        }
        for (span in paragraphSpans) {
            if (span.isEmpty) continue
            val alignment = span.style.alignment ?: continue
            val start = span.start.coerceIn(0, plainText.length)
            val end = span.end.coerceIn(start, plainText.length)
            if (start < end) {
                addStyle(paragraphAlignmentStyle(alignment), start, end)
            }
        }
    }

    /**
     * Callers here pass only non-null alignments, because null is filtered out with `?: continue`
     * before the call.
     */
    private fun paragraphAlignmentStyle(alignment: NoteTextAlign?): ParagraphStyle {
        val textAlign = when (alignment) {
            NoteTextAlign.LEFT -> TextAlign.Left
            NoteTextAlign.RIGHT -> TextAlign.Right
            NoteTextAlign.CENTER -> TextAlign.Center
            null -> TextAlign.Unspecified
        }
        return ParagraphStyle(textAlign = textAlign)
    }

    /**
     * One record per paragraph. [start, end) excludes the closing '\n', and the marker is empty
     * for a paragraph that is not a list item.
     */
    private data class ListParagraphMarker(
        val start: Int,
        val end: Int,
        val marker: String,
    )

    /**
     * The list kind is read from the paragraph's first char; an empty paragraph reads its own
     * '\n'. Consecutive NUMBER paragraphs count up, and any bullet or plain paragraph resets the
     * count. For example, NUMBER, NUMBER, plain, NUMBER gives "1. ", "2. ", "" and "1. ".
     */
    private fun listMarkersForParagraphs(): List<ListParagraphMarker> {
        if (plainText.isEmpty()) return emptyList()
        val markers = ArrayList<ListParagraphMarker>()
        var numberedIndex = 0
        var previousListKind: NoteListKind? = null
        var paragraphStart = 0
        /**
         * `<=` lets the loop visit a paragraph that starts exactly at the text end, which happens
         * after a trailing '\n'.
         */
        while (paragraphStart <= plainText.length) {
            val paragraphEnd = paragraphEndExclusive(paragraphStart)
            // That trailing empty paragraph has no char to read a style from, so it always gets an
            // empty marker.
            val listKind = if (paragraphStart < plainText.length) {
                paragraphStyleAt(paragraphStart).listKind
            } else {
                null
            }
            val marker = when (listKind) {
                NoteListKind.NUMBER -> {
                    numberedIndex = if (previousListKind == NoteListKind.NUMBER) {
                        numberedIndex + 1
                    } else {
                        1
                    }
                    previousListKind = NoteListKind.NUMBER
                    "$numberedIndex. "
                }
                NoteListKind.BULLET -> {
                    numberedIndex = 0
                    previousListKind = NoteListKind.BULLET
                    LIST_BULLET_MARKER
                }
                null -> {
                    numberedIndex = 0
                    previousListKind = null
                    ""
                }
            }
            markers.add(ListParagraphMarker(paragraphStart, paragraphEnd, marker))
            // Stops once a paragraph reaches the text end; otherwise the next paragraph starts
            // just past the '\n'.
            if (paragraphEnd >= plainText.length) break
            paragraphStart = paragraphEnd + 1
        }
        return markers
    }

    /**
     * Returns the index of the next '\n' at or after start, or the text length if there is none.
     */
    private fun paragraphEndExclusive(start: Int): Int {
        var end = start
        while (end < plainText.length && plainText[end] != '\n') {
            end += 1
        }
        return end
    }

    /**
     * Serialized note content — HTML when [isHtml] (using [snapshot] when
     * given), raw plain text otherwise.
     */
    fun serializedContent(
        snapshot: NoteThemeSnapshot? = null,
    ): String = if (isHtml) {
        // A snapshot selects the serializer entry point that also receives theme data; the same
        // text and both span lists go to either entry point.
        if (snapshot != null) {
            NoteHtmlSerializer.serializeWithThemeSnapshot(plainText, spans, paragraphSpans, snapshot)
        } else {
            NoteHtmlSerializer.serialize(plainText, spans, paragraphSpans)
        }
    } else {
        // Plain notes are written back as the raw text; spans play no part here.
        plainText
    }

    /**
     * Returns the inline formatting that should apply to the current
     * selection. With a non-empty selection, returns the intersection of
     * styles across all chars (only applied if a style covers EVERY char).
     * With a collapsed cursor, returns the style of the preceding char
     * merged with the typing style.
     */
    fun activeFormats(): NoteInlineStyle {
        // For a range, styleAt(min) is the seed and each further char narrows it through
        // mergeCompatible. For "ab" with only 'a' bold, selecting both chars gives bold = false.
        val min = selection.min.coerceIn(0, plainText.length)
        val max = selection.max.coerceIn(0, plainText.length)
        if (min == max) {
            return if (min > 0) styleAt(min - 1).merge(typingStyle) else typingStyle
        }
        var combined: NoteInlineStyle = styleAt(min)
        for (i in min + 1 until max) {
            combined = combined.mergeCompatible(styleAt(i))
        }
        return combined
    }

    /**
     * Reports the paragraph style shared by the selection, for toolbar state.
     */
    fun activeParagraphStyle(): NoteParagraphStyle {
        val min = selection.min.coerceIn(0, plainText.length)
        val max = selection.max.coerceIn(0, plainText.length)
        if (plainText.isEmpty()) return NoteParagraphStyle.Default
        // A collapsed caret reads the char before it and the char at it, and keeps only what both
        // share. At the text start or end, after a line break, or before a line break that follows
        // text, just one char is read.
        val anchorStart = if (min == max && min > 0 && plainText[min - 1] != '\n') min - 1 else min
        val anchorEnd = if (min == max) (if (min > anchorStart && plainText.getOrNull(min) == '\n') min else (min + 1).coerceAtMost(plainText.length)) else max
        // Happens for a caret on the empty line after a trailing '\n'. For example, "ab\n" with
        // the caret at 3 gives start 3 and end 3, so the result is Default.
        if (anchorStart >= anchorEnd) return NoteParagraphStyle.Default
        var combined = paragraphStyleAt(anchorStart)
        for (i in anchorStart + 1 until anchorEnd) {
            combined = combined.mergeCompatible(paragraphStyleAt(i))
        }
        return combined
    }

    // ── mutation helpers ───────────────────────────────────────────────────

    /**
     * Toggles inline format on the selection.
     */
    fun toggleFormat(toggle: NoteFormatToggle): NoteEditorState {
        // Plain notes have no inline formatting, so every formatting command returns this state
        // unchanged when isHtml is false.
        if (!isHtml) return this
        val min = selection.min.coerceIn(0, plainText.length)
        val max = selection.max.coerceIn(0, plainText.length)
        if (min == max) {
            // Update typing style only — caret default for next insertion.
            val current = typingStyle
            val next = when (toggle) {
                NoteFormatToggle.BOLD -> typingStyle.copy(bold = !current.bold)
                NoteFormatToggle.ITALIC -> typingStyle.copy(italic = !current.italic)
                NoteFormatToggle.UNDERLINE -> typingStyle.copy(underline = !current.underline)
                NoteFormatToggle.STRIKETHROUGH -> typingStyle.copy(strikethrough = !current.strikethrough)
                // Superscript and subscript exclude each other: toggling either one always clears
                // the other on the typing style.
                NoteFormatToggle.SUPERSCRIPT -> typingStyle.copy(
                    superscript = !current.superscript,
                    subscript = false,
                )
                NoteFormatToggle.SUBSCRIPT -> typingStyle.copy(
                    subscript = !current.subscript,
                    superscript = false,
                )
            }
            return copy(typingStyle = next)
        }
        // The flag counts as active only if every selected char already has it. Then every char
        // has it turned off; otherwise every char has it turned on. For example, with 2 of 3 chars
        // bold, all 3 become bold.
        val active = (min until max).all { i ->
            when (toggle) {
                NoteFormatToggle.BOLD -> styleAt(i).bold
                NoteFormatToggle.ITALIC -> styleAt(i).italic
                NoteFormatToggle.UNDERLINE -> styleAt(i).underline
                NoteFormatToggle.STRIKETHROUGH -> styleAt(i).strikethrough
                NoteFormatToggle.SUPERSCRIPT -> styleAt(i).superscript
                NoteFormatToggle.SUBSCRIPT -> styleAt(i).subscript
            }
        }
        return mapSelectionStyles(min, max) { old ->
            when (toggle) {
                NoteFormatToggle.BOLD -> old.copy(bold = !active)
                NoteFormatToggle.ITALIC -> old.copy(italic = !active)
                NoteFormatToggle.UNDERLINE -> old.copy(underline = !active)
                NoteFormatToggle.STRIKETHROUGH -> old.copy(strikethrough = !active)
                // Turning superscript on clears subscript, but turning it off leaves subscript as
                // it was. The SUBSCRIPT branch mirrors this.
                NoteFormatToggle.SUPERSCRIPT -> old.copy(
                    superscript = !active,
                    subscript = if (active) old.subscript else false,
                )
                NoteFormatToggle.SUBSCRIPT -> old.copy(
                    superscript = if (active) old.superscript else false,
                    subscript = !active,
                )
            }
        }
    }

    /**
     * Both setters share applyPaint. A null argument is stored as the attribute value in the same
     * way a color is.
     */
    fun applyColor(colorArgb: Int?): NoteEditorState = applyPaint(colorArgb, background = false)
    fun applyBackground(colorArgb: Int?): NoteEditorState = applyPaint(colorArgb, background = true)

    fun applyFontFamily(fontFamily: String?): NoteEditorState {
        if (!isHtml) return this
        val min = selection.min.coerceIn(0, plainText.length)
        val max = selection.max.coerceIn(0, plainText.length)
        // A collapsed caret changes only the typing style, which withTextFieldValue applies to the
        // next inserted text.
        if (min == max) return copy(typingStyle = typingStyle.copy(fontFamily = fontFamily))
        return mapSelectionStyles(min, max) { old -> old.copy(fontFamily = fontFamily) }
    }

    /** Sets a per-run font size override in px. */
    fun applyFontSizePx(fontSizePx: Int?): NoteEditorState {
        if (!isHtml) return this
        val min = selection.min.coerceIn(0, plainText.length)
        val max = selection.max.coerceIn(0, plainText.length)
        if (min == max) return copy(typingStyle = typingStyle.copy(fontSizePx = fontSizePx))
        return mapSelectionStyles(min, max) { old -> old.copy(fontSizePx = fontSizePx) }
    }

    /**
     * Works on whole paragraphs around the selection, not on the selected chars alone.
     */
    fun toggleAlign(align: NoteAlignToggle): NoteEditorState {
        if (!isHtml || plainText.isEmpty()) return this
        val targetAlignment = when (align) {
            NoteAlignToggle.LEFT -> NoteTextAlign.LEFT
            NoteAlignToggle.RIGHT -> NoteTextAlign.RIGHT
            NoteAlignToggle.CENTER -> NoteTextAlign.CENTER
        }
        val (paragraphStart, paragraphEnd) = selectionParagraphRange()
        // The check covers [paragraphStart, paragraphEnd), including inner '\n' chars but not the
        // '\n' that closes the last paragraph. If every char already has the target alignment, it
        // is cleared to null; otherwise it is set on all of them.
        val active = (paragraphStart until paragraphEnd).all { i ->
            paragraphStyleAt(i).alignment == targetAlignment
        }
        return mapSelectionParagraphStyles(paragraphStart, paragraphEnd) { old ->
            old.copy(alignment = if (active) null else targetAlignment)
        }
    }

    /**
     * Same rule as toggleAlign for the list kind: a range already fully of this kind loses it, and
     * any other range is set to this kind, replacing a different kind.
     */
    fun toggleList(kind: NoteListKind): NoteEditorState {
        if (!isHtml || plainText.isEmpty()) return this
        val (paragraphStart, paragraphEnd) = selectionParagraphRange()
        val active = (paragraphStart until paragraphEnd).all { i ->
            paragraphStyleAt(i).listKind == kind
        }
        return mapSelectionParagraphStyles(paragraphStart, paragraphEnd) { old ->
            old.copy(listKind = if (active) null else kind)
        }
    }

    fun clearFormattingOnSelection(): NoteEditorState {
        if (!isHtml) return this
        val min = selection.min.coerceIn(0, plainText.length)
        val max = selection.max.coerceIn(0, plainText.length)
        // Needs a real range; a collapsed caret keeps its typing style. Paragraph styles are reset
        // only over [min, max), not extended to whole paragraphs.
        if (min >= max) return this
        return mapSelectionStyles(min, max) { NoteInlineStyle.Default }
            .mapSelectionParagraphStyles(min, max) { NoteParagraphStyle.Default }
            .copy(typingStyle = NoteInlineStyle.Default)
    }

    /**
     * Replaces the [TextFieldValue] and reshuffles the span state so spans
     * keep tracking the edited text.
     */
    fun withTextFieldValue(next: TextFieldValue): NoteEditorState {
        val oldText = plainText
        val newText = next.text
        // A selection-only change leaves spans and typing style untouched.
        if (oldText == newText) return copy(textFieldValue = next)
        val edit = TextEdit.compute(oldText, newText)
        val adjustedSpans = adjustSpans(
            spans = spans,
            editStart = edit.start,
            oldEnd = edit.oldEnd,
            newEnd = edit.newEnd,
        )
        val adjustedParagraphSpans = adjustParagraphSpans(
            spans = paragraphSpans,
            editStart = edit.start,
            oldEnd = edit.oldEnd,
            newEnd = edit.newEnd,
        )
        // The typing style covers the inserted range [start, newEnd). Example: typing one char at
        // 5 with a bold typing style gives edit (5, 5, 6) and a bold span [5, 6), merged with its
        // neighbours through coalesce.
        val typingApplied = if (isHtml && typingStyle.isDefault.not() && edit.newEnd > edit.start) {
            val insertedSpan = NoteFormattedSpan(start = edit.start, end = edit.newEnd, style = typingStyle)
            NoteFormattedSpan.coalesce(adjustedSpans + insertedSpan)
        } else {
            adjustedSpans
        }
        return copy(
            textFieldValue = next,
            spans = typingApplied,
            paragraphSpans = NoteParagraphSpan.coalesce(adjustedParagraphSpans),
            // The typing style survives insertions; an edit that inserts
            // nothing resets it to the default.
            typingStyle = if (edit.newEnd > edit.start) typingStyle else NoteInlineStyle.Default,
        )
    }

    // ── internals ──────────────────────────────────────────────────────────

    private fun applyPaint(colorArgb: Int?, background: Boolean): NoteEditorState {
        // Shared by applyColor and applyBackground; the background flag selects which color
        // attribute is written.
        if (!isHtml) return this
        val min = selection.min.coerceIn(0, plainText.length)
        val max = selection.max.coerceIn(0, plainText.length)
        if (min == max) {
            return copy(
                typingStyle = if (background) {
                    typingStyle.copy(backgroundArgb = colorArgb)
                } else {
                    typingStyle.copy(colorArgb = colorArgb)
                },
            )
        }
        return mapSelectionStyles(min, max) { old ->
            if (background) old.copy(backgroundArgb = colorArgb) else old.copy(colorArgb = colorArgb)
        }
    }

    /**
     * Returns [start, end) covering every paragraph the selection touches.
     */
    private fun selectionParagraphRange(): Pair<Int, Int> {
        val min = selection.min.coerceIn(0, plainText.length)
        val max = selection.max.coerceIn(0, plainText.length)
        // A collapsed caret takes the paragraph start from its own position and the end from the
        // char at it, clamped to the last char.
        val paragraphStart = paragraphStart(min)
        // max - 1 keeps a selection that ends just after a '\n' from pulling in the next
        // paragraph. With "ab\ncd", a selection 0..3 gives (0, 2) and a selection 1..4 gives (0,
        // 5).
        val paragraphEnd = paragraphEnd(if (min == max) min.coerceAtMost(plainText.lastIndex.coerceAtLeast(0)) else max - 1)
        return paragraphStart to paragraphEnd
    }

    /**
     * Walks back to the char just after the previous '\n', or to 0.
     */
    private fun paragraphStart(index: Int): Int {
        var start = index.coerceIn(0, plainText.length)
        while (start > 0 && plainText[start - 1] != '\n') {
            start -= 1
        }
        return start
    }

    /**
     * Walks forward to the next '\n' or the text end; the result excludes the newline. Empty text
     * yields 0.
     */
    private fun paragraphEnd(index: Int): Int {
        if (plainText.isEmpty()) return 0
        var end = index.coerceIn(0, plainText.lastIndex)
        while (end < plainText.length && plainText[end] != '\n') {
            end += 1
        }
        return end
    }

    /**
     * Apply [transform] to every char in `[min, max)`, then rebuild the
     * span list from the resulting per-char styles.
     */
    private fun mapSelectionStyles(
        min: Int,
        max: Int,
        transform: (NoteInlineStyle) -> NoteInlineStyle,
    ): NoteEditorState {
        // Each char's style is the merge, in list order, of every span covering it. This costs
        // time and memory proportional to the whole text on every command. Callers pass min and
        // max already clamped to [0, length].
        val perChar = Array(plainText.length) { NoteInlineStyle.Default }
        for (span in spans) {
            val spanStart = span.start.coerceIn(0, plainText.length)
            for (i in spanStart until span.end.coerceIn(spanStart, plainText.length)) {
                perChar[i] = perChar[i].merge(span.style)
            }
        }
        for (i in min until max) {
            perChar[i] = transform(perChar[i])
        }
        return copy(spans = rebuildSpans(perChar))
    }

    private fun mapSelectionParagraphStyles(
        min: Int,
        max: Int,
        transform: (NoteParagraphStyle) -> NoteParagraphStyle,
    ): NoteEditorState {
        // Same per-char expansion as mapSelectionStyles, but for paragraph spans.
        val perChar = Array(plainText.length) { NoteParagraphStyle.Default }
        for (span in paragraphSpans) {
            val spanStart = span.start.coerceIn(0, plainText.length)
            for (i in spanStart until span.end.coerceIn(spanStart, plainText.length)) {
                perChar[i] = perChar[i].merge(span.style)
            }
        }
        for (i in min until max) perChar[i] = transform(perChar[i])
        return copy(paragraphSpans = rebuildParagraphSpans(perChar))
    }

    /**
     * Turns each run of equal non-default styles into one span; default chars produce no span.
     * Example: [Default, A, A, B] gives (1, 3, A) and (3, 4, B).
     */
    private fun rebuildParagraphSpans(perChar: Array<NoteParagraphStyle>): List<NoteParagraphSpan> {
        val out = ArrayList<NoteParagraphSpan>()
        var i = 0
        while (i < perChar.size) {
            val style = perChar[i]
            if (style.isDefault) { i += 1; continue }
            var j = i + 1
            while (j < perChar.size && perChar[j] == style) j += 1
            out.add(NoteParagraphSpan(start = i, end = j, style = style))
            i = j
        }
        return NoteParagraphSpan.coalesce(out)
    }

    /**
     * Same run building as rebuildParagraphSpans, for inline styles.
     */
    private fun rebuildSpans(perChar: Array<NoteInlineStyle>): List<NoteFormattedSpan> {
        val out = ArrayList<NoteFormattedSpan>()
        var i = 0
        while (i < perChar.size) {
            val style = perChar[i]
            if (style.isDefault) { i += 1; continue }
            var j = i + 1
            while (j < perChar.size && perChar[j] == style) j += 1
            out.add(NoteFormattedSpan(start = i, end = j, style = style))
            i = j
        }
        return NoteFormattedSpan.coalesce(out)
    }

    /**
     * Out-of-range indices read as Default. Otherwise the styles of every span covering the index
     * are merged in list order.
     */
    private fun styleAt(index: Int): NoteInlineStyle {
        if (index < 0 || index >= plainText.length) return NoteInlineStyle.Default
        var out = NoteInlineStyle.Default
        for (span in spans) {
            if (index >= span.start && index < span.end) out = out.merge(span.style)
        }
        return out
    }

    /**
     * Out-of-range indices read as Default; for example, a caret at the text end reads nothing
     * here.
     */
    private fun paragraphStyleAt(index: Int): NoteParagraphStyle {
        if (index < 0 || index >= plainText.length) return NoteParagraphStyle.Default
        var out = NoteParagraphStyle.Default
        for (span in paragraphSpans) {
            if (index >= span.start && index < span.end) out = out.merge(span.style)
        }
        return out
    }

    /** Keeps only the attributes that both styles share. */
    private fun NoteInlineStyle.mergeCompatible(other: NoteInlineStyle): NoteInlineStyle = NoteInlineStyle(
        bold = bold && other.bold,
        italic = italic && other.italic,
        underline = underline && other.underline,
        strikethrough = strikethrough && other.strikethrough,
        colorArgb = colorArgb.takeIf { it == other.colorArgb },
        backgroundArgb = backgroundArgb.takeIf { it == other.backgroundArgb },
        href = href.takeIf { it == other.href },
        fontFamily = fontFamily.takeIf { it == other.fontFamily },
        fontSizePx = fontSizePx.takeIf { it == other.fontSizePx },
        superscript = superscript && other.superscript,
        subscript = subscript && other.subscript,
    )

    /** Keeps only the attributes that both styles share. */
    private fun NoteParagraphStyle.mergeCompatible(other: NoteParagraphStyle): NoteParagraphStyle = NoteParagraphStyle(
        alignment = alignment.takeIf { it == other.alignment },
        listKind = listKind.takeIf { it == other.listKind },
    )

    /**
     * Describes one edit as replacing [start, oldEnd) of the old text with [start, newEnd) of the
     * new text.
     */
    private data class TextEdit(val start: Int, val oldEnd: Int, val newEnd: Int) {
        companion object {
            /**
             * Takes the longest common prefix, then the longest common suffix that does not
             * overlap it. "hello" to "help" gives (3, 5, 4). With repeated chars the prefix wins:
             * inserting 'l' at 2 in "hello" is reported as (4, 4, 5).
             */
            fun compute(oldText: String, newText: String): TextEdit {
                var prefix = 0
                val minLen = minOf(oldText.length, newText.length)
                while (prefix < minLen && oldText[prefix] == newText[prefix]) prefix += 1
                var oldSuffix = oldText.length
                var newSuffix = newText.length
                // Checking against prefix on both sides keeps the suffix from reusing chars
                // already counted in the prefix, so start ≤ oldEnd and start ≤ newEnd always hold.
                while (oldSuffix > prefix && newSuffix > prefix &&
                    oldText[oldSuffix - 1] == newText[newSuffix - 1]
                ) {
                    oldSuffix -= 1
                    newSuffix -= 1
                }
                return TextEdit(start = prefix, oldEnd = oldSuffix, newEnd = newSuffix)
            }
        }
    }

    companion object {
        /**
         * Builds an editor state from stored note content.
         * HTML notes parse via [NoteHtmlParser.parseWithTheme] when theme
         * colors are supplied; otherwise [NoteHtmlParser.parse].
         * Plain notes have the TTS language meta stripped.
         */
        fun fromStoredContent(
            content: String,
            isHtml: Boolean,
            textColors: List<String> = emptyList(),
            backgroundColors: List<String> = emptyList(),
            normalFontSizeDp: Float = 16f,
        ): NoteEditorState {
            if (!isHtml) {
                // Strip the TTS language meta block before the editor
                // shows the text.
                val stripped = NoteTtsLanguageMeta.write(
                    content,
                    NoteTtsLanguagePreference.Auto,
                    isHtml = false,
                )
                // A plain note starts with the caret at 0, no spans and the default typing style.
                return NoteEditorState(
                    textFieldValue = TextFieldValue(text = stripped, selection = TextRange(0)),
                    isHtml = false,
                )
            }
            // The theme-aware parser is used as soon as either color list is non-empty.
            val parsed = if (textColors.isEmpty() && backgroundColors.isEmpty()) {
                NoteHtmlParser.parse(content, normalFontSizeDp)
            } else {
                NoteHtmlParser.parseWithTheme(content, textColors, backgroundColors, normalFontSizeDp)
            }
            return fromDocument(parsed)
        }

        /**
         * Builds an editor state from an already-parsed [NoteHtmlDocument].
         */
        fun fromDocument(
            document: NoteHtmlDocument,
            selection: TextRange = TextRange(0),
        ): NoteEditorState = NoteEditorState(
            textFieldValue = TextFieldValue(
                text = document.plainText,
                selection = selection.constrain(document.plainText.length),
            ),
            spans = document.spans,
            paragraphSpans = document.paragraphSpans,
            isHtml = true,
        )

        /**
         * Clamps each end on its own, so a reversed selection stays reversed.
         */
        private fun TextRange.constrain(max: Int): TextRange = TextRange(
            start.coerceIn(0, max),
            end.coerceIn(0, max),
        )

        /**
         * Adjusts span offsets so they keep tracking the same logical
         * characters after the plain-text edit `[editStart, oldEnd) →
         * [editStart, newEnd)`.
         *
         * Regions of the document relative to the edit:
         *   * span entirely BEFORE the edit — keep absolute offsets.
         *   * span entirely AFTER the edit — rigid-shift by delta.
         *   * span covering the edit on both sides — its end shifts by
         *     delta, so the inserted text joins the span.
         *   * any other overlap — the part left of the edit keeps its
         *     start, the part right of the edit is shifted; the overlapped
         *     part is dropped.
         */
        internal fun adjustSpans(
            spans: List<NoteFormattedSpan>,
            editStart: Int,
            oldEnd: Int,
            newEnd: Int,
        ): List<NoteFormattedSpan> {
            // An edit that removes and inserts nothing leaves the list as it is.
            val delta = newEnd - oldEnd
            if (delta == 0 && editStart == oldEnd) return spans
            val result = ArrayList<NoteFormattedSpan>(spans.size)
            for (span in spans) {
                when {
                    // A span ending exactly at the edit start stays unchanged, so text typed right
                    // after it is not included. Example: bold [2, 5) with one char inserted at 5,
                    // edit (5, 5, 6), stays [2, 5). Text inserted at a span's start falls under
                    // the next case and shifts the span right.
                    span.end <= editStart -> result.add(span)
                    span.start >= oldEnd -> result.add(span.shifted(delta))
                    // Example: bold [2, 5) with one char inserted at 3, edit (3, 3, 4), becomes
                    // [2, 6).
                    span.start < editStart && span.end > oldEnd -> {
                        // span OVERLAPS the whole edit (typing inside)
                        result.add(span.copy(end = span.end + delta))
                    }
                    else -> {
                        // partial overlap — split off a left/right fragment
                        val leftEnd = minOf(span.end, editStart)
                        // Example: bold [2, 5) with [4, 7) deleted, edit (4, 7, 4), keeps [2, 4);
                        // no right fragment remains because 7 is not below 5.
                        if (span.start < leftEnd) result.add(span.copy(end = leftEnd))
                        val rightStart = maxOf(span.start, oldEnd)
                        if (rightStart < span.end) {
                            result.add(
                                span.copy(
                                    start = rightStart + delta,
                                    end = span.end + delta,
                                ),
                            )
                        }
                    }
                }
            }
            return NoteFormattedSpan.coalesce(result)
        }

        internal fun adjustParagraphSpans(
            spans: List<NoteParagraphSpan>,
            editStart: Int,
            oldEnd: Int,
            newEnd: Int,
        ): List<NoteParagraphSpan> {
            val delta = newEnd - oldEnd
            if (delta == 0 && editStart == oldEnd) return spans
            val result = ArrayList<NoteParagraphSpan>(spans.size)
            for (span in spans) {
                when {
                    // Unlike inline spans, a span ending exactly at the edit start falls through
                    // to the growing case. Example: [0, 5) with one char inserted at 5 becomes [0,
                    // 6).
                    span.end < editStart -> result.add(span)
                    span.start >= oldEnd -> result.add(span.shifted(delta))
                    // Follows the same region rules as adjustSpans, except that a span ending
                    // exactly at an insertion grows over the inserted text.
                    span.start < editStart && span.end >= oldEnd -> {
                        result.add(span.copy(end = span.end + delta))
                    }
                    else -> {
                        val leftEnd = minOf(span.end, editStart)
                        if (span.start < leftEnd) result.add(span.copy(end = leftEnd))
                        val rightStart = maxOf(span.start, oldEnd)
                        if (rightStart < span.end) {
                            result.add(
                                span.copy(
                                    start = rightStart + delta,
                                    end = span.end + delta,
                                ),
                            )
                        }
                    }
                }
            }
            return NoteParagraphSpan.coalesce(result)
        }

        /**
         * Its length, like that of each numbered marker, is added to the display text and maps
         * back to the paragraph start.
         */
        private const val LIST_BULLET_MARKER = "\u2022 "
    }
}
