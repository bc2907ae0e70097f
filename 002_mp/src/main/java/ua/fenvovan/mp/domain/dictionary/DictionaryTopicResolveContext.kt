package ua.fenvovan.mp.domain.dictionary

/** Context for resolving dictionary topics. */
data class DictionaryTopicResolveContext(
    val bibleLanguages: List<String> = emptyList(),
    val bibleHyperlinkLanguages: List<String> = emptyList(),
    val sourceLanguage: String = "",
    val sourceHyperlinkLanguages: List<String> = emptyList(),
    val preferredModuleByKind: Map<DictionaryWindowKind, String> = emptyMap(),
    val allowOtherModules: Boolean = true,
)
