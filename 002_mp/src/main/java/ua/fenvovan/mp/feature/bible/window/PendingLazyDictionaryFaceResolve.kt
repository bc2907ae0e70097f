/*
 * Immutable value holding a boolean flag, a raw topic and two optional topic strings.
 */
package ua.fenvovan.mp.feature.bible.window

data class PendingLazyDictionaryFaceResolve(
    val strongFace: Boolean,
    val rawTopic: String,
    val wordTopic: String = "",
    val strongTopic: String = "",
)
