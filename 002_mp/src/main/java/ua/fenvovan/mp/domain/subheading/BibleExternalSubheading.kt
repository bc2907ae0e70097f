package ua.fenvovan.mp.domain.subheading

/**
 * One subheading from an external subheadings module, with its [textStyle].
 */
data class BibleExternalSubheading(
    val text: String,
    val textStyle: SubheadingsTextStyle = SubheadingsTextStyle(),
)
