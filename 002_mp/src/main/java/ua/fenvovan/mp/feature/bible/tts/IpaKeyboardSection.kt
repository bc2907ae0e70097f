package ua.fenvovan.mp.feature.bible.tts

/** One named section of the in-app IPA keyboard — a title plus its keys. */
data class IpaKeyboardSection(
    val title: String,
    val keys: List<IpaKey>,
)
