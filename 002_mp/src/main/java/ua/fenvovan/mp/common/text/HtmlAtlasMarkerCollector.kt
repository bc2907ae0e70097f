package ua.fenvovan.mp.common.text

/**
 * Finds a pin position inside a map image by following the Atlas HTML contract:
 * the marker image, its place anchor and area share a container element, the
 * anchor's `data-id` names the area, and the area `coords` provide the pin
 * position (its center for a `rect` or `poly`, and the point itself for a
 * `circle`).
 */
class HtmlAtlasMarkerCollector {
    private class Area(
        val id: String,
        val coords: String,
        val shape: String?,
    ) {
        /**
         * Non-numeric coords are dropped, and fewer than two numbers gives null. A circle uses its
         * first two values, ignoring the radius. Other shapes use the bounding-box center:
         * "10,20,30,60" gives (20, 40).
         */
        fun center(): Pair<Float, Float>? {
            val values = coords.split(',').mapNotNull { it.trim().toFloatOrNull() }
            return when {
                values.size < 2 -> null
                shape.equals("circle", ignoreCase = true) -> values[0] to values[1]
                else -> values.filterIndexed { index, _ -> index % 2 == 0 }
                    .let { (it.min() + it.max()) / 2f } to
                    values.filterIndexed { index, _ -> index % 2 == 1 }
                        .let { (it.min() + it.max()) / 2f }
            }
        }
    }

    private val areas = mutableListOf<Placed<Area>>()
    private val places = mutableListOf<Placed<String>>()
    private val markerSources = mutableListOf<Placed<String>>()
    private val mapImages = mutableListOf<MapImage>()

    fun onTag(
        tag: String,
        tagName: String,
        ancestors: () -> List<Int>,
    ) {
        // Closing tags start with "</" and are ignored. Tags shorter than two characters count as
        // not open.
        val isOpen = tag.length >= 2 && tag[1] != '/'
        when {
            !isOpen -> return
            tagName == "area" -> {
                val id = tag.readAttribute("id") ?: return
                val coords = tag.readAttribute("coords") ?: return
                areas += Placed(ancestors(), Area(id, coords, tag.readAttribute("shape")))
            }
            // The substring check skips reading the class attribute on most tags.
            tag.contains("place", ignoreCase = true) &&
                tag.hasClassToken("place") -> {
                val id = tag.readAttribute("data-id") ?: return
                places += Placed(ancestors(), id)
            }
        }
    }

    fun onMarkerImage(src: String, ancestors: List<Int>) {
        markerSources += Placed(ancestors, src)
    }

    fun onMapImage(blockIndex: Int, ancestors: List<Int>) {
        // The image's container is its innermost ancestor, so ancestors must not be empty.
        mapImages += MapImage(blockIndex, ancestors.last())
    }

    /**
     * Attaches a marker to the first map image of each container for which a
     * marker image, a place and its area are found.
     */
    fun applyTo(blocks: List<HtmlDisplayBlock>): List<HtmlDisplayBlock> {
        // Returns the same list unchanged when there is nothing to attach.
        if (markerSources.isEmpty() || mapImages.isEmpty()) return blocks
        val updated = blocks.toMutableList()
        val usedContainers = mutableSetOf<Int>()
        for (image in mapImages) {
            // Only the first map image of a container is tried. The container is marked used even
            // if no marker is found, so later images in it are never tried.
            if (!usedContainers.add(image.containerId)) continue
            val marker = markerFor(image.containerId) ?: continue
            // Skips blocks that are not images; blockIndex must be a valid index in blocks.
            val block = updated[image.blockIndex] as? HtmlDisplayBlock.Image ?: continue
            updated[image.blockIndex] = block.copy(marker = marker)
        }
        return updated
    }

    private fun markerFor(containerId: Int): HtmlImageMarker? {
        // The marker image may be nested at any depth inside the container.
        val src = markerSources.firstOrNull { it.ancestors.contains(containerId) }?.value ?: return null
        // When no place shares the map's container, fall back to the
        // document's first place.
        val place = places.firstOrNull { it.ancestors.contains(containerId) }?.value
            ?: places.firstOrNull()?.value
            ?: return null
        // Even a fallback place needs an area with a matching id inside this container.
        val area = areas.firstOrNull { it.ancestors.contains(containerId) && it.value.id == place }?.value
            ?: return null
        val point = area.center() ?: return null
        return HtmlImageMarker(src, point.first, point.second)
    }

    private class Placed<T>(
        val ancestors: List<Int>,
        val value: T,
    )

    private class MapImage(
        val blockIndex: Int,
        val containerId: Int,
    )

    companion object {
        const val ROOT_ID = 0
    }
}
