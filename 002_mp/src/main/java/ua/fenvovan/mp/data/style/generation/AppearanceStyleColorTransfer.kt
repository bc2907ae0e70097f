/*
 * Replaces every color in a style with the matching color from a freshly generated style, while
 * keeping all other fields of the target. `transfer` is the only entry point: it swaps interface
 * colors wholesale and passes the Bible and study sections to per-section helpers. Those helpers
 * copy background colors directly and route each text style through `colored`, which takes only
 * the color. Book group colors move only when the caller asks. The generated style's `generation`
 * value is copied onto the result, so it carries the parameters of the colors it now has.
 */
package ua.fenvovan.mp.data.style.generation

import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.InterfaceAppearance
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle

/**
 * Rewrites the *color* fields of a style with freshly generated ones, while
 * preserving its non-color choices (sizes, weights, fonts).
 */
object AppearanceStyleColorTransfer {

    /**
     * Every field of `target` not named in this `copy` call keeps its own value, including its
     * timestamps and any non-color choices. With `includeBookColors` false, `target.books` is
     * returned untouched, so the Bible book group colors stay as they were even though `generated`
     * holds new ones.
     */
    fun transfer(
        target: AppearanceStyle,
        generated: AppearanceStyle,
        includeBookColors: Boolean,
    ): AppearanceStyle =
        target.copy(
            bible = transferBible(target.bible, generated.bible),
            study = transferStudy(target.study, generated.study),
            interfaceAppearance = target.interfaceAppearance.copy(colors = generated.interfaceAppearance.colors),
            books = if (includeBookColors) target.books.copy(groupForegroundColors = generated.books.groupForegroundColors) else target.books,
            generation = generated.generation,
        )

    /**
     * Each text style keeps the target's font, size and weight and takes only the generated color.
     * The three background colors are plain values and are copied as-is. A color-bearing field of
     * `BibleAppearance` that is not listed here keeps the target's old color, so any new text
     * style must be added here to be recolored.
     */
    private fun transferBible(target: BibleAppearance, generated: BibleAppearance): BibleAppearance = target.copy(
        bookTitleTextStyle = colored(target.bookTitleTextStyle, generated.bookTitleTextStyle),
        chapterTitleTextStyle = colored(target.chapterTitleTextStyle, generated.chapterTitleTextStyle),
        subheadingTextStyle = colored(target.subheadingTextStyle, generated.subheadingTextStyle),
        subheadingHyperlinkTextStyle = colored(target.subheadingHyperlinkTextStyle, generated.subheadingHyperlinkTextStyle),
        subheadingWithHyperlinksTextStyle = colored(target.subheadingWithHyperlinksTextStyle, generated.subheadingWithHyperlinksTextStyle),
        verseNumberTextStyle = colored(target.verseNumberTextStyle, generated.verseNumberTextStyle),
        verseTextStyle = colored(target.verseTextStyle, generated.verseTextStyle),
        insertedWordTextStyle = colored(target.insertedWordTextStyle, generated.insertedWordTextStyle),
        emphasisTextStyle = colored(target.emphasisTextStyle, generated.emphasisTextStyle),
        noteTextStyle = colored(target.noteTextStyle, generated.noteTextStyle),
        footnoteAndCommentaryLinkTextStyle = colored(target.footnoteAndCommentaryLinkTextStyle, generated.footnoteAndCommentaryLinkTextStyle),
        wordsOfJesusTextStyle = colored(target.wordsOfJesusTextStyle, generated.wordsOfJesusTextStyle),
        insertedWordsOfJesusTextStyle = colored(target.insertedWordsOfJesusTextStyle, generated.insertedWordsOfJesusTextStyle),
        emphasizedWordsOfJesusTextStyle = colored(target.emphasizedWordsOfJesusTextStyle, generated.emphasizedWordsOfJesusTextStyle),
        crossReferencesTextStyle = colored(target.crossReferencesTextStyle, generated.crossReferencesTextStyle),
        userDefinedCrossReferencesTextStyle = colored(target.userDefinedCrossReferencesTextStyle, generated.userDefinedCrossReferencesTextStyle),
        strongNumbersTextStyle = colored(target.strongNumbersTextStyle, generated.strongNumbersTextStyle),
        remarkMarkerTextStyle = colored(target.remarkMarkerTextStyle, generated.remarkMarkerTextStyle),
        annotationCategoryTextStyle = colored(target.annotationCategoryTextStyle, generated.annotationCategoryTextStyle),
        annotationCommentTextStyle = colored(target.annotationCommentTextStyle, generated.annotationCommentTextStyle),
        annotationCommentLinkTextStyle = colored(target.annotationCommentLinkTextStyle, generated.annotationCommentLinkTextStyle),
        backgroundColor = generated.backgroundColor,
        selectedTextBackgroundColor = generated.selectedTextBackgroundColor,
        activatedHyperlinkBackgroundColor = generated.activatedHyperlinkBackgroundColor,
        interlinearLexemeTextStyle = colored(target.interlinearLexemeTextStyle, generated.interlinearLexemeTextStyle),
        interlinearTransliterationTextStyle = colored(target.interlinearTransliterationTextStyle, generated.interlinearTransliterationTextStyle),
        interlinearPronunciationTextStyle = colored(target.interlinearPronunciationTextStyle, generated.interlinearPronunciationTextStyle),
        interlinearShortDefinitionTextStyle = colored(target.interlinearShortDefinitionTextStyle, generated.interlinearShortDefinitionTextStyle),
        interlinearStrongNumberTextStyle = colored(target.interlinearStrongNumberTextStyle, generated.interlinearStrongNumberTextStyle),
        interlinearMorphologyTextStyle = colored(target.interlinearMorphologyTextStyle, generated.interlinearMorphologyTextStyle),
        interlinearExplanationTextStyle = colored(target.interlinearExplanationTextStyle, generated.interlinearExplanationTextStyle),
    )

    /**
     * The study background and foreground are copied directly. The body text style goes through
     * `colored`, so it keeps its other settings and takes only the new color.
     */
    private fun transferStudy(target: StudyAppearance, generated: StudyAppearance): StudyAppearance =
        target.copy(
            backgroundColor = generated.backgroundColor,
            foregroundColor = generated.foregroundColor,
            bodyTextStyle = colored(target.bodyTextStyle, generated.bodyTextStyle),
        )

    /**
     * Only `color` is taken from `source`. Every other property of `target` is carried over by
     * `copy`, which is what keeps the user's typography intact.
     */
    private fun colored(target: StyleTextStyle, source: StyleTextStyle): StyleTextStyle =
        target.copy(color = source.color)
}
