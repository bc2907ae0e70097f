/*
 * Declares each common drawable as a lazy extension property on Res.drawable. Each one is a
 * DrawableResource holding a single ResourceItem whose path is built from the MD prefix. The
 * collector function then registers every one of these properties by name into the map that
 * allDrawableResources builds. A new drawable must be added both as a property and as a put in the
 * collector, or it will be missing from that map.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri prepend, so item paths here match
 * paths relative to the composeResources directory.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

@ResourceContentHash(1473450152)
internal val Res.drawable.fenvovan_mp: DrawableResource by lazy {
      // The id carries a "drawable:" prefix, but the key used in the collector does not.
      DrawableResource("drawable:fenvovan_mp", setOf(
        ResourceItem(setOf(), "${MD}drawable/fenvovan_mp.png", -1, -1),
      ))
    }

internal val Res.drawable.ic_info: DrawableResource by lazy {
      DrawableResource("drawable:ic_info", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_info.xml", -1, -1),
      ))
    }

internal val Res.drawable.ic_more_vert: DrawableResource by lazy {
      DrawableResource("drawable:ic_more_vert", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_more_vert.xml", -1, -1),
      ))
    }

internal val Res.drawable.linksets_screen_legend_books: DrawableResource by lazy {
      DrawableResource("drawable:linksets_screen_legend_books", setOf(
        ResourceItem(setOf(), "${MD}drawable/linksets_screen_legend_books.png", -1, -1),
      ))
    }

/**
 * Keys are bare file names with no extension. Reading a property here also forces its lazy
 * initialisation.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // If two entries shared a key, the later put would replace the earlier one.
  map.put("fenvovan_mp", Res.drawable.fenvovan_mp)
  map.put("ic_info", Res.drawable.ic_info)
  map.put("ic_more_vert", Res.drawable.ic_more_vert)
  map.put("linksets_screen_legend_books", Res.drawable.linksets_screen_legend_books)
}
