package ua.fenvovan.mp.feature.annotation

/** Result of [AnnotationsReport.build]: the file name + MIME type + body text to export. */
data class AnnotationsReportContent(
    val fileName: String,
    val mimeType: String,
    val text: String,
)
