/*
 * Runs DictionarySearchRunner over dictionary DSD and compares the set of topics hit. The topics
 * helper maps the flags topicsOnly, fromBeginning and ignoreAccents onto one search call with no
 * resume value and at most 20 hits. The checks show three things: article text is searched unless
 * topicsOnly is set, fromBeginning anchors the query at the start of the topic, and accents are
 * folded only when asked.
 */
package ua.fenvovan.mp.feature.dictionary.search

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeDictionary

/** Job 24: full-text search of dictionary articles (topics only / from beginning / accents). */
class DictionarySearchTest {
    private val runner = run {
        writeDictionary(appDataFolder(), "DSD")
        DictionarySearchRunner(testGraph().workspaceScreenDependencies.dictionaryWindow.dictionaryRepository, DefaultDispatcherProvider())
    }

    private fun topics(query: String, topicsOnly: Boolean = false, fromBeginning: Boolean = false, ignoreAccents: Boolean = false) =
        runBlocking {
            runner.search(query, listOf("DSD"), topicsOnly, fromBeginning, showArticles = false, ignoreAccents, resume = null, maxHits = 20)
        }.hits.map { it.topic }.toSet()

    @Test
    fun articleTextAndTopicsAreSearched() {
        // "god" occurs in the articles of LOVE and WORLD but in no topic name, so topicsOnly finds
        // nothing.
        assertEquals(setOf("LOVE", "WORLD"), topics("god"))
        assertEquals(emptySet(), topics("god", topicsOnly = true))
        // "or" sits inside WORLD, so it matches when the match may fall anywhere in the topic but
        // not when it must start at the beginning.
        assertEquals(setOf("WORLD"), topics("or", topicsOnly = true, fromBeginning = false))
        assertEquals(emptySet(), topics("or", topicsOnly = true, fromBeginning = true))
    }

    @Test
    fun accentsAreIgnoredOnlyWhenAsked() {
        // NAZARÉTH matches "nazareth" only with accents ignored. Ignoring accents does not lift
        // the fromBeginning anchor for "or".
        assertEquals(setOf("NAZARÉTH"), topics("nazareth", topicsOnly = true, ignoreAccents = true))
        assertEquals(emptySet(), topics("nazareth", topicsOnly = true))
        assertEquals(emptySet(), topics("or", topicsOnly = true, fromBeginning = true, ignoreAccents = true))
        assertEquals(listOf("L", "N", "W"), runBlocking { runner.loadFirstLetters("DSD") })
    }
}
