/*
 * Renders grouped review items as report text in HTML or plain text. buildRemarksReviewReport
 * walks the groups in order and writes a book heading for each. Under it come each item's location
 * and its textForReport output. The body is then wrapped in a full HTML page, or prefixed with the
 * title. The result carries a format-specific file name and MIME type.
 */
package ua.fenvovan.mp.feature.bible.markup.review

fun RemarksReviewItem.textForReport(htmlFormat: Boolean): String = buildString {
    // The bracketed marker joins markerString with the remark's text.
    val marker = "[$markerString ${remark.text}]"
    // In HTML, the surrounding text is shown small and italic and the marker in bold, all on one
    // line.
    if (htmlFormat) {
        append("<small><i>")
        append(textBefore)
        append("</i></small> <b>")
        append(marker)
        append("</b> <small><i>")
        append(textAfter)
        append("</i></small>")
    } else {
        append(textBefore)
        // Line breaks go only next to non-empty context. A remark with no preceding text therefore
        // starts directly with its marker.
        if (textBefore.isNotEmpty()) append('\n')
        append(marker)
        if (textAfter.isNotEmpty()) append('\n')
        append(textAfter)
    }
}

fun buildRemarksReviewReport(
    title: String,
    groups: List<RemarksReviewBookGroup>,
    format: RemarksReviewReportFormat,
): RemarksReviewReportContent {
    val body = buildString {
        groups.forEach { group ->
            when (format) {
                RemarksReviewReportFormat.HTML -> {
                    append("<h2>")
                    append(group.bookTitle)
                    append("</h2>")
                }
                RemarksReviewReportFormat.PLAIN_TEXT -> {
                    // Each plain-text book title is framed by blank lines. For the first group,
                    // the leading one adds to the title's own two newlines.
                    appendLine()
                    appendLine(group.bookTitle)
                    appendLine()
                }
            }
            group.items.forEach { item ->
                when (format) {
                    RemarksReviewReportFormat.HTML -> {
                        append("<b>")
                        append(item.locationString)
                        append("</b><br/>")
                        append(item.textForReport(htmlFormat = true))
                        append("<p/>")
                    }
                    RemarksReviewReportFormat.PLAIN_TEXT -> {
                        appendLine(item.locationString)
                        appendLine(item.textForReport(htmlFormat = false))
                        appendLine()
                    }
                }
            }
        }
    }

    // The body is built once and only wrapped here. The HTML page declares UTF-8 and puts the
    // title only in the head's title element.
    return when (format) {
        RemarksReviewReportFormat.HTML -> RemarksReviewReportContent(
            fileName = "remarks_report.html",
            mimeType = "text/html",
            text = buildString {
                append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>")
                append(title)
                append("</title>\n</head>\n<body>\n\n")
                append(body)
                append("\n\n</body>\n</html>")
            },
        )

        RemarksReviewReportFormat.PLAIN_TEXT -> RemarksReviewReportContent(
            fileName = "remarks_report.txt",
            mimeType = "text/plain",
            text = buildString {
                append(title)
                append("\n\n")
                append(body)
            },
        )
    }
}
