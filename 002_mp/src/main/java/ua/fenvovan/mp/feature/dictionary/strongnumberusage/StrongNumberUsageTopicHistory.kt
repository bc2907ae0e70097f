/*
 * Keeps a back/forward history of topics, like a browser. `currentIndex` points into the list and
 * is -1 while the history is empty. `pushTopic` drops any forward entries before appending the new
 * topic. The `topics` property returns a copy of the list.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

class StrongNumberUsageTopicHistory {
    private val items = mutableListOf<String>()

    var currentIndex = -1
        private set

    val topics: List<String>
        get() = items.toList()

    fun isNavigationBackPossible(): Boolean =
        currentIndex > 0

    fun isNavigationForwardPossible(): Boolean =
        currentIndex in 0 until items.lastIndex

    fun navigateBack(): String? =
        if (isNavigationBackPossible()) {
            currentIndex -= 1
            items[currentIndex]
        } else {
            null
        }

    fun navigateForward(): String? =
        if (isNavigationForwardPossible()) {
            currentIndex += 1
            items[currentIndex]
        } else {
            null
        }

    fun navigateTo(index: Int): String? =
        if (index in items.indices && index != currentIndex) {
            currentIndex = index
            items[currentIndex]
        } else {
            null
        }

    fun pushTopic(topic: String) {
        val normalizedTopic = topic.trim()
        if (normalizedTopic.isEmpty()) return
        // Pushing a topic equal to the current one, after trimming, does nothing. Otherwise, with
        // [A,B,C] at index 0, pushing D gives [A,D] at index 1.
        if (currentIndex in items.indices && items[currentIndex] == normalizedTopic) return

        if (currentIndex in 0 until items.lastIndex) {
            items.subList(currentIndex + 1, items.size).clear()
        }
        items += normalizedTopic
        currentIndex = items.lastIndex
    }

    fun clear() {
        items.clear()
        currentIndex = -1
    }
}
