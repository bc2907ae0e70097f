/*
 * Loads articles through the dictionary window loader for dictionary DWD and lexicon DWL, both
 * written before the graph is built. Each result reports whether the module is available and
 * whether the topic was found, and carries the article HTML, which the tests check by substring.
 */
package ua.fenvovan.mp.feature.dictionary.window

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeDictionary
import ua.fenvovan.mp.testmodules.writeLexicon

/** Job 22: the dictionary / Strong's lexicon window shows the article of a topic. */
class DictionaryWindowTest {
    private val graph = run {
        writeDictionary(appDataFolder(), "DWD")
        writeLexicon(appDataFolder(), "DWL")
        testGraph()
    }
    private val loader = graph.workspaceScreenDependencies.dictionaryWindow.loader

    private fun load(module: String, topic: String) = runBlocking {
        loader.load(DictionaryWindowRequest(module, topic), Material1Defaults.appearanceStyle(), useNightMode = false)
    }

    @Test
    fun topicArticleIsShownInDictionaryAndLexicon() {
        val article = load("DWD", "WORLD")
        assertTrue(article.moduleAvailable && article.topicFound, article.toString())
        assertTrue("All that God created" in article.documentHtml)

        val lexicon = load("DWL", "G26")
        assertTrue(lexicon.topicFound, lexicon.toString())
        // The G26 article in the lexicon is expected to hold the word "love" inside a paragraph
        // element.
        assertTrue("<p>love</p>" in lexicon.documentHtml, lexicon.documentHtml)
    }

    @Test
    fun unknownTopicAndModuleAreNotFound() {
        // An unknown topic in an installed module and a module that is not installed are reported
        // separately, through topicFound and moduleAvailable respectively.
        assertFalse(load("DWD", "nothing-like-this").topicFound)
        assertFalse(load("NOPE", "LOVE").moduleAvailable)
    }
}
