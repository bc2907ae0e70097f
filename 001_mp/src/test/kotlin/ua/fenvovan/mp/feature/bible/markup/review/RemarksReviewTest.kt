/*
 * Writes a TST Bible whose John 3:16 carries Strong's tags, builds a graph, and drives
 * RemarksReviewViewModel with stub clipboard and share ports. The share stub records each
 * attachment so the report can be read back. The single test adds two remarks, opens the review,
 * shares a plain text report, then selects the John remark, deletes it and checks both the view
 * state and the repository.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 41: review remarks — list them per book, share a report, delete selected ones. */
class RemarksReviewTest {
    /**
     * Kotlin runs init blocks and property initializers in the order they are written, so TST
     * exists before testGraph() below builds the graph.
     */
    init {
        writeBible(appDataFolder(), "TST", john316 = "For God<S>2316</S> so loved<S>25</S> the world", strong = true)
    }

    private val graph = testGraph()
    /**
     * Filled only by shareWithAttachment. The other share call and the clipboard copy do nothing.
     */
    private val shared = mutableListOf<ShareAttachment>()
    private val viewModel = RemarksReviewViewModel(
        loader = RemarksReviewLoader(graph.bibleMarkupRepository, graph.bibleModuleRepository),
        moduleDataSource = graph.bibleModuleRepository,
        markupRepository = graph.bibleMarkupRepository,
        clipboard = object : Clipboard {
            override fun copyText(plainText: String, htmlText: String?) = Unit
        },
        textShare = object : TextShare {
            override fun shareText(text: String, subject: String) = Unit
            override fun shareWithAttachment(subject: String, body: String, attachment: ShareAttachment, chooserTitle: String?) {
                shared += attachment
            }
        },
        dispatcherProvider = DefaultDispatcherProvider(),
    )

    @Test
    fun remarksAreListedPerBookReportedAndDeleted() = runBlocking<Unit> {
        val markup = graph.bibleMarkupRepository
        // One remark in Genesis and one in John, so the review must list two books.
        markup.setRemark("TST", 10, BibleWordKey(1, 1, 2), BibleVerseRemark("start"))
        markup.setRemark("TST", 500, BibleWordKey(3, 16, 2), BibleVerseRemark("love"))

        viewModel.onEvent(RemarksReviewUiEvent.Open(ProfilePrefs.DEFAULT, "TST", null, null, "My remarks", "body", "Share"))
        // Waits until loading ends with both remarks listed; earlier states with fewer items are
        // skipped.
        val loaded = withTimeout(10_000) { viewModel.state.first { !it.loading && it.allItems.size == 2 } }
        // Items come in book order: Genesis (10) before John (500).
        assertEquals(listOf(10, 500), loaded.allItems.map { it.bookNumber })

        viewModel.onEvent(RemarksReviewUiEvent.ShareReport(RemarksReviewReportFormat.PLAIN_TEXT))
        // single fails unless exactly one attachment was shared.
        val report = shared.single()
        assertEquals("remarks_report.txt", report.fileName)
        val text = report.bytes.decodeToString()
        // The report begins with the title passed to Open.
        assertTrue(text.startsWith("My remarks\n"), text)
        assertTrue(text.indexOf("Genesis") < text.indexOf("John") && "[(1.1) start]" in text, text)
        // The verse around the remark is plain text, without the Strong's numbers of the markup.
        assertTrue("For God\n[(3.1) love]\nso loved the world" in text, text)

        // Selects the John item by its referenceKey; ConfirmDelete then removes the selected
        // items.
        viewModel.onEvent(RemarksReviewUiEvent.ToggleItemSelection(loaded.allItems.first { it.bookNumber == 500 }.referenceKey))
        viewModel.onEvent(RemarksReviewUiEvent.ConfirmDelete)
        // Waits for the reloaded list, which must hold only Genesis.
        withTimeout(10_000) { viewModel.state.first { !it.loading && it.allItems.map { item -> item.bookNumber } == listOf(10) } }
        // The repository itself, not just the view state, keeps only the Genesis remark.
        assertEquals(listOf(10), markup.listRemarks("TST").map { it.bookNumber })
    }
}
