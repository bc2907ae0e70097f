/*
 * Renders already-ordered report items into one exported document, either HTML or plain text.
 * build first fills a shared body buffer by walking the items in order, using appendCategoryHeader
 * for headers and appendItem for each entry. It then wraps that body with a title and
 * sorting-label preamble and picks the matching file name and MIME type. In the HTML path, user
 * text passes through escapeHtml. The plain-text path appends it unchanged, and lineBreak supplies
 * the per-format separator used inside each entry.
 */
package ua.fenvovan.mp.feature.annotation

/**
 * Builds an annotations report [AnnotationsReportContent] from already-sorted, formatted
 * [AnnotationsReportItem]s as an HTML or plain-text document, with the optional
 * verses/timestamps/comment blocks and the grouped/flat category headers.
 *
 * The caller decides list order and resolves the labels; this object only formats them.
 */
object AnnotationsReport {

    fun build(
        title: String,
        sortingLabel: String,
        items: List<AnnotationsReportItem>,
        includeVerses: Boolean,
        includeComments: Boolean,
        includeTimestamps: Boolean,
        groupByCategory: Boolean,
        format: AnnotationsReportFormat,
        allCategoryHeader: String? = null,
    ): AnnotationsReportContent {
        val body = buildString {
            // Category header emission:
            //  • "group by category": a header before every item;
            //  • not grouped with an `allCategoryHeader`: that fixed line once;
            //  • otherwise: a header only when the category name changes.
            val allHeader = if (groupByCategory) null else allCategoryHeader
            // True only when grouping is off and a fixed header was passed. Grouping on discards
            // allCategoryHeader entirely.
            val singleHeaderMode = allHeader != null

            allHeader?.let { appendCategoryHeader(this, it, format) }

            // Starts as null, so the first item always gets a header unless singleHeaderMode is
            // on.
            var lastCategory: String? = null
            for (item in items) {
                if (singleHeaderMode) {
                    // header already emitted once above
                } else if (!groupByCategory && lastCategory != null && lastCategory == item.categoryName) {
                    // not grouped and same category as the previous item → no header
                } else {
                    // When grouping is on, this branch runs for every item, so items A, A, B
                    // produce three headers rather than two.
                    appendCategoryHeader(this, item.categoryName, format)
                    lastCategory = item.categoryName
                }
                // Each item is appended after its header, if any, so headers and items keep the
                // input order.
                appendItem(this, item, includeVerses, includeComments, includeTimestamps, format)
            }
        }

        return when (format) {
            AnnotationsReportFormat.HTML -> AnnotationsReportContent(
                fileName = "annotations_report.html",
                mimeType = "text/html",
                text = buildString {
                    // The title is HTML-escaped here and the sorting label on the next line. The
                    // plain-text branch below appends both raw.
                    append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>")
                    append(escapeHtml(title))
                    append("</title>\n</head>\n<body>\n\n")
                    append("<i>").append(escapeHtml(sortingLabel)).append("</i><p/>\n\n")
                    append(body)
                    append("\n\n</body>\n</html>")
                },
            )
            AnnotationsReportFormat.PLAIN_TEXT -> AnnotationsReportContent(
                fileName = "annotations_report.txt",
                mimeType = "text/plain",
                text = buildString {
                    append(title).append("\n\n")
                    append(sortingLabel).append("\n\n")
                    append(body)
                },
            )
        }
    }

    private fun appendCategoryHeader(sb: StringBuilder, name: String, format: AnnotationsReportFormat) {
        when (format) {
            AnnotationsReportFormat.HTML -> sb.append("<h2>").append(escapeHtml(name)).append("</h2>\n")
            AnnotationsReportFormat.PLAIN_TEXT -> sb.append(name).append("\n\n")
        }
    }

    private fun appendItem(
        sb: StringBuilder,
        item: AnnotationsReportItem,
        includeVerses: Boolean,
        includeComments: Boolean,
        includeTimestamps: Boolean,
        format: AnnotationsReportFormat,
    ) {
        // Blank verse text is dropped. Trailing whitespace is trimmed so the format's line break
        // ends the block exactly once.
        val verses = if (includeVerses && item.verseText.isNotBlank()) {
            item.verseText.trimEnd() + lineBreak(format)
        } else {
            ""
        }

        val timestamps = if (includeTimestamps) {
            val created = item.createdAtLabel.orEmpty()
            val modified = item.modifiedAtLabel.orEmpty()
            if (created.isEmpty() && modified.isEmpty()) {
                ""
            } else {
                // Empty labels are skipped. A lone created label appears alone, while both labels
                // give "created, modified".
                val both = listOf(created, modified).filter { it.isNotEmpty() }.joinToString(", ")
                when (format) {
                    AnnotationsReportFormat.HTML -> "<small>" + escapeHtml(both) + "</small>" + lineBreak(format)
                    AnnotationsReportFormat.PLAIN_TEXT -> both + lineBreak(format)
                }
            }
        } else {
            ""
        }

        val comment = if (includeComments && item.comment.isNotBlank()) {
            val text = item.comment.trimEnd()
            when (format) {
                // In HTML the comment is bold italic only when verses are included. Otherwise it
                // is plain escaped text.
                AnnotationsReportFormat.HTML ->
                    if (includeVerses) "<b><i>" + escapeHtml(text) + "</i></b>" + lineBreak(format)
                    else escapeHtml(text) + lineBreak(format)
                AnnotationsReportFormat.PLAIN_TEXT -> text + lineBreak(format)
            }
        } else {
            ""
        }

        when (format) {
            AnnotationsReportFormat.HTML -> {
                // With verses, the bold reference leads, followed by verses, timestamps and
                // comment.
                if (includeVerses) {
                    sb.append("<b>").append(escapeHtml(item.referenceLabel)).append("</b>")
                        .append("<br/>").append(verses).append(timestamps).append(comment)
                } else {
                    // Without verses, the comment comes first and the reference follows. The
                    // verses string is always empty on this path.
                    sb.append(comment).append(verses).append(escapeHtml(item.referenceLabel))
                        .append("<br/>").append(timestamps)
                }
                // Every HTML item ends with a paragraph marker. The plain-text branch instead ends
                // each item with an extra newline, leaving a blank line.
                sb.append("<p/>\n")
            }
            AnnotationsReportFormat.PLAIN_TEXT -> {
                if (includeVerses) {
                    sb.append(item.referenceLabel).append('\n').append(verses).append(timestamps).append(comment)
                } else {
                    sb.append(comment).append(verses).append(item.referenceLabel).append('\n').append(timestamps)
                }
                sb.append("\n")
            }
        }
    }

    /**
     * Used for all line breaks inside blocks. Fixed separators after the reference and the item
     * are written directly.
     */
    private fun lineBreak(format: AnnotationsReportFormat): String =
        when (format) {
            AnnotationsReportFormat.HTML -> "<br/>"
            AnnotationsReportFormat.PLAIN_TEXT -> "\n"
        }

    /** Escapes the HTML special characters `<`, `>`, `&` and `"`. */
    private fun escapeHtml(text: String): String =
        buildString(text.length) {
            // Output is one character per input character except the four replaced ones. The
            // builder is presized to the input length.
            for (ch in text) {
                when (ch) {
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '&' -> append("&amp;")
                    '"' -> append("&quot;")
                    else -> append(ch)
                }
            }
        }
}
