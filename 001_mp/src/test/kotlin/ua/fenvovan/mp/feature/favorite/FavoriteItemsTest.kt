/*
 * Checks that favourite dictionary topics and commentaries outlive the FavoriteItemsSession that
 * saved them, that they can be copied from one profile into another, and that a freshly built
 * graph loads them for the active profile. A session must be bound to a profile with bindProfile
 * before it toggles or answers queries. Every check uses a new session reading the shared
 * repository, so the assertions prove that favourites were saved, not just held in memory. The
 * first two tests clear their profiles first, so favourites left by earlier tests cannot affect
 * the results.
 */
package ua.fenvovan.mp.feature.favorite

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.favorite.FavoriteTimestamp
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.testmodules.testGraph

/** Job 36: favourite dictionary topics and commentaries, kept per profile and imported from another. */
class FavoriteItemsTest {
    private val graph = testGraph()
    private val first = ProfilePaths.profilePathForName("FavFirst")
    private val second = ProfilePaths.profilePathForName("FavSecond")
    /**
     * The same key value is used both to toggle and to query the commentary favourite: book 500,
     * chapter 3, verse 16, with scroll position 0.
     */
    private val john316 = FavoriteCommentaryKey("SMPL", 500, 3, 16, verseScroll = 0)

    /**
     * Each call returns a new, unbound session over the graph's repository, so a later call sees
     * only what an earlier session saved.
     */
    private fun session() = FavoriteItemsSession(graph.favoriteItemsRepository, DefaultDispatcherProvider())

    @Test
    fun togglesAreKeptForTheProfile() = runBlocking {
        graph.favoriteItemsRepository.deleteForProfile(first)
        val session = session().apply { bindProfile(first) }
        // The padded name " LOVE " is later queried as "LOVE", so the test expects topic names to
        // match after trimming.
        session.toggleDictionaryTopic("FVD", " LOVE ")
        session.toggleCommentary("FVC", john316)

        val reopened = session().apply { bindProfile(first) }
        assertTrue(reopened.isFavoriteDictionaryTopic("FVD", "LOVE"))
        assertTrue(reopened.isFavoriteCommentary("FVC", john316))
        // The module abbreviation is part of the match: the same topic under "OTHER" is not a
        // favourite.
        assertFalse(reopened.isFavoriteDictionaryTopic("OTHER", "LOVE"))

        // Toggling an existing favourite removes it, and a new session confirms that the removal
        // was saved.
        reopened.toggleDictionaryTopic("FVD", "LOVE")
        assertFalse(session().apply { bindProfile(first) }.isFavoriteDictionaryTopic("FVD", "LOVE"))
    }

    @Test
    fun favouritesAreImportedFromAnotherProfile() = runBlocking {
        graph.favoriteItemsRepository.deleteForProfile(first)
        graph.favoriteItemsRepository.deleteForProfile(second)
        session().apply { bindProfile(first) }.toggleDictionaryTopic("FVD", "WORLD")

        val target = session().apply { bindProfile(second) }
        // The second profile should list the first among the other profiles that hold dictionary
        // topics; the "Fav" filter keeps only names from these tests, since other tests may leave
        // profiles behind.
        assertEquals(listOf("FavFirst"), target.loadOtherProfiles(FavoriteKind.DICTIONARY_TOPICS).filter { it.startsWith("Fav") })
        // Copies the first profile's topics into the second profile; a new session bound to the
        // second profile then finds "WORLD".
        target.importFromProfile(FavoriteKind.DICTIONARY_TOPICS, "FavFirst", replace = false)
        assertTrue(session().apply { bindProfile(second) }.isFavoriteDictionaryTopic("FVD", "WORLD"))
    }

    @Test
    fun savedFavouritesAreLoadedWhenTheProgramStartsAgain() = runBlocking {
        // The nanoTime suffix makes the topic unique for each run, so a topic saved by an earlier
        // run cannot make the final check pass.
        val topic = "T${System.nanoTime()}"
        // The favourite is written straight into the active profile's store, with no session
        // involved, as a previous run would have left it.
        val active = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z").profilePath
        // What an earlier run of the program saved for the active profile.
        graph.favoriteItemsRepository.saveDictionaryTopics(
            active,
            graph.favoriteItemsRepository.loadDictionaryTopics(active).toggle("FVD", topic, FavoriteTimestamp.now()),
        )

        // A second graph stands for the restarted program: it reads the same stored data but
        // shares none of the first graph's in-memory state.
        val restarted = testGraph()
        // Applying the loaded active profile through the workspace view model is the step expected
        // to bind the graph's own favoriteItemsSession to that profile.
        restarted.workspaceViewModel.profiles.applyActiveProfile(restarted.activeProfileRepository.loadActiveProfile("2026-12-16T10:05:00Z"))
        // Loading may finish on another coroutine, so the check polls every 50 ms and fails after
        // 10 seconds.
        withTimeout(10_000) {
            while (!restarted.favoriteItemsSession.isFavoriteDictionaryTopic("FVD", topic)) delay(50)
        }
    }
}
