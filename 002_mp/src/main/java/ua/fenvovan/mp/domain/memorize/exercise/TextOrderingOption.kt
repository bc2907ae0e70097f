package ua.fenvovan.mp.domain.memorize.exercise

/*
Notes:
This class is data model for the text ordering exercise button-options.
It contains a pair of displayText (the uppercased word shown by the view) and
originalText (the word as it is in the text).

*/
data class TextOrderingOption(
    val displayText: String,
    val originalText: String
)
