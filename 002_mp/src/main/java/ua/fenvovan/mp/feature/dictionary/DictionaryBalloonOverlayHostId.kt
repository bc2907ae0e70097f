/*
 * Maps window ids to prefixed overlay host ids and back; unprefixed or null ids map back to null.
 */
package ua.fenvovan.mp.feature.dictionary

object DictionaryBalloonOverlayHostId {
    private const val PREFIX = "overlay-balloons:"

    fun forWindow(windowId: String): String = PREFIX + windowId

    fun sourceWindowIdOf(hostId: String?): String? =
        hostId?.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)
}
