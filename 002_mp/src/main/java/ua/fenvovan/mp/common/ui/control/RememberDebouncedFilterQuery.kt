/*
 * Returns a text query only after it has stayed unchanged for the debounce time; each change
 * restarts the effect and cancels the pending delay.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

const val FilterQueryDebounceMillis = 300L

@Composable
fun rememberDebouncedFilterQuery(
    query: String,
    debounceMillis: Long = FilterQueryDebounceMillis,
): String {
    val debounced = remember { mutableStateOf(query) }
    LaunchedEffect(query, debounceMillis) {
        // Skips waiting on first composition, and when the query returns to the value already
        // returned.
        if (query == debounced.value) return@LaunchedEffect
        delay(debounceMillis)
        debounced.value = query
    }
    return debounced.value
}
