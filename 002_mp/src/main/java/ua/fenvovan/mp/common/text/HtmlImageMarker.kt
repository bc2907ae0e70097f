package ua.fenvovan.mp.common.text

/**
 * An image marker in a document: the [src] from its `<img src>` and the position of its center
 * ([centerX], [centerY]) in the image's own coordinates.
 */
data class HtmlImageMarker(
    val src: String,
    /** Horizontal position of the marker's center, in image width units. */
    val centerX: Float,
    /** Vertical position of the marker's center, in image height units. */
    val centerY: Float,
) {
    /**
     * Top-left corner of a pin of [pinWidth]x[pinHeight] drawn inside a box of [boxWidth]x[boxHeight] that shows
     * an image of [imageWidth]x[imageHeight]: the marker's center is scaled into the box, and the pin is
     * horizontally centered on it with its bottom edge at that point.
     */
    fun pinTopLeft(
        boxWidth: Float, boxHeight: Float,
        imageWidth: Int, imageHeight: Int,
        pinWidth: Float, pinHeight: Float,
    ): Pair<Float, Float> {
        // Example: a 200x100 box showing a 400x200 image, center (100, 50), pin 10x20 gives
        // (200*100/400 - 5, 100*50/200 - 20) = (45, 5). A zero image size yields infinite or NaN
        // values, not an exception.
        return (boxWidth * centerX / imageWidth - pinWidth / 2f) to (boxHeight * centerY / imageHeight - pinHeight)
    }

    companion object {
        /** Pin width as a fraction of its container's width. */
        const val WIDTH_FRACTION = 0.05f
    }
}
