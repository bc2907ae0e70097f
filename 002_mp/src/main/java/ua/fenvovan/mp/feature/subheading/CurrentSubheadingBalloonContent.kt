package ua.fenvovan.mp.feature.subheading

/**
 * Текст подзаголовка для баллона, в исходных строках.
 *
 * Сегменты [ua.fenvovan.mp.domain.subheading.SubheadingTextSegment] строятся из строк в [toDisplayParts].
 */
data class CurrentSubheadingBalloonContent(
    val lines: List<String>,
    /**
     * Аббревиатуры книг по номеру книги, подставляемые в подписи ссылок подзаголовков.
     */
    val bookAbbreviationByNumber: Map<Int, String> = emptyMap(),
)
