/*
 * Desktop actuals for the common blocking bridge, delegating directly to kotlinx runBlocking.
 */
package ua.fenvovan.mp.common.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Desktop supports blocking on coroutines, so [platformRunBlocking] runs the block synchronously. */
val platformSupportsRunBlocking: Boolean = true

fun platformRunBlocking(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit) {
    // Blocks the calling thread until block and its child coroutines finish.
    runBlocking(context, block)
}
