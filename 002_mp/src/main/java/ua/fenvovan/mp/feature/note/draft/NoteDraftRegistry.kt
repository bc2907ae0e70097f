/*
 * Keeps one shared draft session per normalized note path, so windows opening the same note share
 * it. acquire creates and loads a session on first use and attaches the window; release detaches
 * it and, when detach reports true, removes the entry and force-flushes it. rekey and drop adjust
 * the map when a note's path changes or it goes away.
 */
package ua.fenvovan.mp.feature.note.draft

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate

class NoteDraftRegistry(
    private val repository: NoteRepository,
    private val syncApplyGate: SyncApplyGate,
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {
    private val mutex = Mutex()
    private val sessions = linkedMapOf<String, NoteDraftSession>()

    suspend fun acquire(path: NotePath, windowId: String): NoteDraftSession = mutex.withLock {
        val key = path.normalizedRelativePath
        // Creation and ensureLoaded happen under the mutex, so concurrent acquires for one key
        // build only one session.
        val session = sessions.getOrPut(key) {
            NoteDraftSession(
                path = path,
                repository = repository,
                syncApplyGate = syncApplyGate,
                scope = scope,
            ).also { it.ensureLoaded() }
        }
        session.attach(windowId)
        session
    }

    suspend fun release(path: NotePath, windowId: String) {
        val session = mutex.withLock {
            val key = path.normalizedRelativePath
            val existing = sessions[key] ?: return
            if (!existing.detach(windowId)) return
            sessions.remove(key)
            existing
        }
        // Flushing runs after the lock is released, so a slow write does not block other acquire
        // or release calls.
        session.flush(force = true)
    }

    suspend fun releaseIfAttached(pathKey: String, windowId: String) {
        val path = mutex.withLock {
            val session = sessions[pathKey] ?: return
            // The path is rebuilt from the raw key and the session's current isHtml flag; release
            // then takes the mutex again.
            NotePath(pathKey, session.state.value.isHtml)
        }
        release(path, windowId)
    }

    fun sessionOrNull(path: NotePath): NoteDraftSession? = sessions[path.normalizedRelativePath]

    fun reloadCleanSessions() {
        // Reads the map without the mutex and copies the values before iterating.
        sessions.values.toList().forEach { it.reloadIfClean() }
    }

    suspend fun rekey(oldPath: NotePath, newPath: NotePath) {
        mutex.withLock {
            val oldKey = oldPath.normalizedRelativePath
            val newKey = newPath.normalizedRelativePath
            // A rename to the same key leaves the map untouched; otherwise the session and its
            // attached windows move to the new key.
            if (oldKey == newKey) return
            val session = sessions.remove(oldKey) ?: return
            sessions[newKey] = session
        }
    }

    suspend fun drop(path: NotePath) {
        mutex.withLock {
            // Removes the session without flushing or detaching it.
            sessions.remove(path.normalizedRelativePath)
        }
    }
}
