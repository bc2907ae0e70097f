/*
 * Chooses whether reports are produced as HTML or plain text.
 */
package ua.fenvovan.mp.feature.bible.markup.review

enum class RemarksReviewReportFormat {
    HTML,
    PLAIN_TEXT,
}
