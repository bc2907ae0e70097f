package ua.fenvovan.mp.feature.annotation

/** Output format of the annotations report — an HTML file or a plain-text file. */
enum class AnnotationsReportFormat { HTML, PLAIN_TEXT }
