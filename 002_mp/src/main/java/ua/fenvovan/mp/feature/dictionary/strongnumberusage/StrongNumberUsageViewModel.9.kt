/*
 * Keeps the Strong-number usage screen's state in a state flow and sends one-off UI commands, such
 * as verse navigation and changed sharing preferences, through a buffered channel. Item taps and
 * long clicks change the selection, and each selection change copies the selected verses to the
 * clipboard. Verses are formatted per book into verse infos and then joined or prepared for
 * copying with the active sharing settings. Dictionary and Strong links are reduced to canonical
 * topic strings, pushed onto the topic history and opened through goToTopic. profilePrefs must be
 * assigned before any copy, share-settings lookup or preferred-lexicon toggle runs.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfoFormatter
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicAbbreviationHeaderHtml
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

class StrongNumberUsageViewModel(
    private val clipboard: Clipboard,
    private val textShare: TextShare,
) {
    private val stateFlow = MutableStateFlow(StrongNumberUsageState())

    /**
     * When the buffer is full, trySend drops the command and returns at once; it never suspends.
     */
    private val commandsChannel = Channel<StrongNumberUsageUiCommand>(Channel.BUFFERED)

    private var bibleModuleInfo: BibleModuleInfo? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var profilePrefs: ProfilePrefs
    private val topicHistory: StrongNumberUsageTopicHistory = StrongNumberUsageTopicHistory()
    /**
     * Passed as the share subject; it stays empty unless something assigns it.
     */
    private var shareSubject: String = ""
    /**
     * Null until shareSettingsApplied stores a value, after which it replaces the profile-derived
     * settings for every later copy and share.
     */
    private var versesSharingPreferences: VersesSharingPreferences? = null
    /**
     * One scratch object is reused for each item's HTML conversion instead of a new one per call.
     */
    private val copyTextScratch = StrongNumberUsageHighlight.Scratch()

    /**
     * A null action does nothing, and an index outside the item list is ignored. True toggles the
     * selection and then copies. False sends a verse navigation command, but only when a module
     * abbreviation is known.
     */
    private fun handleItemAction(index: Int, selectionAction: Boolean?) {
        if (selectionAction == null) return
        val current = stateFlow.value
        val item = current.items.getOrNull(index) ?: return
        if (selectionAction) {
            stateFlow.update {
                // Toggles the item's selection.
                val newSelection = LinkedHashSet(it.selectedIndexes).apply {
                    // The LinkedHashSet keeps indexes in click order, which selectedItemIndexes
                    // relies on. add returns false for an index already present, so that index is
                    // removed instead.
                    if (!add(index)) remove(index)
                }
                it.copy(selectedIndexes = newSelection)
            }
            // Copying also runs after a deselection. If that leaves the set empty, the copy takes
            // every item.
            copySelectedItems()
        } else {
            val moduleAbbreviation = current.bibleModuleAbbreviation
            if (moduleAbbreviation.isNotBlank()) {
                commandsChannel.trySend(StrongNumberUsageUiCommand.NavigateToVerse(
                    moduleAbbreviation = moduleAbbreviation,
                    bookChapterVerse = item.reference,
                ))
            }
        }
    }

    /**
     * With 3 items and 1 selected, all 3 become selected and are copied. With 3 of 3 selected, the
     * selection is cleared and nothing is copied.
     */
    private fun copyCheckboxLongClick() {
        val current = stateFlow.value
        if (current.selectedIndexes.size < current.items.size) {
            // Indexes come from the snapshot read above, not from the value inside update.
            stateFlow.update { it.copy(selectedIndexes = current.items.indices.toSet()) }
            copySelectedItems()
        } else {
            stateFlow.update { it.copy(selectedIndexes = emptySet()) }
        }
    }

    // With nothing selected, all items are taken.
    private fun selectedItemIndexes(
        state: StrongNumberUsageState,
        preservingListItemsSelectionOrder: Boolean = true,
    ): List<Int> {
        val sourceIndexes =
            if (state.selectedIndexes.isEmpty()) state.items.indices.toList()
            else state.selectedIndexes.toList()
        // For example, clicks on 4, 1 and 2 give [4, 1, 2] when order is preserved, and [1, 2, 4]
        // otherwise.
        return if (preservingListItemsSelectionOrder) sourceIndexes else sourceIndexes.sorted()
    }

    /**
     * The profile's copyWithStrongNumbers flag decides whether Strong numbers remain in the
     * returned HTML.
     */
    private fun itemVerseHtmlText(item: StrongNumberUsageItem): String =
        StrongNumberUsageHighlight.htmlTextFromDisplay(
            display = item.highlightedText,
            copyStrongNumbers = profilePrefs.dictionary.strongUsage.copyWithStrongNumbers,
            scratch = copyTextScratch,
        )

    private fun selectedItemsText(
        sharingSettings: VersesSharingSettings,
    ): String =
        VersesSharingCopyTextProcessor.joinPlainText(selectedItemsVersesInfos(sharingSettings))

    private fun selectedItemsVersesInfos(
        sharingSettings: VersesSharingSettings,
    ): List<BibleVersesInfo> {
        val state = stateFlow.value
        val indexes = selectedItemIndexes(
            state = state,
            preservingListItemsSelectionOrder = sharingSettings.preservingListItemsSelectionOrder,
        )
        // getOrNull drops any selected index that no longer fits the item list.
        val items = indexes.mapNotNull { state.items.getOrNull(it) }
        return items.map { item ->
            val verseText = itemVerseHtmlText(item).trim()
            val bookShortName = item.bookShortName
            // The title comes from the book info with a matching bookNumber. A missing or blank
            // title falls back to the short name.
            val bookLongName = state.bookInfos.firstOrNull { it.bookNumber == item.bookNumber }?.title
                ?.ifBlank { item.bookShortName }
                ?: item.bookShortName
            val versesInfoFormatter = BibleVersesInfoFormatter(
                bookShortName = bookShortName,
                longBookName = bookLongName,
                bibleModuleAbbreviation = state.bibleModuleAbbreviation,
                containsHebrewVerseText = VersesSharingCopyTextProcessor.containsHebrew(verseText),
                useLeftDoubleQuoteAsClosing = bibleModuleInfo?.leftDoubleQuoteIsClosingForBook(item.bookNumber) == true,
                useLeftGuillemetOnTheRight = bibleModuleInfo?.leftGuillemetOnTheRightForBook(item.bookNumber) == true,
            )
            versesInfoFormatter.makeSingleVerseInfo(
                bookNumber = item.bookNumber,
                chapterNumber = item.chapterNumber,
                verseNumber = item.verseNumber,
                verseText = verseText,
                sharingSettings = sharingSettings,
            )
        }
    }

    /**
     * The preview is built from the dialog-preview variant of the given settings, not from those
     * settings directly.
     */
    fun sharePreviewText(
        settings: VersesSharingSettings,
    ): String =
        selectedItemsText(settings.forCopyShareDialogPreview())

    private fun activeSharingSettings(
        action: VersesSharingAction,
    ): VersesSharingSettings =
        (versesSharingPreferences ?: VersesSharingPreferences.fromProfilePrefs(
            profilePrefs = profilePrefs,
            defaultTranslationMultiplier = "main",
            defaultParallelTranslationMultiplier = "main",
        )).activeSettings(action)

    private fun copySelectedItems(
        sharingSettings: VersesSharingSettings = activeSharingSettings(VersesSharingAction.COPY),
    ) {
        val copyText = VersesSharingCopyTextProcessor.prepareCopyText(
            versesInfos = selectedItemsVersesInfos(sharingSettings),
            sharingSettings = sharingSettings,
        )
        // Blank text leaves the clipboard untouched.
        if (copyText.plainText.isBlank()) return
        clipboard.copyText(
            plainText = copyText.plainText,
            htmlText = copyText.htmlText,
        )
    }

    private fun shareSelectedItems(
        sharingSettings: VersesSharingSettings = activeSharingSettings(VersesSharingAction.SHARE),
    ) {
        // Auto-copy uses the same settings as the share, and it happens before the share text is
        // built.
        if (sharingSettings.autoCopyVerses) copySelectedItems(sharingSettings)
        val shareText = selectedItemsText(sharingSettings)
        // Blank text starts no share.
        if (shareText.isBlank()) return
        textShare.shareText(text = shareText, subject = shareSubject)
    }

    /**
     * The steps run in this order: store the preferences, notify the UI, close the dialog, then
     * share with the new SHARE settings.
     */
    private fun shareSettingsApplied(preferences: VersesSharingPreferences) {
        versesSharingPreferences = preferences
        commandsChannel.trySend(StrongNumberUsageUiCommand.VersesSharingPreferencesChanged(
            preferences = preferences,
            action = VersesSharingAction.SHARE,
        ))
        stateFlow.update { it.copy(showShareDialog = false) }
        shareSelectedItems(preferences.activeSettings(VersesSharingAction.SHARE))
    }

    private fun topicEdited(topic: String) {
        val canonical = StrongNumberUsageQuery.canonicalTopicsString(topic)
        // An empty canonical topic only closes the editor, with no history push and no navigation.
        if (canonical.isEmpty()) {
            stateFlow.update { it.copy(topicEditOpen = false) }
            return
        }
        topicHistory.pushTopic(canonical)
        goToTopic(canonical, closeTopicEditor = true)
    }

    /**
     * Unlike topicEdited and link clicks, this does not push the topic onto the history.
     */
    private fun navigateLexicon(topic: String?) {
        if (topic.isNullOrBlank()) return
        goToTopic(topic, closeTopicEditor = false)
    }

    fun selectLexiconModule(abbreviation: String) {
        val trimmed = abbreviation.trim()
        // A blank abbreviation changes neither the profile nor the state.
        if (trimmed.isEmpty()) return
        updateProfile { it.copy(dictionary = it.dictionary.copy(lastDictionaryAbbreviation = trimmed)) }
        stateFlow.update { it.copy(lexiconModuleAbbreviation = trimmed) }
        loadLexiconArticle()
    }

    private fun togglePreferredLexiconModule() {
        val abbreviation = stateFlow.value.lexiconModuleAbbreviation.trim()
        if (abbreviation.isEmpty()) return
        val currentPreferred = profilePrefs.dictionary.currentLexiconAbbreviation.trim()
        // Comparison ignores case. If "ABC" is preferred and "abc" is shown, the preference is
        // cleared to "". Otherwise the shown module becomes preferred. Either way it is also
        // recorded as the last dictionary.
        val nextPreferred = if (currentPreferred.equals(abbreviation, ignoreCase = true)) "" else abbreviation
        updateProfile {
            it.copy(
                dictionary = it.dictionary.copy(
                    currentLexiconAbbreviation = nextPreferred,
                    lastDictionaryAbbreviation = abbreviation,
                ),
            )
        }
        loadLexiconArticle()
    }

    private fun lexiconHyperlinkClicked(href: String) {
        // Header links for dictionary selection and the preferred dictionary are checked before
        // general hyperlink resolution.
        if (DictionaryTopicAbbreviationHeaderHtml.isCurrentDictionarySelectionHref(href)) {
            openLexiconModuleMenu()
            return
        }
        if (DictionaryTopicAbbreviationHeaderHtml.isPreferredDictionaryHref(href)) {
            togglePreferredLexiconModule()
            return
        }
        val action = resolveHtmlContentHyperlinkAction(href)
        val topicString = when (action) {
            is HtmlContentHyperlinkAction.OpenDictionary -> action.topic
            is HtmlContentHyperlinkAction.OpenStrongNumberUsage -> action.strongNumber
            else -> return
        }.let(StrongNumberUsageQuery::canonicalTopicsString)
        if (topicString.isEmpty()) return
        val isStrongUsageLink = action is HtmlContentHyperlinkAction.OpenStrongNumberUsage
        // A Strong usage link whose primary topic matches the current one, ignoring case, opens
        // the topic editor instead of navigating.
        if (
            isStrongUsageLink &&
            primaryTopicOf(topicString).equals(
                primaryTopicOf(stateFlow.value.strongTopic),
                ignoreCase = true,
            )
        ) {
            stateFlow.update { it.copy(topicEditOpen = true) }
            return
        }
        topicHistory.pushTopic(topicString)
        goToTopic(topicString, closeTopicEditor = false)
    }

}
