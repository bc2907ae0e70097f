/*
 * Opens a dictionary topic either as a stacked balloon anchored on an HTML word or in a dictionary
 * window. When both a balloon anchor and a module abbreviation are given, the topic is first tried
 * directly in that module, and a hit there ends the call. Otherwise resolution runs in stages:
 * Bible languages and candidate modules are loaded, an exact hit is sought, and a hyperlink lookup
 * runs only if that fails. Earlier stages take precedence when the topic, window kind and module
 * are chosen.
 */
package ua.fenvovan.mp.workspace.dictionary

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolver
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

/**
 * Resolves a dictionary topic and shows it either as a stacked balloon article or in a dictionary window.
 */
    internal suspend fun WorkspaceDictionaryLookupController.openDictionaryTopicResolved(
        stackBalloonAt: ModuleHtmlWordActivation?,
        balloonModuleAbbreviation: String,
        preferredWindowId: String?,
        pair: DictionaryTopicPair,
        trimmedTopic: String,
        anchorWordKey: BibleWordKey?,
        anchorScrollWordLocation: BibleScrollWordLocation?,
        linkAnchor: ModuleHtmlWordActivation?,
        balloonModuleWindowKind: DictionaryWindowKind,
        sourceLanguage: String,
        sourceHyperlinkLanguages: List<String>,
    ) {
        // The direct-module shortcut applies only to balloon openings with a non-blank module
        // abbreviation; a miss falls through to the general resolution below.
        if (stackBalloonAt != null) {
            val explicitAbbr = balloonModuleAbbreviation.trim()
            if (explicitAbbr.isNotEmpty()) {
                val balloonHit =
                    withContext(dispatcherProvider.io) {
                        DictionaryTopicEntry(
                            controller = this@openDictionaryTopicResolved,
                            balloonModule = explicitAbbr,
                            trimmedTopic = trimmedTopic,
                        ).load()
                    }
                if (balloonHit != null) {
                    // The window kind is resolved only after a hit, and a null from the resolver
                    // keeps the caller's balloonModuleWindowKind.
                    val balloonKind =
                        withContext(dispatcherProvider.io) {
                            DictionaryTopicWindowKind(
                                controller = this@openDictionaryTopicResolved,
                                balloonModule = explicitAbbr,
                                balloonModuleWindowKind = balloonModuleWindowKind,
                            ).resolve() ?: balloonModuleWindowKind
                        }
                    // If the entry's own topic is blank, the balloon shows the requested topic
                    // instead.
                    val matchedTopic = balloonHit.topic.ifBlank { trimmedTopic }
                    // Only the slot that matches the resolved kind takes the matched topic: the
                    // word topic for DICTIONARY, the Strong topic for LEXICON. The other slot
                    // keeps its value from pair.
                    dictionaryBalloon.pushDictionaryArticleBalloonFromHtmlWord(
                        moduleAbbreviation = explicitAbbr,
                        topic = matchedTopic,
                        moduleWindowKind = balloonKind,
                        htmlWordAnchor = stackBalloonAt,
                        preferredWindowId = preferredWindowId,
                        wordTopic = if (balloonKind == DictionaryWindowKind.DICTIONARY) matchedTopic else pair.wordTopic,
                        strongTopic = if (balloonKind == DictionaryWindowKind.LEXICON) matchedTopic else pair.strongTopic,
                    )
                    // Returning here skips the language, candidate and hyperlink lookups entirely.
                    return
                }
            }
        }

        val bibleLanguages =
            withContext(dispatcherProvider.io) {
                openTopicBibleLanguages()
            }
        val candidates =
            withContext(dispatcherProvider.io) {
                DictionaryTopicCandidates(this@openDictionaryTopicResolved).load()
            }
        // Each of the two kinds gets its profile-preferred module for the same Bible languages, so
        // the exact-hit search receives one preference per window kind.
        val preferredByKind =
            mapOf(
                DictionaryWindowKind.DICTIONARY to
                    dictionaryWindows.profilePreferredDictionaryModuleAbbreviation(
                        windowKind = DictionaryWindowKind.DICTIONARY,
                        languageCodes = bibleLanguages,
                    ),
                DictionaryWindowKind.LEXICON to
                    dictionaryWindows.profilePreferredDictionaryModuleAbbreviation(
                        windowKind = DictionaryWindowKind.LEXICON,
                        languageCodes = bibleLanguages,
                    ),
            )
        val resolvedHit =
            withContext(dispatcherProvider.io) {
                DictionaryTopicExactHit(
                    trimmedTopic = trimmedTopic,
                    bibleLanguages = bibleLanguages,
                    sourceLanguage = sourceLanguage,
                    sourceHyperlinkLanguages = sourceHyperlinkLanguages,
                    preferredByKind = preferredByKind,
                    candidates = candidates,
                    controller = this@openDictionaryTopicResolved,
                ).resolve()
            }
        // The hyperlink lookup runs only when no exact hit was found; otherwise
        // explicitLookupResult stays null.
        val explicitLookupResult =
            if (resolvedHit == null) {
                val lookupLinkLanguage =
                    balloonModuleAbbreviation.trim().ifBlank {
                        // Without an explicit balloon module, the module of the preferred window's
                        // dictionary pane is used. With no such window or pane, the source
                        // abbreviation ends up empty.
                        preferredWindowId?.let { dictionaryWindows.dictionaryPane(it)?.moduleAbbreviation }.orEmpty()
                    }
                lookUpHyperlinkTopic(
                    topic = trimmedTopic,
                    sourceModuleAbbreviation = lookupLinkLanguage,
                )
            } else {
                null
            }

        val effectiveTopic = explicitLookupResult?.topic ?: trimmedTopic
        // A hyperlink result replaces the caller's topic pair with one built from its topic. An
        // exact hit or a failed lookup keeps pair unchanged.
        val effectivePair =
            if (explicitLookupResult != null) {
                DictionaryTopicPair.forOpen(effectiveTopic)
            } else {
                pair
            }
        // Precedence is the exact hit, then the hyperlink result, then a heuristic on the raw
        // topic. For example, with no hit and a null lookup result, the kind comes only from
        // heuristicWindowKind(trimmedTopic).
        val effectiveWindowKind =
            resolvedHit?.windowKind
                ?: explicitLookupResult?.windowKind
                ?: DictionaryTopicResolver.heuristicWindowKind(trimmedTopic)
        // A blank module from the exact hit is skipped, so resolution falls to the lookup result
        // and then to the module currently shown for the chosen kind.
        val effectiveModuleAbbreviation =
            resolvedHit?.moduleAbbreviation?.takeIf(String::isNotBlank)
                ?: explicitLookupResult?.moduleAbbreviation
                ?: dictionaryWindows.resolvedCurrentDictionaryModuleAbbreviation(effectiveWindowKind)

        // Balloon openings reach here only when the direct-module shortcut was skipped or missed,
        // and they use the resolved module rather than the explicit one.
        if (stackBalloonAt != null) {
            dictionaryBalloon.pushDictionaryArticleBalloonFromHtmlWord(
                moduleAbbreviation = effectiveModuleAbbreviation,
                topic = effectiveTopic,
                moduleWindowKind = effectiveWindowKind,
                htmlWordAnchor = stackBalloonAt,
                preferredWindowId = preferredWindowId,
                wordTopic = effectivePair.wordTopic,
                strongTopic = effectivePair.strongTopic,
            )
        } else {
            // Window openings also pass the Bible word anchor, the scroll location and the link
            // anchor, none of which the balloon path uses.
            openResolvedDictionaryTopic(
                windowKind = effectiveWindowKind,
                moduleAbbreviation = effectiveModuleAbbreviation,
                topic = effectiveTopic,
                preferredWindowId = preferredWindowId,
                anchorWordKey = anchorWordKey,
                anchorScrollWordLocation = anchorScrollWordLocation,
                wordTopic = effectivePair.wordTopic,
                strongTopic = effectivePair.strongTopic,
                linkAnchor = linkAnchor,
            )
        }
    }
