package ua.fenvovan.mp.feature.bible.rendering

/** Which side of the text column the annotation information is attached to. */
internal enum class AnnotationInfoAttachment { LEFT, RIGHT }
